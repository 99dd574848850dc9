/*
 * Receives NCM device notifications that probes send over the NOC transport, and applies them to
 * the central database and in-memory state. One lazily created instance subscribes itself to the
 * NCM_DEVICE_DETAILS transfer id. setRequest adds the sender's region id to the payload map under
 * "regionId" and dispatches on the integer "OperationType" to one handler per operation. Most
 * handlers add or update persistence DataObjects carried under "ResourceObject" and then refresh
 * an NCM grid by push notification. The device add, delete and licence handlers also adjust RMM
 * endpoint and MSP licence counts for the customer mapped from the region id. Most handler
 * failures are printed and swallowed, so the sender still gets an acknowledgement.
 */
package com.me.opmanager.itomee.ncm.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.msp.MSPAllocatedLicenseQueryUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.RMMEndpointsUtil;
import com.adventnet.ncm.api.NCMPushNotificationUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.ncmee.NCMEEDataCollector;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.ncm.util.EOLUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

public class NCMEEDeviceDetailsListener implements ModuleListener {
    /**
     * Keys of the payload map and of the maps nested in it. The EOL_, NOT_EOL_, DEV_EDIT_ and
     * FILE_CONTENT keys index the map under ResourceObject or AdditionalParameters, depending on
     * the handler.
     */
    public static final String OPERATION_TYPE_STRING = "OperationType";
    public static final String RESOURCE_OBJECT_STRING = "ResourceObject";
    public static final String ADDITIONAL_PARAMETERS_STRING = "AdditionalParameters";
    public static final String EOL_ADD_OBJECT_STRING = "EOL_ADD_OBJECT";
    public static final String EOL_UPDATE_OBJECT_STRING = "EOL_UPDATE_OBJECT";
    public static final String EOL_DELETE_OBJECT_STRING = "EOL_DELETE_OBJECT";
    public static final String NOT_EOL_ADD_OBJECT_STRING = "NOT_EOL_ADD_OBJECT";
    public static final String NOT_EOL_UPDATE_OBJECT_STRING = "NOT_EOL_UPDATE_OBJECT";
    public static final String NOT_EOL_DELETE_OBJECT_STRING = "NOT_EOL_DELETE_OBJECT";
    public static final String DEV_EDIT_ADD_OBJECT_STRING = "DEV_EDIT_ADD_OBJECT";
    public static final String DEV_EDIT_UPDATE_OBJECT_STRING = "DEV_EDIT_UPDATE_OBJECT";
    public static final String FILE_CONTENT_STRING = "FILE_CONTENT";
    public static final String IS_ADD_OPERATION = "IS_ADD";
    public static final String SYNC_ID = "SYNC_ID";
    public static final String RESOURCE_COUNT = "COUNT";
    public static final String MANAGED_STATUS = "STATUS";
    public static final String DEV_EDIT_CUSTOM_FIELD_STRING = "DEV_EDIT_CUSTOM_FIELD_STRING";
    
    /**
     * Values of OperationType that setRequest matches. Values 4 and 5 have no case here, so like
     * any unlisted value they reach default and are only acknowledged.
     */
    public static final int OPERATION_ADD_DEVICE = 1;
    public static final int OPERATION_DELETE_DEVICE = 2;
    public static final int OPERATION_ADD_OR_UPDATE_CRED = 3;
    public static final int OPERATION_EOL_STATUS_UPDATE = 6;
    public static final int OPERATION_ADD_COMPLIANCE_DETAILS = 7;
    public static final int OPERATION_DELETE_COMPLIANCE_DETAILS = 8;
    public static final int OPERATION_LAST_OPERATION_DETAILS = 9;
    public static final int OPERATION_UPDATE_QUERY = 10;
    public static final int OPERATION_UPDATE_SYSOID = 11;
    public static final int OPERATION_EDIT_DEVICE_DETAILS = 12;
    public static final int OPERATION_ADD_NEW_VERSION = 13;
    public static final int OPERATION_SYNC_CALL = 14;
    public static final int OPERATION_ADD_OR_UPDATE_REST_CRED = 15;
    public static final int OPERATION_ADD_OPM_TO_NCM_MAPPING = 16;
    public static final int OPERATION_RMM_LICENSE_COUNT_UPDATE = 17;
    public static final int OPERATION_ADD_OR_UPDATE_CUSTOM_FIELD = 18;
    
    /**
     * Lazily created singleton. shutDown sets it back to null so that a later getInstance builds
     * and registers a fresh listener.
     */
    private static NCMEEDeviceDetailsListener instance = null;

