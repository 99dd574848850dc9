/*
 * Applies firewall inventory notifications received under the FWA_INVENTORY module ID to the local
 * database. One lazily created instance registers with SPPNOCHandler when it is built. setRequest
 * tags the payload map with the sender's region ID, reads its operation code and hands the map to
 * one handler per code. The handlers add, update or delete device and interface rows, map devices
 * to the sending probe, or store per-probe dashboard JSON; device changes then reload the firewall
 * license and available-count caches. Each handler catches and prints its own exceptions, so a
 * failed write still lets setRequest return the acknowledgement.
 */
package com.me.opmanager.itomee.fwa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.fa.server.FirewallLicenseManager;
import com.adventnet.fa.server.api.handler.FWAAudit;
import com.adventnet.fa.server.api.util.FWAInventoryUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class FWADataListener implements ModuleListener {

	/**
	 * Keys read from the payload map that arrives in each notification.
	 */
	public static final String OPERATION_TYPE_STRING = "OperationType";
	public static final String DATA_OBJECT_STRING = "DataObject";
	public static final String MAP_OBJECT_STRING = "MapObject";
	public static final String LIST_OBJECT_STRING = "ListObject";
    public static final String ACTION_STRING = "ActionType";

	/**
	 * Operation codes matched against the OperationType value in setRequest.
	 */
	public static final int ADD_UPDATE_DEVICE = 1;
	public static final int DEL_DEVICE = 2;
	public static final int ADD_UPDATE_INTF = 3;
	public static final int SYNC_OLD_RES = 4;
	public static final int DASHBOARD_DATA = 5;

	private static FWADataListener instance = null;

	/**
	 * Formats LAST_MODIFIED_TIME for FwaProbeSummary as a "yyyy-MM-dd HH:mm:ss" string.
	 */
	private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Building the instance is what subscribes it, so notifications flow only after getInstance
	 * has been called once.
	 */
	private FWADataListener() {

		registerForResponse();
	}

	/**
	 * Synchronized so that two first callers cannot each construct, and so register, a listener.
	 */
	public static synchronized FWADataListener getInstance() {
		if (instance == null) {
			instance = new FWADataListener();
		}

		return instance;
	}

	private void registerForResponse() {
		try {
			SPPNOCHandler.getInstance().registerForNotification(DataTransferID.FWA_INVENTORY, this);
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public Properties setRequest(DataObject dataObject) {

		// The payload must be a HashMap; it is changed in place, and handlers read the added
		// regionId from it.
		HashMap<String, Object> dataMap = (HashMap<String, Object>) dataObject.getObjectData();

		String regionId = dataObject.getRegionID();

		if (regionId != null) {
			// Handlers store this value as PROBENAME or PROBE_NAME; when the region ID is null,
			// they read null from the map.
			dataMap.put("regionId", regionId);
		}

		// Unboxing needs an Integer here: a missing key throws NullPointerException before any
		// handler runs, and no acknowledgement is returned.
		int operationType = (int) dataMap.get(OPERATION_TYPE_STRING);

		switch (operationType) {

		case ADD_UPDATE_DEVICE:
			addorUpdateResources(dataMap);
			break;
		case DEL_DEVICE:
			deleteResources(dataMap);
			break;
		case ADD_UPDATE_INTF:
			addorUpdateInterfaces(dataMap);
			break;
		case SYNC_OLD_RES:
			syncExistingRes(dataMap);
			break;
		case DASHBOARD_DATA:
			syncDashboardData(dataMap);
			break;
		// Unknown codes change nothing but are still acknowledged.
		default:
			break;

		}

		return EEFrameworkUtil.sendACKResponse();
	}

	@Override
	public int getModuleID() {
		return DataTransferID.FWA_INVENTORY;
	}

	@Override
	public void shutDown() {

		SPPNOCHandler.getInstance().deRegister(DataTransferID.FWA_INVENTORY);
		// Clearing the field lets a later getInstance build and register a fresh listener.
		instance = null;
	}

	/**
	 * For "Add", the payload is a persistence DataObject. For "Update", it is an UpdateQuery,
	 * applied only when it targets Resources. Any other action writes nothing, but the license
	 * caches below are still reloaded.
	 */
	private void addorUpdateResources(HashMap dataMap) {

		try {
			Object resDO = dataMap.get(DATA_OBJECT_STRING);
			String action = (String) dataMap.get(ACTION_STRING);
			if("Add".equals(action)) {
				com.adventnet.persistence.DataObject obj = (com.adventnet.persistence.DataObject) resDO;
				if (obj != null && !obj.isEmpty()) {
					// Only the first Resources row gets a probe mapping; the mapping row is saved
					// in the same add call as the resource.
					Long resId = (Long) obj.getFirstValue("Resources", "RESOURCEID");
					String resname = (String) obj.getFirstValue("Resources", "RESOURCENAME");
					Row maprow = new Row("FWADeviceToProbeMapping");
					maprow.set("RESOURCEID", resId);
					maprow.set("PROBENAME", (String) dataMap.get("regionId"));
					obj.addRow(maprow);
					DataAccess.add(obj);
					FWAAudit.getInstance().putAudit("webclient.audit.fwa.addDevice", resname,  "webclient.audit.fwa.opmeeAdd", 1, resname);

				}
			}
			else if("Update".equals(action)) {
			
				UpdateQuery updateDO = (UpdateQuery) resDO;
				if ("Resources".equals(updateDO.getTableName())) {
					DataAccess.update(updateDO);
				}
			
			}
			// Runs after either action, so license counts follow the changed device set.
			FirewallLicenseManager.getInstance().resetDeviceLicense();
			LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();

			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Expects a comma-separated ID string, for example "101,102": two lookups, deletes and audits,
	 * then one license reload. An ID that does not parse, such as " 102", throws and ends the
	 * loop, so later IDs and the reload are skipped.
	 */
	private void deleteResources(HashMap dataMap) {

		try {
			String resList = (String) dataMap.get(LIST_OBJECT_STRING);
			if (resList != null) {
				String[] ids = resList.split(",");
				for (int i = 0; i < ids.length; i++) {
					Long rid = new Long(ids[i]);
					SelectQuery resQuery = new SelectQueryImpl(new Table("Resources"));
					resQuery.addSelectColumn(new Column("Resources", "*"));
					resQuery.setCriteria(new Criteria(new Column("Resources", "RESOURCEID"), rid, QueryConstants.EQUAL));
					com.adventnet.persistence.DataObject resObj = DataAccess.get(resQuery);
					// The name is read before deletion because the audit entry needs it once the
					// row is gone.
					String resname = (String) resObj.getFirstValue("Resources", "RESOURCENAME");
					FWAInventoryUtil.getInstance().deleteResourceFromDB(rid.toString(), resname, null);
					FWAAudit.getInstance().putAudit(
							"webclient.audit.fwa.deleteDevice", resname, "webclient.audit.fwa.deleted", 1, resname);
				}
				FirewallLicenseManager.getInstance().resetDeviceLicense();
				LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same Add/Update split as addorUpdateResources, with no probe mapping or license reload;
	 * updates apply only to InterfaceInfo.
	 */
	private void addorUpdateInterfaces(HashMap dataMap) {
		try {
			Object intfDO = dataMap.get(DATA_OBJECT_STRING);
			String action = (String) dataMap.get(ACTION_STRING);
			if("Add".equals(action)) {
				com.adventnet.persistence.DataObject obj = (com.adventnet.persistence.DataObject) intfDO;
				if (obj != null && !obj.isEmpty()) {
					DataAccess.add(obj);
				}
			}
			else if("Update".equals(action)) {
				UpdateQuery updateDO = (UpdateQuery) intfDO;
				if ("InterfaceInfo".equals(updateDO.getTableName())) {
					DataAccess.update(updateDO);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps every Resources row in the payload to the sending region, then saves the resources and
	 * mappings in one add call.
	 */
	private void syncExistingRes(HashMap dataMap) {

		try {
			com.adventnet.persistence.DataObject obj = (com.adventnet.persistence.DataObject) dataMap.get(DATA_OBJECT_STRING);
			if (obj != null && !obj.isEmpty()) {

				Iterator itr = obj.getRows("Resources");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					Long resId = (Long) r.get("RESOURCEID");
					Row maprow = new Row("FWADeviceToProbeMapping");
					maprow.set("RESOURCEID", resId);
					maprow.set("PROBENAME", (String) dataMap.get("regionId"));
					obj.addRow(maprow);
				}

				DataAccess.add(obj);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds one FwaProbeSummary row per probe: each keyed section becomes a JSON column. For
	 * example, {1: {...}, 7: {...}} fills VPN and drops key 7. A missing MapObject throws
	 * NullPointerException, which is caught and printed.
	 */
	private void syncDashboardData(HashMap dataMap) {

		try {
			Map<Integer, Map> probeData = (Map) dataMap.get(MAP_OBJECT_STRING);
			String probeName = (String) dataMap.get("regionId");
			if (!probeData.isEmpty()) {
				
				Map rowData = new HashMap<>();
				Iterator itr =  probeData.entrySet().iterator();
				while(itr.hasNext()) {
					Map.Entry entry = (Map.Entry) itr.next();
					int key = (int) entry.getKey();
					Map values = (Map) entry.getValue();
					JSONObject jobj = APIUtil.getInstance().mapToJSONObject(values);
					String ColumnName = getColumn(key);
					if( ColumnName != null) {
						rowData.put(ColumnName, jobj);
					}
				}
				
				rowData.put("PROBE_NAME", probeName);
				rowData.put("LAST_MODIFIED_TIME", LocalDateTime.now().format(formatter));
				
				
				Row r = new Row("FwaProbeSummary");
				r.setAll(rowData);
				
				// An existing row for the probe is updated; otherwise the new row is added. Both
				// cases are written by the update call below.
				com.adventnet.persistence.DataObject dobj = DataAccess.get("FwaProbeSummary", new Criteria(new Column("FwaProbeSummary","PROBE_NAME"), probeName, QueryConstants.EQUAL));
			
			
				if(dobj.isEmpty()) {
					dobj.addRow(r);
				}
				else {
					dobj.updateRow(r);
				}
				
				DataAccess.update(dobj);
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	// Maps a dashboard section key to its FwaProbeSummary column; null for unknown keys
	private String getColumn(int constant) {
		
		String str = null;
		
		switch(constant) {
		
		case 1: str = "VPN";
				break;
		
		case 2: str = "SECURITY";
				break;
				
		case 3: str = "RULES";
				break;
				
		case 4: str = "OBJ";
				break;
				
		case 5: str = "CONFIG";
				break;
				
		case 6: str = "ANOMALY";
				break;
				
		
		}		
		
		return str;
	}

}
