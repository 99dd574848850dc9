/*
 * Tracks, for each setting name, whether a probe has modified that setting locally, using the
 * SETTINGSNAME and IS_MODIFIED columns of the ProbeSettingsStatus table. getInstance builds one
 * shared instance and loads every table row into settingsSyncMap once. isSettingsSyncAllowed
 * answers from that map alone, while modifySettingsSyncValue writes to both the table row and the
 * map, keeping the two in step. Both methods act only when the NmsUtil probe flag is set.
 * checkDataExistsInTable is a standalone row-existence check for any table name.
 */
package com.me.opmanager.itomee;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EESettingsSyncUtil {
	/**
	 * Shared instance, created lazily by the first getInstance call.
	 */
	public static EESettingsSyncUtil util = null;
	private String settingsSyncTableName = "ProbeSettingsStatus";
	private String settingsNameColumn = "SETTINGSNAME";
	private String isLocallyModifiedColumn = "IS_MODIFIED";
	
	/**
	 * Filled only from the table rows. A key that is absent means the setting is neither synced
	 * nor tracked.
	 */
	public Map<String, Boolean> settingsSyncMap = null;
	public static EESettingsSyncUtil getInstance(){
		// Only the first call loads the table. Later calls return the same instance without
		// reloading, so rows changed outside modifySettingsSyncValue are not seen.
		if(util == null) {
			util = new EESettingsSyncUtil();
			util.getSettingsSyncValues();
		}
		return util;
	}
	
	public static boolean isSettingsSyncAllowedForCentral() {
		return EEFrameworkUtil.isBasicSyncSettingsEnabledCentral();
	}
	
	public static boolean isValidProbeForSettingsSync() {
		return NmsUtil.isOPMProbe_OR_OPMPlusProbe;  
	}
	
	/**
	 * Returns true as soon as at least one row comes back. Any query failure, such as an unknown
	 * table name, is logged and reported as false.
	 */
	public boolean checkDataExistsInTable(String tableName) {
        SelectQuery selectQuery = null;
        DataObject dataObj = null;
        Iterator iterator = null;
        try {
            selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(new Column(tableName, "*"));
            dataObj = DataAccess.get(selectQuery);
            iterator = dataObj.getRows(tableName);
            if (iterator.hasNext()) {
                return true;
            }
            return false;
        }
        catch (Exception e) {
            OpManagerLogger.printLog(1,
                    "EESettingsSyncUtil.checkDataExistsInTable() : Exception occurred :: " + e.getMessage());
            return false;
        }
    }
	
	private void getSettingsSyncValues() {
		// The map is created before the query runs, so a failed load leaves it empty rather than
		// null.
		settingsSyncMap = new HashMap<String, Boolean>();
		
		SelectQuery settingsSyncSQ;
		DataObject settingsSyncDO;
		Row resultRow = null;
		
		try {
			settingsSyncSQ = new SelectQueryImpl(Table.getTable(settingsSyncTableName));
			settingsSyncSQ.addSelectColumn(new Column(settingsSyncTableName, "*"));
			settingsSyncDO = DataAccess.get(settingsSyncSQ);
			Iterator iterator = settingsSyncDO.getRows(settingsSyncTableName);
			
			while(iterator.hasNext()) {
				resultRow = (Row) iterator.next();
				// If two rows share a setting name, the later row overwrites the earlier one.
				settingsSyncMap.put((String)resultRow.get(settingsNameColumn), (Boolean)resultRow.get(isLocallyModifiedColumn));
			}
			
		}
		catch (Exception ex) {
			OpManagerLogger.printLog(1,
                    "EESettingsSyncUtil.getSettingsSyncValues() : Exception occurred :: " + ex.getMessage());
		}
	}
	
	public boolean isSettingsSyncAllowed(String settingName) {
		// Returns false on a non-probe installation and for any setting that is not in the map.
		if(isValidProbeForSettingsSync() && settingsSyncMap != null && settingsSyncMap.containsKey(settingName)) {
			return ! settingsSyncMap.get(settingName);	//value 'true' means locally modified and value 'false' means central probe synced
		}
		return false;
	}
	
	/**
	 * Updates the first row matching settingName. When no row matches, nothing is inserted. Errors
	 * are logged and swallowed.
	 */
	public void modifySettingsSyncValue(String settingName, boolean isModified) {
		try {
            if(isValidProbeForSettingsSync()) {
                OpManagerLogger.printLog(1,
                        "EESettingsSyncUtil.modifySettingsSyncValue() :: " + settingName + " is modified locally, updating cache and table.");
                SelectQuery sq = new SelectQueryImpl(new Table(settingsSyncTableName));
                sq.addSelectColumn(new Column(settingsSyncTableName, "*"));
                sq.setCriteria(new Criteria(new Column(settingsSyncTableName, settingsNameColumn), settingName, QueryConstants.EQUAL));
                DataObject dObj = DataAccess.get(sq);
                if (!dObj.isEmpty()) {
                	Row row = dObj.getRow(settingsSyncTableName);
                	row.set(settingsNameColumn, settingName);
                	row.set(isLocallyModifiedColumn, isModified);
                    dObj.updateRow(row);
                    DataAccess.update(dObj);
                } 

                // The map is updated only for keys it already holds, so this method never adds a
                // new setting to the cache.
                if(settingsSyncMap.containsKey(settingName)) {
                	settingsSyncMap.replace(settingName, isModified);
                }
            }
        }
        catch (Exception ex) {
            OpManagerLogger.printLog(1,
                    "EESettingsSyncUtil.modifySettingsSyncValue() : Exception occurred :: " + ex.getMessage());
        }
	}
	
}
