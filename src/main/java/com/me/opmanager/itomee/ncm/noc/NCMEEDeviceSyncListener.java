/*
 * Keeps NCM device and configuration records on the central server in step with each probe through
 * a chain of messages on one module id, and applies a few one-way table updates that probes send
 * up. setRequest dispatches each incoming message by its OperationType. In a device sync, central
 * first sends the probe the ids it holds for it. The probe answers with ids to delete and rows to
 * add, central applies them and returns version and file ids, and the probe sends back the
 * configuration rows central lacks. The server role picks the half of handleSyncDevice that runs,
 * the keys present in the map pick the step, and the probe records in syncDisable whether the
 * round found any mismatch.
 */
package com.me.opmanager.itomee.ncm.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.UserStatisticsTracker;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.ncm.util.SystemProperties;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.itomee.ncm.common.NCMEESettingsListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used as a singleton: the private constructor performs the registration, so building a second
 * instance would repeat it.
 */
public class NCMEEDeviceSyncListener implements ModuleListener
{
	private static final Logger LOGGER = Logger.getLogger(NCMEEDeviceSyncListener.class.getName());
	/**
	 * Keys of the message map; OperationType must hold an Integer, since setRequest unboxes it
	 * without a null check.
	 */
	public static final String OPERATION_TYPE_STRING = "OperationType";
	public static final String RESOURCE_OBJECT_STRING = "ResourceObject";
	public static final String ADDITIONAL_PARAMETERS_STRING = "AdditionalParameters";
	public static final String DEVICE_SYNC_SCHEDULE_UPDATE_STRING = "UPDATE_NCMEE_SYNC_DEVICE_SCHEDULE";
	public static final String DEVICE_SYNC_SCHEDULE_STATUS_STRING = "DEVICE_SYNC_SCHEDULE_STATUS_STRING";
	public static final String DATA_OBJECT_STRING = "DataObject";
	public static final String CONFIG_FILE_OBJECT = "ConfigDataObject";
	public static final String CONFIG_RESOURCE_OBJECT = "ConfigResourceDataObject";
	private static final String PRIMARY_RESOURCE_OBJECT = "PrimaryResourceObject";
	private static final String SECONDARY_RESOURCE_OBJECT = "SecResourceObject";
	private static final String TERITIARY_RESOURCE_OBJECT = "TerResourceObject";
	private static final String TETRA_RESOURCE_OBJECT = "TetraResourceObject";
	private static final String CONFIGURATION_PARAMS_STRING = "ConfigurationParamsString";
	private static final String PRIMARY_CONFIG_OBJECT = "PrimaryConfigObject";
	private static final String SECONDARY_CONFIG_OBJECT = "SecondaryConfigObject";
	private static final String EOLEOS_RESOURCE_OBJECT = "EOLEOSResourceObject";
	private static final String FIRMWARE_RES_OBJECT = "FirmwareResObj";
	/**
	 * Shared across calls on the probe: the resource step resets it to true and each mismatch it
	 * finds clears it; the configuration step that follows keeps that value, adds its own
	 * mismatches and then publishes the result.
	 */
	private boolean syncDisable = true;
	/**
	 * Operation codes carried under OperationType; every message of the device sync exchange uses
	 * 4, and the step is told apart by the keys present in the map.
	 */
	public static final int OPERATION_SYNC_DEVICES = 4;
	public static final int OPERATION_SYNC_RES_CUST_COLUMN = 5;
	public static final int OPERATION_SYNC_SYSTEM_DETAILS = 6;

	public static final int OPERATION_UNMANAGE_DEVICES = 18;
	public static final int SYNC_POST_MIGRATION_TABLES = 7;
	/**
	 * Key naming the probe that an unmanage request received on central is forwarded to.
	 */
	public static final String PROBE_NAME_STRING = "ProbeName";
	/**
	 * volatile so that the unlocked check in getInstance never sees a partly built listener.
	 */
	private static volatile NCMEEDeviceSyncListener instance = null;

	private NCMEEDeviceSyncListener() {
		registerForResponse();
	}

	public static NCMEEDeviceSyncListener getInstance() {
		if(NCMEEDeviceSyncListener.instance == null) {
			synchronized (NCMEEDeviceSyncListener.class) {
				// Tested again under the lock, so two threads that both pass the first check still
				// build only one listener.
				instance  = NCMEEDeviceSyncListener.instance == null ? new NCMEEDeviceSyncListener() : instance;
			}
		}
		return instance;
	}

