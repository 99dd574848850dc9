/*
 * Receives sync messages registered under the OPUTILS_SPM_SYNC module ID and applies the SPM
 * switch data they carry to the local database through DataAccess. The singleton registers itself
 * with SPPNOCHandler when it is first built, and shutDown removes that registration. setRequest
 * reads an operation code from the message map and then either writes the sent object directly or
 * passes it to one of two merge helpers. Each helper reads the matching local rows, adds what is
 * missing, changes what already exists and stores the result with a single update call. After most
 * writes the license count cache is reloaded, and the reply is an ACK from EEFrameworkUtil that
 * carries an error text when the chosen step threw.
 */
package com.me.opmanager.itomee.oputils.probe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Building the single instance is what registers it for notifications, so getInstance has to run
 * before any sync message can be delivered here.
 */
public class OpUtilsSPMListener implements ModuleListener{

	private static Logger logger = Logger.getLogger("OpUtilsAPI");
	/**
	 * Keys read from the map inside an incoming DataObject: OperationType holds an Integer,
	 * DataObject holds a persistence DataObject or an UpdateQuery depending on the operation, and
	 * Criteria holds the delete criteria.
	 */
	public final static String OPERATION_TYPE_STRING = "OperationType";
	public final static String DATA_OBJECT_STRING = "DataObject";
	public final static String MAP_OBJECT_STRING = "MapObject";
	public final static String DATA_OBJECT_CRITERIA = "Criteria";
	/**
	 * Codes matched against OperationType in setRequest; only 1, 2, 3, 8 and 9 have cases, so any
	 * other value, including 4 to 7, falls to the default branch and is ACKed without any change.
	 */
	public final static int OPERATION_ADD = 1;
	public final static int OPERATION_UPDATE = 2;
	public final static int OPERATION_DELETE_SWITCH = 3;
	public final static int OPERATION_DATA_OBJECT = 4;
	public final static int SPM_TREE_GROUP_ADD_NEW = 5;
	public final static int SPM_TREE_GROUP_UPDATE= 6;
	public final static int SPM_TREE_GROUP_DELETE= 7;
	public final static int OPERATION_UPDATE_QUERY = 8;
	public final static int OPERATION_DATAMIGRATION = 9;

	/**
	 * Created lazily under the class lock in getInstance and kept for the life of the process.
	 */
	private static OpUtilsSPMListener instance = null;
	
	private OpUtilsSPMListener (){
		this.registerForResponse();
	}
	
	/**
	 * Synchronized so that two first callers cannot both construct an instance and register twice.
	 */
	public static synchronized OpUtilsSPMListener getInstance(){
		if(instance == null){
			instance = new OpUtilsSPMListener();
		}
		return instance;
	}