    /**
     * Creating the instance is what subscribes it. A failed registration is only printed, which
     * leaves an instance that receives no notifications.
     */
    private NCMEEDeviceDetailsListener() {
        registerForResponse();
    }

    /**
     * Synchronized so that concurrent first calls create, and register, only one listener.
     */
    public static synchronized NCMEEDeviceDetailsListener getInstance() {
        if (instance == null) {
            instance = new NCMEEDeviceDetailsListener();
        }
        return instance;
    }

    private void registerForResponse() {
        try {
            SPPNOCHandler.getInstance().registerForNotification(DataTransferID.NCM_DEVICE_DETAILS, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Properties setRequest(DataObject dataObject) {
        // The payload map is changed in place. The region id (the probe name) is added so that
        // handlers can find the probe and, through getSiteId, the customer.
        HashMap<String, Object> notifyMap = (HashMap) dataObject.getObjectData();
        String regionId = dataObject.getRegionID();
        if (regionId != null) {
            notifyMap.put("regionId", regionId);
        }
        // Unboxing cast: a missing OperationType throws a NullPointerException out of setRequest
        // before any acknowledgement is built.
        int operationType = (int) notifyMap.get(OPERATION_TYPE_STRING);
        switch (operationType) {
        case OPERATION_ADD_DEVICE:
            handleAddDevice(notifyMap);
            break;
        case OPERATION_DELETE_DEVICE:
            handleDeleteDevice(notifyMap);
            break;
        case OPERATION_ADD_OR_UPDATE_CRED:
            handleCredentials(notifyMap);
            break;
        case OPERATION_EOL_STATUS_UPDATE:
            handleEOLStatusUpdate(notifyMap);
            break;
        case OPERATION_ADD_COMPLIANCE_DETAILS:
        case OPERATION_DELETE_COMPLIANCE_DETAILS:
            handleComplianceStatusUpdate(notifyMap, operationType);
            break;
        case OPERATION_LAST_OPERATION_DETAILS:
            handleLastOpertionUpdate(notifyMap);
            break;
        // Runs a ready-made UpdateQuery from the probe exactly as received, with no grid refresh
        // afterwards.
        case OPERATION_UPDATE_QUERY: {
            try {
                UpdateQuery query = (UpdateQuery) notifyMap.get(RESOURCE_OBJECT_STRING);
                DataAccess.update(query);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        break;
        case OPERATION_UPDATE_SYSOID: {
            handleSysOIDUpdate(notifyMap);
        }
        break;
        case OPERATION_EDIT_DEVICE_DETAILS: {
            handleEditDeviceDetails(notifyMap);
        }
        break;
        case OPERATION_ADD_NEW_VERSION: {
            handleNewVersion(notifyMap);
        }
        break;
        case OPERATION_SYNC_CALL: {
            handleSyncCall(notifyMap);
        }
        break;
        case OPERATION_ADD_OR_UPDATE_REST_CRED: {
            handleRestCredentials(notifyMap);
        }
        break;
        case OPERATION_ADD_OPM_TO_NCM_MAPPING: {
        	handleOPMToNCMMapping(notifyMap);
        }
        break;
        case OPERATION_RMM_LICENSE_COUNT_UPDATE: {
        	handleRMMLicenseCount(notifyMap);
        }
        break;
        case OPERATION_ADD_OR_UPDATE_CUSTOM_FIELD:{
        	handleCustomFieldsUpdate(notifyMap);
        }
        break;
        default:
            break;
        }
        // Reached only if no exception escaped the handler. handleRMMLicenseCount and the id
        // conversion in handleCredentials can throw past it.
        return EEFrameworkUtil.sendACKResponse();
    }
    
    /**
     * COUNT endpoints change to managed when STATUS is true (state 1, MSP delta +1) and to
     * unmanaged when it is false (state 0, delta -1). The MSP delta is always ±1 whatever the
     * count: for example, count 5 with status false gives updateManagedEndpointsCount(5, 0, ...)
     * but an MSP delta of -1. Nothing is caught here.
     */
    private void handleRMMLicenseCount(HashMap<String, Object> notifyMap) {
    	int count = (int) notifyMap.get(RESOURCE_COUNT);
    	boolean status = (boolean) notifyMap.get(MANAGED_STATUS);
    	RMMEndpointsUtil.getInstance().updateManagedEndpointsCount(count, status ? 1 : 0, getSiteId(notifyMap), null, true);
    	// Runs only on an MSP central server that is not also an RMM central server; the add and
    	// delete handlers use the same guard.
    	if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral) {
            MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount("Manage Update", getSiteId(notifyMap), "NCM", null, (status ? 1 : -1));
    	}
    }

    /**
     * Writes the probe's DataObject as an add or an update, as IS_ADD says, then reports SYNC_ID
     * back to the probe. probeName is read before syncID, so if reading the parameters fails, the
     * report carries the defaults (-1 and possibly a null probe).
     */
    private void handleSyncCall(HashMap<String, Object> notifyMap) {
        long syncID = -1;
        String probeName = null;
        try {
            com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get(RESOURCE_OBJECT_STRING);
            HashMap<String, Object> additionalMap = (HashMap<String, Object>) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
            boolean isAdd = (boolean) additionalMap.get(IS_ADD_OPERATION);
            probeName = (String) notifyMap.get("regionId");
            syncID = (long) additionalMap.get(SYNC_ID);
            if (isAdd) {
                DataAccess.add(dObj);
            } else {
                DataAccess.update(dObj);
            }
            NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMResource", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A separate try so that the sync id is still sent after a failed database write.
        try {
            NCMEEDataCollector.getInstance().sendSyncIDBackToProbe(probeName, syncID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a configuration version. The file bytes travel separately under FILE_CONTENT and are
     * attached as a stream to the NCMVersion FILE_CONTENTS column before the insert. Only
     * DataAccessException is caught: a missing byte array makes ByteArrayInputStream throw a
     * NullPointerException, which escapes setRequest.
     */
    private void handleNewVersion(HashMap<String, Object> notifyMap) {
        try {
            com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get(RESOURCE_OBJECT_STRING);
            HashMap<String, Object> map = (HashMap<String, Object>) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
            byte[] fileContents = (byte[]) map.get(FILE_CONTENT_STRING);
            InputStream contentsStream = new ByteArrayInputStream(fileContents);
            dObj.set("NCMVersion", "FILE_CONTENTS", contentsStream);
            DataAccess.add(dObj);

            // The max-version row is moved to MAX_VERSION_ID only after the version row was added,
            // because a failed add leaves the try first. With no FILE_ID the pointer stays as it
            // was.
            Long fileID = (Long) map.get("FILE_ID");
            if (fileID != null) {
                UpdateQuery query = new UpdateQueryImpl("NCMConfigFileMaxVersion");
                query.setCriteria(new Criteria(new Column("NCMConfigFileMaxVersion", "FILE_ID"), fileID, QueryConstants.EQUAL));
                query.setUpdateColumn("MAX_VERSION_ID", map.get("MAX_VERSION_ID"));
                DataAccess.update(query);
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the update object, then the add object, and skips either one if it is absent. Both
     * share one try, so a failed update also skips the add.
     */
    private void handleEditDeviceDetails(HashMap<String, Object> notifyMap) {
        try {
            HashMap map = (HashMap) notifyMap.get(RESOURCE_OBJECT_STRING);
            com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) map.get(DEV_EDIT_UPDATE_OBJECT_STRING);
            if (dObj != null) {
                DataAccess.update(dObj);
            }

            dObj = (com.adventnet.persistence.DataObject) map.get(DEV_EDIT_ADD_OBJECT_STRING);
            if (dObj != null) {
                DataAccess.add(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An action of "add" (any case) inserts the custom-field object, and any other value updates
     * it. A missing "action" throws inside the try, so nothing is written.
     */
    private void handleCustomFieldsUpdate(HashMap<String, Object> notifyMap) {
        try {
            HashMap map = (HashMap) notifyMap.get(RESOURCE_OBJECT_STRING);
            com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) map.get(DEV_EDIT_CUSTOM_FIELD_STRING);
            String action = map.get("action").toString();
            if (action != null && dObj != null) {
                if ("add".equalsIgnoreCase(action)) {
                    DataAccess.add(dObj);
                } else {
                    DataAccess.update(dObj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sysOID change arrives as rows to insert, never as an update.
     */
    private void handleSysOIDUpdate(HashMap<String, Object> notifyMap) {
        try {
            com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get(RESOURCE_OBJECT_STRING);
            DataAccess.add(dObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Here AdditionalParameters is a bare Boolean that chooses add over update, not a map as in
     * handleSyncCall.
     */
    private void handleLastOpertionUpdate(HashMap<String, Object> notifyMap) {
        try {
            com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get(RESOURCE_OBJECT_STRING);
            boolean isAdd = (boolean) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
            if (isAdd) {
                DataAccess.add(dObj);
            } else {
                DataAccess.update(dObj);
            }
            NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMResource", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The payload is a single Row. For an add, DataAccess.get looks up the stored row that matches
     * it: if one exists, every column of the incoming row is copied onto it and updated, otherwise
     * the row is inserted. A delete removes the row. The grid refresh runs after either path.
     */
    private void handleComplianceStatusUpdate(HashMap<String, Object> notifyMap, int operationType) {
        try {
            Row compRow = (Row) notifyMap.get(RESOURCE_OBJECT_STRING);
            if (operationType == OPERATION_ADD_COMPLIANCE_DETAILS) {
                // Update the existing compliance row if present, otherwise insert it
                com.adventnet.persistence.DataObject dObj = DataAccess.get("NCMResourceCompStatus", compRow);
                if (dObj.containsTable("NCMResourceCompStatus")) {
                    Row tempRow = dObj.getFirstRow("NCMResourceCompStatus");
                    for (Object column : compRow.getColumns()) {
                        String columnName = (String) column;
                        tempRow.set(columnName, compRow.get(columnName));
                    }
                    dObj.updateRow(tempRow);
                    DataAccess.update(dObj);
                } else {
                    dObj.addRow(compRow);
                    DataAccess.add(dObj);
                }
            } else if (operationType == OPERATION_DELETE_COMPLIANCE_DETAILS) {
                DataAccess.delete(compRow);
            }
            NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMManagedStateHolder", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Six steps, each in its own try, so one failed write does not stop the rest. The order is
     * both DELETE-key objects first, then the EOL add and update, then the NOT_EOL add and update.
     */
    private void handleEOLStatusUpdate(HashMap<String, Object> notifyMap) {
        HashMap<String, Object> map = (HashMap) notifyMap.get(RESOURCE_OBJECT_STRING);
        com.adventnet.persistence.DataObject dObj = null;

        try {
            dObj = (com.adventnet.persistence.DataObject) map.get(EOL_DELETE_OBJECT_STRING);
            if (dObj != null) {
                DataAccess.update(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            dObj = (com.adventnet.persistence.DataObject) map.get(NOT_EOL_DELETE_OBJECT_STRING);
            if (dObj != null) {
                DataAccess.update(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            dObj = (com.adventnet.persistence.DataObject) map.get(EOL_ADD_OBJECT_STRING);
            if (dObj != null) {
                DataAccess.add(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            dObj = (com.adventnet.persistence.DataObject) map.get(EOL_UPDATE_OBJECT_STRING);
            if (dObj != null) {
                DataAccess.update(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            dObj = (com.adventnet.persistence.DataObject) map.get(NOT_EOL_ADD_OBJECT_STRING);
            if (dObj != null) {
                DataAccess.add(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            dObj = (com.adventnet.persistence.DataObject) map.get(NOT_EOL_UPDATE_OBJECT_STRING);
            if (dObj != null) {
                DataAccess.update(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even if every one of the six writes failed or was absent.
        NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMManagedStateHolder", false);
    }

    /**
     * Resource ids arrive as strings and are converted to Long before their credentials are marked
     * valid. The conversion sits outside the try, so it can throw out of setRequest.
     */
    private void handleCredentials(HashMap<String, Object> notifyMap) {
        String[] resourceIds = (String[]) notifyMap.get(RESOURCE_OBJECT_STRING);
        Long[] res = RESTApiQueryUtil.getInstance().getLongArray(resourceIds);
        try {
            DeviceMgmtUtils.getInstance().updateCredentialValidity(res, true);
            NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMManagedStateHolder", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the Boolean flag is true, one IN criteria deletes every DeviceRESTCredStatus row for the
     * ids. If it is false, one row with STATUS true is inserted per id: ids {7, 9} give two rows
     * in one add. Only DataAccessException is caught.
     */
    private void handleRestCredentials(HashMap<String, Object> notifyMap) {
        Long[] resourceIds = (Long[]) notifyMap.get(RESOURCE_OBJECT_STRING);
        boolean isDelete = (boolean) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
        try {
            if (isDelete) {
                DataAccess.delete(new Criteria(new Column("DeviceRESTCredStatus", "RESOURCEID"), resourceIds, QueryConstants.IN));
            } else {
                com.adventnet.persistence.DataObject dObj = new WritableDataObject();
                // Unboxing each Long: a null element throws a NullPointerException that the
                // DataAccessException catch does not handle.
                for (long resource : resourceIds) {
                    Row row = new Row("DeviceRESTCredStatus");
                    row.set("RESOURCEID", resource);
                    row.set("STATUS", true);
                    dObj.addRow(row);
                }
                DataAccess.add(dObj);
            }
            NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMManagedStateHolder", false);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the customer's managed devices before removing them, while they are still stored. If
     * counting fails, -1 makes both counters fall back to the number of ids. For example, 4 ids
     * with count 3 give RMM count 3 at state 0 and an MSP delta of -3; a failed count gives 4 and
     * -4.
     */
    private void handleDeleteDevice(HashMap<String, Object> notifyMap) {
        HashMap map = (HashMap) notifyMap.get(RESOURCE_OBJECT_STRING);
        HashMap<String, Object> additionalParams = (HashMap) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
        try {
            Long[] devices = (Long[]) map.get("DEVICE_IDS");
            int count = -1;
            try {
                count = NCMEEUtil.getInstance().getManagedDeviceCountForCustomer(devices);
            } catch (Exception e) {
                e.printStackTrace();
            }
            RESTApiQueryUtil.getInstance().removeDevice(map);
            NCMEEUtil.getInstance().removeDevicesFromProbeMap(devices);
            // Only the presence of the key matters; its value is never read.
            boolean fromRMMShortFall = additionalParams.get("fromRMMShortFall") != null;
            if(NCMEEUtil.getInstance().isValidRMMInstallation() && !fromRMMShortFall) {
            	RMMEndpointsUtil.getInstance().updateManagedEndpointsCount(count != -1 ? count : devices.length, 0, getSiteId(notifyMap), null, true);
            }
            
            if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral) {
            	MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount("Delete", getSiteId(notifyMap), "NCM", null, ((count == -1) ? (devices.length * -1) : (count * -1)));
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the device, then, if the NCMResource table is present, maps the resource to its
     * probe and sets its EOL state. If the AdditionalParameters key is present, a non-null sysOID
     * updates the EOL data and a null one does nothing; without the key, EOL and not-EOL are
     * worked out from stored data. RMM and MSP counts then rise by exactly 1 per notification.
     */
    private void handleAddDevice(HashMap<String, Object> notifyMap) {
        com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get(RESOURCE_OBJECT_STRING);
        try {
            DataAccess.add(dObj);
            if (dObj.containsTable("NCMResource")) {
                // The RESOURCEID value is turned into a string for the probe map and parsed back
                // to long for the EOL calls.
                String resourceId = String.valueOf(dObj.getFirstRow("NCMResource").get("RESOURCEID"));
                String probeName = (String) notifyMap.get("regionId");
                NCMEEUtil.getInstance().addDeviceToProbeMap(resourceId, probeName);
                if (notifyMap.containsKey(ADDITIONAL_PARAMETERS_STRING)) {
                    String sysOID = (String) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
                    if (sysOID != null) {
                        EOLUtil.updateEOLData(Long.parseLong(resourceId), sysOID);
                    }
                } else {
                    EOLUtil.defineEOLNotEOLAndPutInRespectiveTable(Long.parseLong(resourceId));
                }
            }

            NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMResource", true);
            if(NCMEEUtil.getInstance().isValidRMMInstallation()) {
            	RMMEndpointsUtil.getInstance().updateManagedEndpointsCount(1, 1, getSiteId(notifyMap), null, true);
            }
            
            if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral) {
            	MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount("Add", getSiteId(notifyMap), "NCM", null,1);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the probe name in "regionId" to its customer id, used as the site id in the licence and
     * endpoint counts.
     */
    private long getSiteId(HashMap<String, Object> notifyMap) {
        String probeName = (String) notifyMap.get("regionId");
        return OpmeeHandler.getInstance().getCustomerIDVsProbeName(probeName);
    }
    
    @Override
    public int getModuleID() {
        return DataTransferID.NCM_DEVICE_DETAILS;
    }

    /**
     * Deregisters the transfer id and clears the singleton; the instance itself is not reused.
     */
    @Override
    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(DataTransferID.NCM_DEVICE_DETAILS);
        instance = null;
    }
    
    /**
     * Inserts the OPM-to-NCM mapping, then mirrors its first OPMToNCMMapping row into both
     * in-memory maps, so that lookups in either direction match the table. The maps are updated
     * only after a successful add, and a null payload is ignored.
     */
    private void handleOPMToNCMMapping(HashMap<String, Object> notifyMap) {
       	com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get(RESOURCE_OBJECT_STRING);
        try {
            if(dObj != null) {
                DataAccess.add(dObj);
            	Row row = dObj.getFirstRow("OPMToNCMMapping");
            	Long moID = (Long)row.get("MOID");
            	Long resourceID = (Long)row.get("RESOURCEID");
            	OpManagerDBUtil.opmToNCMMapping.put(moID, resourceID);
            	OpManagerDBUtil.ncmToOPMMapping.put(resourceID, moID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