	/**
	 * Exceptions from the installation check or the registration are printed and swallowed, so
	 * construction still succeeds but the listener may then receive no messages.
	 */
	private void registerForResponse() {
		try {
			// server role 1 is the central server, 2 a probe
			if(NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
				SPPNOCHandler.getInstance().registerForNotification(getModuleID(), this);
			}
			else if(NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
				NOCServerCommAPI.getInstance().registerForNotification(getModuleID(), this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Properties setRequest(final DataObject dataObject)
	{
		// The payload must be a HashMap; the sender's region id is added under regionId, which the
		// central half of handleSyncDevice reads as the probe name.
		final HashMap<String, Object> notifyMap = (HashMap<String, Object>) dataObject.getObjectData();
		String regionId = dataObject.getRegionID();
		if(regionId != null) {
			notifyMap.put("regionId", regionId);
		}
		// A missing OperationType throws a NullPointerException on unboxing, and nothing here
		// catches it.
		int operationType = (Integer) notifyMap.get(OPERATION_TYPE_STRING);
		switch (operationType) {
			case OPERATION_SYNC_DEVICES:
				handleSyncDevice(notifyMap);
				break;
			case OPERATION_SYNC_RES_CUST_COLUMN:
				handleResourceCustColSync(notifyMap);
				break;
			case OPERATION_SYNC_SYSTEM_DETAILS:
				handleSystemDetailsSync(notifyMap);
				break;
			case SYNC_POST_MIGRATION_TABLES:
				syncPostMigrationTables(notifyMap);
				break;
			// On central the unmanage request is first passed on to the probe named by ProbeName
			// and then applied locally as well; on a probe it is only applied locally.
			case OPERATION_UNMANAGE_DEVICES:
				if(NmsUtil.getServerRole() == 1){
					NCMEESettingsListener.distributeData(dataObject,(String) notifyMap.get(PROBE_NAME_STRING),getModuleID());
				}
				handleUnmanageDevicesNoNCMLicApplied(notifyMap);
				break;
			// Unknown codes are ignored, yet an acknowledgement is still returned just as for the
			// handled ones.
			default:
				break;
		}
		return EEFrameworkUtil.sendACKResponse();
	}

	private void handleUnmanageDevicesNoNCMLicApplied(HashMap<String, Object> notifyMap) {
		try {
			// AdditionalParameters holds the resource id list here; any failure, including a wrong
			// type in the map, is printed and dropped.
			ArrayList resIDs = (ArrayList) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
			RESTApiQueryUtil.getInstance().noNCMLicenseApplied(resIDs, true, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleSyncDevice(final HashMap<String, Object> notifyMap) {
		// These lists are read by both sides, so a table added to one of them is both gathered by
		// central in the first step and answered by the probe in the second.
		String[] resourceIdTableList = {"NCMManagedStateHolder", "NCMCredentialValidity", "NCMBaseRunningConflict", "NCMResourcesConfConflict", "NCMResourceStateHolder", "NCMSyslogTrackingState", "NCMBackupStateHolder", "DEVICERESTCREDSTATUS", "NCMOperationStateHolder", "NCMPCIReviewStateHolder", "NCMResourceCompStatus", "NCMDeviceSysoidMapping", "NCMResourceCustomColumn", "NCMTagResource"};
		String[] primaryResList = {"NCMResource", "NCMResourcesinfo"};
		String[] versionTableList = {"NCMConfigFileBaselineVersion", "NCMConfigFileVersion", "NCMConfigFileVersionLabel"};
		String[] eolList = {"NCMDeviceEOL", "NCMDeviceNotEOL"};
		String[] firmwareTables = {"VULNERABLEDEVICES", "NCMFirmVulDeviceSeverityHolder", "NCMResourceFirmwareHistory", "NCMFVResourceStatus"};
		String probeName = null;
		try {
			if (NmsUtil.getServerRole() == 1) {
				// setRequest filled regionId from the sender, so on central it names the probe
				// that sent this message.
				probeName = (String) notifyMap.get("regionId");
				// First step: a request carrying neither deletions nor configuration rows makes
				// central gather, table by table, the RESOURCEID values it holds for this probe
				// and send them down.
				if(!notifyMap.containsKey(RESOURCE_OBJECT_STRING) && !notifyMap.containsKey(CONFIGURATION_PARAMS_STRING)) {
					List resourceIds;
					Map resourcesMap = new HashMap();
					for(String tableName : resourceIdTableList){
						resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName,tableName,"RESOURCEID");
						resourcesMap.put(tableName,resourceIds);
					}
					for(String tableName : firmwareTables){
						resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, tableName, "RESOURCEID");
						resourcesMap.put(tableName, resourceIds);
					}
					for(String tableName : eolList) {
						resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, tableName, "RESOURCEID");
						resourcesMap.put(tableName, resourceIds);
					}
					for(String tableName : primaryResList) {
						resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName,tableName, "RESOURCEID");
						resourcesMap.put(tableName,resourceIds);
					}
					// ManagedObject is keyed by NAME and taken from the whole central database,
					// not filtered by probe.
					resourcesMap.put("ManagedObject",RESTApiQueryUtil.getInstance().getResourceIds("ManagedObject","NAME"));
					LOGGER.log(Level.FINER,"!!!! Calculated ResourceList for the Probe :: "+probeName+" is ::::: "+resourcesMap);
					final HashMap<String,Object> distributeData = new HashMap<String,Object>();
					distributeData.put(OPERATION_TYPE_STRING,OPERATION_SYNC_DEVICES);
					distributeData.put(ADDITIONAL_PARAMETERS_STRING,resourcesMap);
					final DataObject dataObj = DataObjectUtil.getDataObject(distributeData);
					ITOMEEDataTransfer.getInstance().sendData(probeName,dataObj,getModuleID());
				}
				else if(notifyMap.containsKey(CONFIGURATION_PARAMS_STRING)){
					final boolean configFileUpdate = (boolean) notifyMap.get(CONFIGURATION_PARAMS_STRING);
					if(configFileUpdate){
						LOGGER.log(Level.SEVERE,"!!!!! Going To  ADD The Missing Configurations From Probe to Central !!!!! ");
						final com.adventnet.persistence.DataObject primaryConfigObj = (com.adventnet.persistence.DataObject) notifyMap.get(PRIMARY_CONFIG_OBJECT);
						final com.adventnet.persistence.DataObject secConfigObj = (com.adventnet.persistence.DataObject) notifyMap.get(SECONDARY_CONFIG_OBJECT);
						LOGGER.log(Level.FINER,"!!!!! Primary Config Dobj: "+ primaryConfigObj);
						LOGGER.log(Level.FINER,"!!!!! Secondary Config Dobj: "+ secConfigObj);
						// Primary rows are added before secondary ones, and either may be absent.
						if(primaryConfigObj != null && !primaryConfigObj.isEmpty()) {
							DataAccess.add(primaryConfigObj);
						}
						if(secConfigObj != null && !secConfigObj.isEmpty()) {
							DataAccess.add(secConfigObj);
						}
						LOGGER.log(Level.SEVERE,"!!!! Missing Configuration , if found are added to the Central For the Probe :: "+probeName);
					}
				}
				else {
					List resourceIds;
					LOGGER.log(Level.SEVERE,"!!!!! Going To Delete OR ADD The Missing Devices From Central !!!!! ");
					final com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
					final com.adventnet.persistence.DataObject firmwareDObj = (com.adventnet.persistence.DataObject) notifyMap.get(FIRMWARE_RES_OBJECT);
					final com.adventnet.persistence.DataObject eolEosResObj = (com.adventnet.persistence.DataObject) notifyMap.get(EOLEOS_RESOURCE_OBJECT);
					final com.adventnet.persistence.DataObject primaryResObj = (com.adventnet.persistence.DataObject) notifyMap.get(PRIMARY_RESOURCE_OBJECT);
					final com.adventnet.persistence.DataObject secResObj = (com.adventnet.persistence.DataObject) notifyMap.get(SECONDARY_RESOURCE_OBJECT);
					final com.adventnet.persistence.DataObject terResObj = (com.adventnet.persistence.DataObject) notifyMap.get(TERITIARY_RESOURCE_OBJECT);
					final com.adventnet.persistence.DataObject tetraResObj = (com.adventnet.persistence.DataObject) notifyMap.get(TETRA_RESOURCE_OBJECT);
					// Deletion runs first; the adds below follow in the order primary, secondary,
					// tertiary, tetra, then the other rows, each skipped when it is absent or
					// empty.
					handleDeleteDevice(notifyMap);
					probeName = (String) notifyMap.get("regionId");
					LOGGER.log(Level.SEVERE,"!!!! Devices from the probe: "+probeName+" are deleted from Central");
					// One failing add ends this block, so the objects later in the order,
					// including the EOL and firmware rows, are not added; the failure is only
					// logged.
					try {
						if(primaryResObj != null && !primaryResObj.isEmpty()) {
							DataAccess.add(primaryResObj);
						}
						if(secResObj != null && !secResObj.isEmpty()) {
							DataAccess.add(secResObj);
						}
						if(terResObj != null && !terResObj.isEmpty()) {
							DataAccess.add(terResObj);
						}
						if(tetraResObj != null && !tetraResObj.isEmpty()) {
							DataAccess.add(tetraResObj);
						}
						if(dObj != null && !dObj.isEmpty()) {
							DataAccess.add(dObj);
						}
						try {
							if(eolEosResObj != null && !eolEosResObj.isEmpty()){
								DataAccess.add(eolEosResObj);
							}
						} catch(Exception e) {
							LOGGER.log(Level.SEVERE,"@@@ Exception in adding EOL/EOS details for missing resource to Central",e);
							DataAccess.update(eolEosResObj);
						}
						try {
							if(firmwareDObj != null && !firmwareDObj.isEmpty()) {
								DataAccess.add(firmwareDObj);
							}
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE,"@@@ Exception in adding Firmware Vulnerability details for missing resource to Central",e);
						}
					} catch(Exception e) {
						LOGGER.log(Level.SEVERE,"@@@ Exception in adding missing resource to Central",e);
					}
					LOGGER.log(Level.SEVERE,"!!!! Missing Devices, if found are, added in Central For the Probe :: "+ probeName);
					// Each NCMResource row of the tertiary object is then recorded in the
					// device-to-probe map under this probe, even if its add above failed.
					if(terResObj != null && !terResObj.isEmpty() && terResObj.containsTable("NCMResource")){
						final Iterator ncmRows = terResObj.getRows("NCMResource");
						while(ncmRows.hasNext()){
							final Row ncmRow = (Row)ncmRows.next();
							final long resourceId = (Long) ncmRow.get("RESOURCEID");
							NCMEEUtil.getInstance().addDeviceToProbeMap(String.valueOf(resourceId),probeName);
						}
					}
					// Version tables are keyed by VERSION_ID and file tables by FILE_ID; the
					// CONFIG_FILE_UPDATE entry tells the probe to run its configuration step.
					Map configMap = new HashMap();
					for(String tableName : versionTableList){
						resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName,tableName,"VERSION_ID");
						configMap.put(tableName,resourceIds);
					}
					resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName,"NCMVersion","VERSION_ID");
					configMap.put("NCMVersion",resourceIds);
					resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName,"NCMConfigFile","FILE_ID");
					configMap.put("NCMConfigFile",resourceIds);
					resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName,"NCMConfigFileMaxVersion","FILE_ID");
					configMap.put("NCMConfigFileMaxVersion",resourceIds);
					resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName,"NCMResourceConfigFile","FILE_ID");
					configMap.put("NCMResourceConfigFile",resourceIds);
					configMap.put("CONFIG_FILE_UPDATE","true");
					LOGGER.log(Level.FINER,"!!! Calculated configMap for the Probe :: "+probeName+" is ::::: "+configMap);
					final HashMap<String,Object> distributeData = new HashMap<String,Object>();
					distributeData.put(OPERATION_TYPE_STRING,OPERATION_SYNC_DEVICES);
					distributeData.put(ADDITIONAL_PARAMETERS_STRING,configMap);
					final DataObject dataObj = DataObjectUtil.getDataObject(distributeData);
					ITOMEEDataTransfer.getInstance().sendData(probeName,dataObj,getModuleID());
					LOGGER.log(Level.SEVERE,"!!!! Data Is Being Sent From CENTRAL TO PROBE !!!!");
				}
			}
			else{
				// Probe side: the map under AdditionalParameters must be present, since
				// containsKey is called on it directly; a null ends up in the method-wide handler.
				LOGGER.log(Level.SEVERE,"!!!! Resource Details Received From Central Server !!!! ");
				List<Long> toDeleteResourceIds = new ArrayList<>();
				Map resourceDetailsFromCentral = (Map) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
				// Fourth step, after central has applied the resource changes.
				if(resourceDetailsFromCentral.containsKey("CONFIG_FILE_UPDATE")){
					String configFileUpdate = (String) resourceDetailsFromCentral.get("CONFIG_FILE_UPDATE");
					if(configFileUpdate.equals("true")){
						com.adventnet.persistence.DataObject primaryConfigObject = new WritableDataObject();
						com.adventnet.persistence.DataObject secConfigObject = new WritableDataObject();
						com.adventnet.persistence.DataObject tempObj;
						// Keeps only the local NCMVersion ids that central did not report; for
						// local [1, 2, 3] and central [2, 9] the list left is [1, 3].
						List<Long> versionList = (List)resourceDetailsFromCentral.get("NCMVersion");
						List<Object> toAddVersionId = RESTApiQueryUtil.getInstance().getResourceIds("NCMVersion","VERSION_ID");
						if(versionList != null){
							for(long versionId : versionList){
								if(toAddVersionId.contains(versionId)){
									toAddVersionId.remove(versionId);
								}
							}
						}
						// Any version that central is missing counts as a mismatch, so
						// syncDisable is cleared.
						if(syncDisable && !toAddVersionId.isEmpty()){
							syncDisable = false;
						}
						// These versions go up in their own batched messages, ahead of the file
						// rows gathered below.
						transferNCMVersionDetails(toAddVersionId);
						// primaryConfigObject is still empty at this point, so non-empty
						// NCMConfigFile rows simply replace it.
						tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMConfigFile","FILE_ID", (List<Long>) resourceDetailsFromCentral.get("NCMConfigFile"));
						if(tempObj != null && !tempObj.isEmpty()){
							if(primaryConfigObject.isEmpty()){
								primaryConfigObject = tempObj;
							}
							else{
								primaryConfigObject.merge(tempObj);
							}
						}
						// The version tables, NCMConfigFileMaxVersion and NCMResourceConfigFile
						// are all merged into one secondary object, which central adds after the
						// primary one.
						for(String tableName : versionTableList){
							tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds(tableName,"VERSION_ID",(List) resourceDetailsFromCentral.get(tableName));
							if(tempObj != null && !tempObj.isEmpty()){
								if(secConfigObject.isEmpty()){
									secConfigObject = tempObj;
								}
								else{
									secConfigObject.merge(tempObj);
								}
							}
						}
						tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMConfigFileMaxVersion","FILE_ID",(List) resourceDetailsFromCentral.get("NCMConfigFileMaxVersion"));
						if(tempObj != null && !tempObj.isEmpty()){
							if(secConfigObject.isEmpty()){
								secConfigObject = tempObj;
							}
							else{
								secConfigObject.merge(tempObj);
							}
						}
						tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMResourceConfigFile","FILE_ID",(List) resourceDetailsFromCentral.get("NCMResourceConfigFile"));
						if(tempObj != null && !tempObj.isEmpty()){
							if(secConfigObject.isEmpty()){
								secConfigObject = tempObj;
							}
							else{
								secConfigObject.merge(tempObj);
							}
						}
						final HashMap<String, Object> sendToCentralMap = new HashMap<String, Object>();
						sendToCentralMap.put(OPERATION_TYPE_STRING, OPERATION_SYNC_DEVICES);
						// A non-empty config object counts as a mismatch and is attached; empty
						// ones are left out of the message.
						if(primaryConfigObject != null){
							if(syncDisable && !primaryConfigObject.isEmpty()){
								syncDisable=false;
							}
							if(!primaryConfigObject.isEmpty()){
								sendToCentralMap.put(PRIMARY_CONFIG_OBJECT, primaryConfigObject);
							}
						}
						if(secConfigObject != null) {
							if(syncDisable && !secConfigObject.isEmpty()){
								syncDisable=false;
							}
							if(!secConfigObject.isEmpty()){
								sendToCentralMap.put(SECONDARY_CONFIG_OBJECT, secConfigObject);
							}
						}
						// With no mismatch in either step, the sync-schedule-disabled counter is
						// set to the current issue count; otherwise the issue count is
						// incremented.
						if (syncDisable) {
							UserStatisticsTracker.getInstance().updateNCMClientStatistics("ncmee_sync_sch_dis_iss_nos", UserStatisticsTracker.getInstance().getNCMClientStatistics("ncmee_sync_issue_nos"));
							LOGGER.log(Level.SEVERE,"### Device Sync schedule disabled after there is no mismatch");
						}
						else {
							UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("ncmee_sync_issue_nos");
						}
						// Stored as true when a mismatch was found, so a clean round publishes
						// false.
						SystemProperties.getInstance().put(DEVICE_SYNC_SCHEDULE_STATUS_STRING, String.valueOf(!syncDisable));
						// This flag makes central handle the message as configuration rows.
						sendToCentralMap.put(CONFIGURATION_PARAMS_STRING, true);
						final DataObject dObj = DataObjectUtil.getDataObject(sendToCentralMap);
						dObj.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
						LOGGER.log(Level.FINER, "!!!! Going to send Config Data to be added in Central :: " + dObj);
						LOGGER.log(Level.SEVERE, "!!!! Sync Schedule Disabled :: " + syncDisable);
						ITOMEEDataTransfer.getInstance().sendData(dObj, getModuleID(), 2);
					}
				}
				else {
					// Second step: the probe starts the round assuming there is no mismatch.
					syncDisable = true;
					List<Long> resourceIdsFromProbe =  RESTApiQueryUtil.getInstance().getResourceIds("NCMResource", "RESOURCEID");
					// toAddResourceIds is the same list object as resourceIdsFromProbe, not a
					// copy. For probe [10, 11, 12] and central [11, 13], 13 goes to the delete
					// list and [10, 12] remain as ids central lacks.
					List<Long> toAddResourceIds = resourceIdsFromProbe;
					List<Long> resourceIdsFromCentral =(List<Long>) resourceDetailsFromCentral.get("NCMResource");
					if (resourceIdsFromCentral != null) {
						for (long resourceId : resourceIdsFromCentral) {
							if (!resourceIdsFromProbe.contains(resourceId)) {
								toDeleteResourceIds.add(resourceId);
							} else {
								toAddResourceIds.remove(resourceId);
							}
						}
					}
					LOGGER.log(Level.SEVERE, "!!!! Resource Id's To be deleted in Central is :: " + toDeleteResourceIds);
					if(syncDisable && !toDeleteResourceIds.isEmpty()){
						syncDisable = false;
					}
					HashMap map = new HashMap();
					// Copied into a Long[] because handleDeleteDevice on central casts DEVICE_IDS
					// to that type.
					Long[] resourceIdArr = new Long[toDeleteResourceIds.size()];
					for (int i = 0; i < toDeleteResourceIds.size(); i++) {
						resourceIdArr[i] = toDeleteResourceIds.get(i);
					}
					map.put("DEVICE_IDS", resourceIdArr);
					map.put("IpAddr", "");
					map.put("LoginName", "admin");
					map.put("userId", -1);

					Map additionalParams = new HashMap();
					additionalParams.put("USERID", -1);
					HashMap<String, Object> sendToCentralMap = new HashMap<String, Object>();
					sendToCentralMap.put(OPERATION_TYPE_STRING, OPERATION_SYNC_DEVICES);
					sendToCentralMap.put(RESOURCE_OBJECT_STRING, map);
					sendToCentralMap.put(ADDITIONAL_PARAMETERS_STRING, additionalParams);
					LOGGER.log(Level.FINER, "!!!!! Delete Data To be Sent to Central :::: " + sendToCentralMap);
					resourceIdsFromCentral = new ArrayList<Long>();
					com.adventnet.persistence.DataObject dObject = new WritableDataObject();
					com.adventnet.persistence.DataObject primaryResourceObject = new WritableDataObject();
					com.adventnet.persistence.DataObject secResourceObject = new WritableDataObject();
					com.adventnet.persistence.DataObject terResourceObject = new WritableDataObject();
					com.adventnet.persistence.DataObject tetraResourceObject = new WritableDataObject();
					com.adventnet.persistence.DataObject eolResourceObj = new WritableDataObject();
					com.adventnet.persistence.DataObject firmwareObj = new WritableDataObject();
					// Rows are fetched using the id lists central sent; only non-empty results are
					// kept, and each non-empty object attached below clears syncDisable.
					com.adventnet.persistence.DataObject tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMResource", "RESOURCEID", (List<Long>) resourceDetailsFromCentral.get("NCMResource"));
					if (tempObj != null && !tempObj.isEmpty()) {
						terResourceObject = tempObj;
					}
					// This result may be null; the null check further down covers it.
					tetraResourceObject = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMResourcesinfo", "RESOURCEID", (List<Long>) resourceDetailsFromCentral.get("NCMResourcesinfo"));
					if(primaryResourceObject != null) {
						if(syncDisable && !primaryResourceObject.isEmpty()) {
							syncDisable = false;
						}
						if(!primaryResourceObject.isEmpty()) {
							sendToCentralMap.put(PRIMARY_RESOURCE_OBJECT, primaryResourceObject);
						}
					}
					if(secResourceObject != null) {
						if(syncDisable && !secResourceObject.isEmpty()) {
							syncDisable = false;
						}
						if(!secResourceObject.isEmpty()) {
							sendToCentralMap.put(SECONDARY_RESOURCE_OBJECT,secResourceObject);
						}
					}
					if(terResourceObject != null) {
						if(syncDisable && !terResourceObject.isEmpty()) {
							syncDisable = false;
						}
						if(!terResourceObject.isEmpty()) {
							sendToCentralMap.put(TERITIARY_RESOURCE_OBJECT, terResourceObject);
						}
					}
					if(tetraResourceObject != null) {
						if(syncDisable && !tetraResourceObject.isEmpty()) {
							syncDisable = false;
						}
						if(!tetraResourceObject.isEmpty()) {
							sendToCentralMap.put(TETRA_RESOURCE_OBJECT, tetraResourceObject);
						}
					}
					LOGGER.log(Level.FINER,"!!! Primary DataObject  :: "+ primaryResourceObject);
					LOGGER.log(Level.FINER,"!!! Secondary DataObject :: "+ secResourceObject);
					LOGGER.log(Level.FINER,"!!! Teritiary DataObject :: "+ terResourceObject);
					LOGGER.log(Level.FINER,"!!! Tetra DataObject :: "+ tetraResourceObject);
					for(String tableName : eolList) {
						tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds(tableName , "RESOURCEID", (List<Long>) resourceDetailsFromCentral.get(tableName));
						if(tempObj != null && !tempObj.isEmpty()){
							if (eolResourceObj.isEmpty()) {
								eolResourceObj = tempObj;
							} else {
								eolResourceObj.merge(tempObj);
							}
						}
					}
					if(eolResourceObj != null) {
						if(syncDisable && !eolResourceObj.isEmpty()) {
							syncDisable = false;
						}
						if(!eolResourceObj.isEmpty()) {
							sendToCentralMap.put(EOLEOS_RESOURCE_OBJECT, eolResourceObj);
						}
					}
					// Rows of the state, credential and tag tables go into the one general object,
					// together with the personality and ManagedObject rows added below.
					for(String tableName : resourceIdTableList){
						tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds(tableName , "RESOURCEID",(List<Long>) resourceDetailsFromCentral.get(tableName) );
						if(tempObj != null && !tempObj.isEmpty()){
							if (dObject.isEmpty()) {
								dObject = tempObj;
							} else {
								dObject.merge(tempObj);
							}
						}
					}
					for(String tableName : firmwareTables) {
						tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds(tableName, "RESOURCEID", (List<Long>) resourceDetailsFromCentral.get(tableName));
						if(tempObj != null && !tempObj.isEmpty()){
							if (firmwareObj.isEmpty()) {
								firmwareObj = tempObj;
							} else {
								firmwareObj.merge(tempObj);
							}
						}
					}
					if(firmwareObj != null) {
						if(syncDisable && !firmwareObj.isEmpty()) {
							syncDisable = false;
						}
						if(!firmwareObj.isEmpty()) {
							sendToCentralMap.put(FIRMWARE_RES_OBJECT, firmwareObj);
						}
					}
					LOGGER.log(Level.FINER,"!!! Firmware DataObject :: "+ firmwareObj);
					// Personality rows are built from the ids only the probe has and from
					// central's NCMResource list.
					tempObj = RESTApiQueryUtil.getInstance().getPersonalityObjectForResourceIds(toAddResourceIds, (List<Long>) resourceDetailsFromCentral.get("NCMResource"));
					if(tempObj != null && !tempObj.isEmpty()){
						if (dObject.isEmpty()) {
							dObject = tempObj;
						} else {
							dObject.merge(tempObj);
						}
					}
					// Central sent ManagedObject names, so they are matched on NAME.
					tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("ManagedObject", "NAME", (List<Long>) resourceDetailsFromCentral.get("ManagedObject"));
					if(tempObj != null && !tempObj.isEmpty()){
						if (dObject.isEmpty()) {
							dObject = tempObj;
						} else {
							dObject.merge(tempObj);
						}
					}
					if(dObject != null) {
						if(syncDisable && !dObject.isEmpty()) {
							syncDisable = false;
						}
						if(!dObject.isEmpty()) {
							sendToCentralMap.put(DATA_OBJECT_STRING, dObject);
						}
					}
					LOGGER.log(Level.FINER, "!!! Other DataObjects :: " + dObject);
					// The message carries ResourceObject, so central handles it as the third step.
					final DataObject dObj = DataObjectUtil.getDataObject(sendToCentralMap);
					dObj.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
					LOGGER.log(Level.FINER, "!!!! Going to send Data to deleted Or Added in Central :: " + dObj);
					ITOMEEDataTransfer.getInstance().sendData(dObj, getModuleID(), 1);
				}
			}
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE,"### Exception in Handling sync devices",e);
		}
	}

	/**
	 * Removes on central the devices listed under DEVICE_IDS and drops them from the
	 * device-to-probe map. The map and the parameters are read before the try, so a missing
	 * AdditionalParameters map throws to the caller, which logs it and skips the adds that follow.
	 */
	private void handleDeleteDevice(final HashMap<String,Object> notifyMap) {
		final HashMap map = (HashMap) notifyMap.get(RESOURCE_OBJECT_STRING);
		LOGGER.log(Level.FINER,"!!! Resource Map to be deleted from Central: "+ map);
		final HashMap<String, Object> additionalParams = (HashMap<String, Object>) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
		final StringBuilder builder = (StringBuilder) additionalParams.get("BUILDER");
		final long userId = 1L;
		try{
			// result starts at one of the two codes accepted below. So when no BUILDER text is
			// present, as in the probe's message, or when deleteDevice throws, the removal still
			// runs.
			int result = 3001;
			if ((builder != null) && (builder.length() > 0) && (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)){
				try {
					result = RESTApiQueryUtil.getInstance().deleteDevice(userId,builder.toString());
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
			if ((3001 == result) || (5051 == result)) {
				RESTApiQueryUtil.getInstance().removeDevice(map);
				NCMEEUtil.getInstance().removeDevicesFromProbeMap((Long[]) map.get("DEVICE_IDS"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"@@@ Exception in Deleting device from Central in Sync Schedule",e);
		}
	}

	/**
	 * For example, 25 ids go out as batches of 6, 6, 6 and 7. subList returns views, so the
	 * caller's list must not change structurally while this runs.
	 */
	private void transferNCMVersionDetails(List<Object> versionList) throws Exception {
		// send the versions in halves until each batch holds at most 10 ids
		if(versionList.size() > 10){
			transferNCMVersionDetails(versionList.subList(0,versionList.size() / 2));
			transferNCMVersionDetails(versionList.subList(versionList.size() / 2,versionList.size()));
		}
		else{
			// An empty result sends nothing; otherwise central's configuration branch adds the
			// batch as a primary config object.
			final com.adventnet.persistence.DataObject tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMVersion","VERSION_ID",versionList,true);
			if(tempObj != null && !tempObj.isEmpty()){
				final HashMap<String,Object> sendToCentralMap = new HashMap<String,Object>();
				sendToCentralMap.put(OPERATION_TYPE_STRING,OPERATION_SYNC_DEVICES);
				sendToCentralMap.put(PRIMARY_CONFIG_OBJECT,tempObj);
				sendToCentralMap.put(CONFIGURATION_PARAMS_STRING, true);
				final DataObject dObj = DataObjectUtil.getDataObject(sendToCentralMap);
				dObj.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
				LOGGER.log(Level.FINER,"!!!! Going to send NCMVERSION TABLE Data to be added in Central :: "+ dObj);
				ITOMEEDataTransfer.getInstance().sendData(dObj,getModuleID(),2);
			}
		}
	}

	@Override
	public int getModuleID() {
		// The same id is used for registration, forwarding and every send of the exchange.
		return DataTransferID.NCM_DEVICE_SYNC;
	}

	@Override
	public void shutDown() {
		// Clearing instance lets the next getInstance call build and register a new listener.
		SPPNOCHandler.getInstance().deRegister(getModuleID());
		instance = null;
	}

	/**
	 * Replaces the custom-column rows of each resource in the probe's data: existing rows for
	 * those RESOURCEIDs are deleted, then the incoming rows are added. If the delete fails the add
	 * is skipped; if the add fails the old rows are already gone.
	 */
	private void handleResourceCustColSync(final HashMap<String, Object> notifyMap) {
		try {
			com.adventnet.persistence.DataObject dObjToBeAdded = (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
			List<Long> resourceIds = new ArrayList<>();
			Iterator<Row> iter = dObjToBeAdded.getRows("NCMResourceCustomColumn");
			while (iter.hasNext()) {
				Row resCustColRow = iter.next();
				resourceIds.add((Long) resCustColRow.get("RESOURCEID"));
			}
			Criteria cri = new Criteria(new Column("NCMResourceCustomColumn", "RESOURCEID"), resourceIds.toArray(), QueryConstants.IN);
			DataAccess.delete(cri);
			LOGGER.log(Level.SEVERE, "Existing NCMResourceCustomColumn entries are deleted successfully");

			DataAccess.add(dObjToBeAdded);
			LOGGER.log(Level.SEVERE, "NCMResourceCustomColumn entries are added successfully from PROBE");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while deleting and adding NCMResourceCustomColumn from PROBE: " + e.getMessage(), e);
		}
	}
	/**
	 * Copies location, description and contact from each probe NCMResource row onto the matching
	 * row of central's system details, then writes all changes in a single update. Probe rows
	 * without a central match are skipped.
	 */
	private void handleSystemDetailsSync(final HashMap<String, Object> notifyMap) {
		try {
			com.adventnet.persistence.DataObject dObjFromProbe = (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
			com.adventnet.persistence.DataObject dObjFromCentral = DeviceMgmtUtils.getInstance().getSystemDetailsValues();
			Criteria resCri = null;
			Long resId = 0L;
			Iterator<Row> iter = dObjFromProbe.getRows("NCMResource");
			while(iter.hasNext()) {
				Row resRowFromProbe = iter.next();
				resId = (Long) resRowFromProbe.get("RESOURCEID");
				resCri = new Criteria(new Column("NCMResource", "RESOURCEID"), resId, QueryConstants.EQUAL);
				Row resRowFromCentral = dObjFromCentral.getRow("NCMResource", resCri);
				if(resRowFromCentral != null){
					resRowFromCentral.set("SYSTEMLOCATION", resRowFromProbe.getString("SYSTEMLOCATION"));
					resRowFromCentral.set("SYSTEMDESCRIPTION", resRowFromProbe.getString("SYSTEMDESCRIPTION"));
					resRowFromCentral.set("SYSTEMCONTACT", resRowFromProbe.getString("SYSTEMCONTACT"));
					dObjFromCentral.updateRow(resRowFromCentral);
					LOGGER.log(Level.SEVERE, "SystemDetails updated successfully for resourceid: " + resRowFromCentral.get("RESOURCEID"));
				}
			}
			DataAccess.update(dObjFromCentral);
			LOGGER.log(Level.SEVERE, "All SystemDetails entries are updated successfully from PROBE");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while updating SystemDetails from PROBE: " + e.getMessage(), e);
		}
	}
	/**
	 * Replaces one table with the probe's rows, but only the first table named in the incoming
	 * object and only when it is one of the three listed; any other tables it holds are ignored.
	 */
	private void syncPostMigrationTables(final HashMap<String, Object> notifyMap) {
		LOGGER.log(Level.SEVERE, "### Going to sync post migration tables to central ###");
		try {
			String[] postMigrationTables = {"DeviceRESTCLIContent", "NCMCLILoginParams", "NCMSyslogStateCheckerRegEx"};
			List<String> postProcessingTableList = new ArrayList<>();
			postProcessingTableList = Arrays.asList(postMigrationTables);

			com.adventnet.persistence.DataObject dObjFromProbe = (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
			if(dObjFromProbe != null && !dObjFromProbe.isEmpty()) {
				String tableName = dObjFromProbe.getTableNames().get(0);
				if(postProcessingTableList.contains(tableName)) {
					Criteria resCri = null;
					// The delete gets a null criteria, so it is not narrowed to particular rows
					// before the probe's rows are added.
					DataAccess.delete(tableName,resCri);
					com.adventnet.persistence.DataObject newDO = DataAccess.constructDataObject();
					Iterator itr = dObjFromProbe.getRows(tableName);
					while(itr.hasNext()) {
						Row eachRow = (Row) itr.next();
						// Each probe row is copied into a freshly constructed DataObject, which is
						// then added as a whole.
						newDO.addRow(eachRow);
					}
					DataAccess.add(newDO);
				}
			}
			LOGGER.log(Level.SEVERE, "### Successfully processed NCM special handling tables post migration ###");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while syncing post migration tables from PROBE: ", e);
		}
	}
}