	/**
	 * A failure to register is printed and swallowed, so the instance still exists but never
	 * receives notifications.
	 */
	private void registerForResponse() {
        try {
			logger.log(Level.WARNING, "OputilsSPMListener.java  Oputils registerForResponse method called  ");
			// Registered under the same ID that getModuleID returns and shutDown deregisters.
			SPPNOCHandler.getInstance().registerForNotification(DataTransferID.OPUTILS_SPM_SYNC, this);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Properties setRequest(DataObject dataObject) {
		logger.log(Level.WARNING, "OputilsSPMListener.java  Oputils SPM setRequest dataObject "+dataObject);
		// The payload must be this map; a missing or non-Integer OperationType makes the next line
		// throw outside every try block, so no ACK is built for that message.
		HashMap<String, Object> notifyMap = (HashMap) dataObject.getObjectData();
		int operationType = (Integer)notifyMap.get(OPERATION_TYPE_STRING);
		switch(operationType) {
			case OPERATION_ADD:
                try {
					logger.log(Level.WARNING,"OputilsSPMListener.java  Oputils SPM setRequest add "+(com.adventnet.persistence.DataObject)notifyMap.get(DATA_OBJECT_STRING));
					// Inserts the sent rows exactly as given, with no lookup of central rows,
					// unlike the update case, which merges.
					DataAccess.add((com.adventnet.persistence.DataObject)notifyMap.get(DATA_OBJECT_STRING));
					// Reloaded only after the write succeeded, so the cached counts are read again
					// from the changed tables.
					LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
                }catch(Exception exx){
					logger.log(Level.WARNING, "OputilsSPMListener.java setRequest   Oputils SPM add  sException  "+exx);
					// The error ACK carries a fixed code prefix plus the exception message, and
					// returning here skips the plain ACK at the end.
					return EEFrameworkUtil.sendACKResponse("1501 :: Oputils SPM add sException : "+exx.getMessage());
                }
                break;

			case OPERATION_UPDATE:
				try {
					logger.log(Level.WARNING,"OputilsSPMListener.java  Oputils SPM setRequest update "+(com.adventnet.persistence.DataObject)notifyMap.get(DATA_OBJECT_STRING));
					// Merges the probe rows into existing central rows instead of inserting them
					// blindly; an exception from the merge ends up in this catch.
					checkAndUpdateSPMData((com.adventnet.persistence.DataObject)notifyMap.get(DATA_OBJECT_STRING));
					LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();

				} catch (Exception exx) {
					logger.log(Level.WARNING, "OputilsSPMListener.java setRequest Oputils SPM Update sException  " + exx);
					return EEFrameworkUtil.sendACKResponse("1501 :: Oputils SPM update sException : " + exx.getMessage());
				}
				break;

			case OPERATION_DELETE_SWITCH:
				try {
					logger.log(Level.WARNING,"OputilsSPMListener.java  Oputils SPM setRequest Criteria "+(Criteria)notifyMap.get(DATA_OBJECT_CRITERIA));
					// Deletes every row that matches the sent Criteria, in whatever table that
					// criteria names.
					DataAccess.delete((Criteria)notifyMap.get(DATA_OBJECT_CRITERIA));
					LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();

				} catch (Exception exx) {
					logger.log(Level.WARNING, "OputilsSPMListener.java setRequest Oputils SPM Delete Switch sException  " + exx);
					return EEFrameworkUtil.sendACKResponse("1501 :: Oputils SPM Delete switch sException : " + exx.getMessage());
				}
				break;
			case OPERATION_UPDATE_QUERY:
				try {
					logger.log(Level.WARNING,"OputilsSPMListener.java  Oputils SPM setRequest update query "+(UpdateQuery)notifyMap.get(DATA_OBJECT_STRING));
					// For this code the DataObject key holds a prebuilt UpdateQuery, which is run
					// exactly as it was sent.
					UpdateQuery updateDO = (UpdateQuery)notifyMap.get(DATA_OBJECT_STRING);
					DataAccess.update(updateDO);
					LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();

				} catch (Exception exx) {
					logger.log(Level.WARNING, "OputilsSPMListener.java setRequest Oputils SPM Update sException  " + exx);
					return EEFrameworkUtil.sendACKResponse("1501 :: Oputils SPM update Query sException : " + exx.getMessage());
				}
				break;
			case OPERATION_DATAMIGRATION:
				try{
					logger.log(Level.WARNING,"OputilsSPMListener.java  Oputils SPM probe data migration"+(com.adventnet.persistence.DataObject)notifyMap.get(DATA_OBJECT_STRING));
					// Unlike the other cases, the license cache is not reloaded after a migration.
					// Failures in synSPMProbeData are rethrown, so they also reach this error ACK.
					synSPMProbeData((com.adventnet.persistence.DataObject)notifyMap.get(DATA_OBJECT_STRING));
				}catch (Exception exx) {
					logger.log(Level.WARNING, "OputilsSPMListener.java setRequest Oputils SPM probe data migration  " + exx);
					return EEFrameworkUtil.sendACKResponse("1501 :: Oputils SPM DataMigration sException : " + exx.getMessage());
				}
				break;
			default:
				break;
		}
		// Reached both after a successful operation and for codes that have no case.
		return EEFrameworkUtil.sendACKResponse();
	}


	@Override
	public int getModuleID() {
		// Has to match the ID used when registering and deregistering with SPPNOCHandler.
		return DataTransferID.OPUTILS_SPM_SYNC;
	}

	@Override
	public void shutDown() {
		SPPNOCHandler.getInstance().deRegister(DataTransferID.OPUTILS_SPM_SYNC);
	}

	// Adds switches sent by the probe that are missing in central and renames the ones already present
	private void synSPMProbeData(com.adventnet.persistence.DataObject probeData) {
        try {
			logger.log(Level.WARNING, "OpUtilsSPMListener.java  synSPMProbeData method called");
			com.adventnet.persistence.DataObject dataObj = null;
			// The query has no criteria, so every central switch config is read in, with its IP
			// and OpUtils resource rows plus any SNMP and summary rows. The inner joins leave out
			// configs that lack either resource row. This one DataObject then collects all the
			// changes.
			SelectQuery selectQuery = new SelectQueryImpl(new Table("SPMInputConfig"));
			selectQuery.addJoin(new Join("SPMInputConfig", "IPResources", new String[]{"SWITCH_ID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("IPResources", "OpUtilsResources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("SPMInputConfig", "SNMPResources", new String[]{"SWITCH_ID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("SPMInputConfig", "SPMSummary", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(new Column("SPMInputConfig","*"));
			selectQuery.addSelectColumn(new Column("OpUtilsResources","*"));
			selectQuery.addSelectColumn(new Column("IPResources","*"));
			selectQuery.addSelectColumn(new Column("SNMPResources","*"));
			selectQuery.addSelectColumn(new Column("SPMSummary","*"));

			dataObj = DataAccess.get(selectQuery);
			logger.log(Level.WARNING, "OpUtilsSPMListener.java  synSPMProbeData existing dataObject " + dataObj);
			// When the probe sent no config rows, nothing is written at all.
			if(probeData.size("SPMInputConfig") >0){
				Iterator itr = probeData.getRows("SPMInputConfig");
				while(itr.hasNext()){
					Row switchRow = (Row)itr.next();
					// Matched by CONFIG_ID, so a probe switch whose config ID already exists
					// centrally counts as the same switch even when its IP differs.
					Row existRow = dataObj.getRow("SPMInputConfig",new Criteria(new Column("SPMInputConfig","CONFIG_ID"),switchRow.get("CONFIG_ID"),QueryConstants.EQUAL));
					if(existRow == null) {
						logger.log(Level.WARNING, "OpUtilsSPMListener.java Going to add the swich "+
								switchRow.get("SWITCHNAME")+ " in Central ");
						// The probe config's SWITCH_ID is the RESOURCEID that its OpUtils, IP and
						// SNMP rows carry in the probe data.
						Object resourceid = switchRow.get("SWITCH_ID");
						Row oputilsRes = probeData.getRow("OpUtilsResources",new Criteria(new Column("OpUtilsResources","RESOURCEID"),resourceid,QueryConstants.EQUAL));
						Row ipRes = probeData.getRow("IPResources",new Criteria(new Column("IPResources","RESOURCEID"),resourceid,QueryConstants.EQUAL));
						Row snmpRes =probeData.getRow("SNMPResources",new Criteria(new Column("SNMPResources","RESOURCEID"),resourceid,QueryConstants.EQUAL));
						Row spmSummary = probeData.getRow("SPMSummary",new Criteria(new Column("SPMSummary","CONFIG_ID"),switchRow.get("CONFIG_ID"),QueryConstants.EQUAL));
						// Looks up the probe's OpUtils row centrally; it is added only when the
						// lookup returns an object without that row, otherwise this branch only
						// logs.
						com.adventnet.persistence.DataObject opuResdataObj = DataAccess.get("OpUtilsResources",oputilsRes);
						if(opuResdataObj != null && opuResdataObj.getRow("OpUtilsResources",oputilsRes)== null) {
							dataObj.addRow(oputilsRes);
						}else{
							logger.log(Level.WARNING, "OpUtilsSPMListener.java synSPMProbeData method: OPUTILSRESOURCES resourceid is exist "+
									resourceid+" of the switch "+switchRow.get("SWITCHNAME")+ " in Central ");
						}
						if(snmpRes!= null) {
							com.adventnet.persistence.DataObject opuSnmpResdataObj = DataAccess.get("SNMPResources",snmpRes);
							if(opuSnmpResdataObj != null && opuSnmpResdataObj.getRow("SNMPResources",snmpRes)== null) {
								dataObj.addRow(snmpRes);
							}else{
								logger.log(Level.WARNING, "OpUtilsSPMListener.java synSPMProbeData method: SNMPRESOURCES resourceid is exist "+
										resourceid+" of the switch "+switchRow.get("SWITCHNAME")+ " in Central ");
							}
						}
						// Reuse is decided by IP address, not resource ID, and the first search
						// runs over the rows already held in dataObj, including those that earlier
						// rounds of this loop added.
						Row existIpRes = dataObj.getRow("IPResources",new Criteria(new Column("IPResources","IPADDRESS"),ipRes.get("IPADDRESS"),QueryConstants.EQUAL));
						if(existIpRes == null) {
							// The IP was not among the joined rows, so IPAMAPIUtil is asked; a
							// null resource ID means the IP is unknown centrally, and the probe
							// row is then added with its own ID.
							String existresourceid = IPAMAPIUtil.getResourceId(""+ipRes.get("IPADDRESS"));
							logger.log(Level.WARNING, "OpUtilsSPMListener.java synSPMProbeData method: IPRESOURCES ip address "+
									ipRes.get("IPADDRESS") + " is not available of "+switchRow.get("SWITCHNAME")+ " in Central ");
							if(existresourceid== null) {
								dataObj.addRow(ipRes);
							}else{
								logger.log(Level.WARNING, "OpUtilsSPMListener.java synSPMProbeData method: IPRESOURCES ip address "+
										ipRes.get("IPADDRESS") + " is available of "+switchRow.get("SWITCHNAME")+ " in Central ");
								// The IP exists centrally under another resource, so the config is
								// pointed at that local RESOURCEID. For example, a probe SWITCH_ID
								// of 5 with an IP whose central row has RESOURCEID 9 is stored
								// with SWITCH_ID 9.
								Row localIpRes = DataAccess.get("IPResources",new Criteria(new Column("IPResources","IPADDRESS"),ipRes.get("IPADDRESS"),QueryConstants.EQUAL)).getRow("IPResources");
								if(localIpRes != null) {
									switchRow.set("SWITCH_ID",localIpRes.get("RESOURCEID"));
								}
							}
						}else{
							logger.log(Level.WARNING, "OpUtilsSPMListener.java synSPMProbeData method: IPRESOURCES ip address is exist "+
									ipRes.get("IPADDRESS") + " of the switch "+switchRow.get("SWITCHNAME")+ " in Central ");
							// Same remapping when the IP was found among the loaded rows: the
							// switch takes the RESOURCEID that central already uses.
							switchRow.set("SWITCH_ID",existIpRes.get("RESOURCEID"));
						}
						// Added only after SWITCH_ID has been remapped, so the stored config
						// refers to the central resource for that IP.
						dataObj.addRow(switchRow);
						if(spmSummary != null){
							dataObj.addRow(spmSummary);
						}
					}else{
						logger.log(Level.WARNING, "OpUtilsSPMListener.java the switch "+
								switchRow.get("SWITCHNAME")+ " is added already in Central ");
						String existSwitchName = (String)existRow.get("SWITCHNAME");
						String newSwitchName = (String)switchRow.get("SWITCHNAME");
						logger.log(Level.WARNING, "OpUtilsSPMListener.java synSPMProbeData  existSwitchName "+existSwitchName+ " , newSwitchName "+newSwitchName);
						// For switches that already exist, only the name is synced; every other
						// column of the probe row is ignored.
						if(!existSwitchName.equals(newSwitchName)) {
							existRow.set("SWITCHNAME",newSwitchName);
							logger.log(Level.WARNING, "OpUtilsSPMListener.java synSPMProbeData  existSwitchName "+existSwitchName+"  New row "+existRow);
							dataObj.updateRow(existRow);
						}
					}
				}
				logger.log(Level.WARNING, "OpUtilsSPMListener.java  synSPMProbeData new dataObj " + dataObj);
				// One write for all switches. An exception anywhere above means nothing from this
				// batch is stored, and it is logged and rethrown to the caller.
				DataAccess.update(dataObj);
			}
        }catch(Exception exx) {
			logger.log(Level.WARNING, "OpUtilsSPMListener.java setRequest   migrationIPAMData  sException  "+exx);
			throw new RuntimeException(exx);
        }

	}

	// Merges the probe's rows for one resource into the central tables
	private void checkAndUpdateSPMData(com.adventnet.persistence.DataObject probeData) {
		try{

			logger.log(Level.WARNING, "OpUtilsSPMListener.java  checkAndUpdateSPMData method called probeData "+probeData);
			Row opuResourceRow = probeData.getRow("OpUtilsResources");
			// Without an OpUtils row the message is ignored, and nothing is read or written.
			if(opuResourceRow != null) {


				SelectQuery selectQuery = new SelectQueryImpl(new Table("OpUtilsResources"));
				// These joins use type 1, whereas synSPMProbeData uses 2 for its IP joins, and they are filtered to
				// the single RESOURCEID sent, so the getRow calls below see at most that
				// resource's rows.
				selectQuery.addJoin(new Join("OpUtilsResources", "IPResources",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
				selectQuery.addJoin(new Join("OpUtilsResources", "SNMPResources",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
				selectQuery.addJoin(new Join("IPResources", "SPMInputConfig",new String[]{"RESOURCEID"},new String[]{"SWITCH_ID"},Join.LEFT_JOIN));
				selectQuery.addJoin(new Join("SPMInputConfig", "SPMSummary",new String[]{"CONFIG_ID"},new String[]{"CONFIG_ID"},Join.LEFT_JOIN));
				selectQuery.addSelectColumn(new Column("SPMInputConfig","*"));
				selectQuery.addSelectColumn(new Column("OpUtilsResources","*"));
				selectQuery.addSelectColumn(new Column("IPResources","*"));
				selectQuery.addSelectColumn(new Column("SNMPResources","*"));
				selectQuery.addSelectColumn(new Column("SPMSummary","*"));
				// Filters on the sent resource's RESOURCEID, so each getRow below returns either
				// the central counterpart of a probe row or null.
				selectQuery.setCriteria(new Criteria(new Column("OpUtilsResources","RESOURCEID"),opuResourceRow.get("RESOURCEID"),QueryConstants.EQUAL));
				com.adventnet.persistence.DataObject centralDataObj= DataAccess.get(selectQuery);

				logger.log(Level.WARNING, "OpUtilsSPMListener.java  checkAndUpdateSPMData:  Central DataObject "+centralDataObj);

				Row centralResourceRow = centralDataObj.getRow("OpUtilsResources");
				boolean isNeedUpdate = false;
				// Central rows that are missing are filled in from the probe. Existing OpUtils, IP
				// and SNMP rows are kept unchanged; only the config and summary rows are updated
				// from the probe.
				if(centralResourceRow == null) {
					centralDataObj.addRow(opuResourceRow);
					isNeedUpdate = true;
				}

				Row ipResourceRow = centralDataObj.getRow("IPResources");
				Row probeIPResourceRow = probeData.getRow("IPResources");
				// When the IP row already exists centrally it wins, and the probe's IP row is only
				// logged.
				if(probeIPResourceRow != null && ipResourceRow == null) {
					centralDataObj.addRow(probeIPResourceRow);
					isNeedUpdate = true;
				}else if(ipResourceRow != null){
					logger.log(Level.WARNING, "OpUtilsSPMListener.java  checkAndUpdateSPMData:  The IP "+
							ipResourceRow.get("IPADDRESS")+" is already added in central ");
				}

				Row snmpResourceRow = centralDataObj.getRow("SNMPResources");
				Row probeSnmpResourceRow = probeData.getRow("SNMPResources");
				if(probeSnmpResourceRow != null && snmpResourceRow == null) {
					centralDataObj.addRow(probeSnmpResourceRow);
					isNeedUpdate = true;
				}

				Row spmRow = centralDataObj.getRow("SPMInputConfig");
				Row probeSPMRow = probeData.getRow("SPMInputConfig");
				logger.log(Level.WARNING, "OpUtilsSPMListener.java  checkAndUpdateSPMData: Central SPMInputConfig Row "+spmRow);
				logger.log(Level.WARNING, "OpUtilsSPMListener.java  checkAndUpdateSPMData: Probe SPMInputConfig Row "+probeSPMRow);
				// New config: a probe STATUS of 1 is stored as 2, and any other value is stored as
				// sent.
				if(probeSPMRow != null && spmRow == null){
					if(probeSPMRow.get("STATUS").equals(1)){
						probeSPMRow.set("STATUS",2) ;
					}
					centralDataObj.addRow(probeSPMRow);
					isNeedUpdate = true;
				}
				else if(probeSPMRow != null && spmRow != null) {
					if(probeSPMRow.get("STATUS").equals(1)){
						spmRow.set("STATUS",2) ;
					}
					spmRow.set("STATUS",2);
					spmRow.set("LAST_SCAN_TIME",probeSPMRow.get("LAST_SCAN_TIME"));
					centralDataObj.updateRow(spmRow);
					isNeedUpdate = true;

					String existSwitchName = (String)spmRow.get("SWITCHNAME");
					String newSwitchName = (String)probeSPMRow.get("SWITCHNAME");
					logger.log(Level.WARNING, "OpUtilsSPMListener.java checkAndUpdateSPMData  existSwitchName "+existSwitchName+ " , newSwitchName "+newSwitchName);
					// The rename is applied to the same row object that was marked updated, so the
					// single write at the end carries both the status change and the new name.
					if(!existSwitchName.equals(newSwitchName)) {
						spmRow.set("SWITCHNAME",newSwitchName);
						logger.log(Level.WARNING, "OpUtilsSPMListener.java checkAndUpdateSPMData  existSwitchName "+existSwitchName+"  New row "+spmRow);
						centralDataObj.updateRow(spmRow);
					}
				}

				Row spmSummaryRow = centralDataObj.getRow("SPMSummary");
				Row probeSPMSummaryRow = probeData.getRow("SPMSummary");
				// The counters USED, AVAILABLE, TRANSIENT, TOTAL and PORTUSAGE are overwritten
				// with the probe's values, and a summary absent from the probe leaves the central
				// one untouched.
				if(probeSPMSummaryRow != null && spmSummaryRow == null) {
					centralDataObj.addRow(probeSPMSummaryRow);
					isNeedUpdate = true;
				}else if(probeSPMSummaryRow != null && spmSummaryRow != null){
					spmSummaryRow.set("USED",probeSPMSummaryRow.get("USED"));
					spmSummaryRow.set("AVAILABLE",probeSPMSummaryRow.get("AVAILABLE"));
					spmSummaryRow.set("TRANSIENT",probeSPMSummaryRow.get("TRANSIENT"));
					spmSummaryRow.set("TOTAL",probeSPMSummaryRow.get("TOTAL"));
					spmSummaryRow.set("PORTUSAGE",probeSPMSummaryRow.get("PORTUSAGE"));
					centralDataObj.updateRow(spmSummaryRow);
					isNeedUpdate = true;
				}

				// Writes only when something was added or changed. Since an existing config always
				// sets the flag, any message that carries a config row ends in a write.
				if(isNeedUpdate){
					logger.log(Level.WARNING, "OpUtilsSPMListener.java  checkAndUpdateSPMData new centralDataObj " + centralDataObj);
					DataAccess.update(centralDataObj);
				}
			}
		}catch(Exception exx) {
			exx.printStackTrace();
			logger.log(Level.WARNING, "OpUtilsSPMListener.java checkAndUpdateSPMData  sException  "+exx);
			// Rethrown unchecked, so setRequest sends the update error ACK and skips the license
			// cache reload.
			throw new RuntimeException(exx);
		}
	}

}
