/*
 * Receives NCM settings messages from the remote data-transfer framework and applies them on this
 * server. Each message is a map whose "OperationType" entry picks a handler; the handler then
 * writes to the database, system properties, schedules, push notifications or the template folder.
 * On server role 1, several add and edit operations also relay the same DataObject through
 * distributeData to every other region except the sender's. The singleton subscribes itself for
 * NCM_SETTINGS_DATA_TOPROBES when it is built, and shutDown unsubscribes it and clears the
 * instance. Most handlers catch and print their own exceptions, so a failed operation still
 * returns an acknowledgement.
 */
package com.me.opmanager.itomee.ncm.common;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.ncm.api.NCMPushNotificationUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.impl.SettingsRESTApiModule;
import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.adventnet.ncm.client.schedule.ScheduleUtils;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.devicemgmt.polling.DevicePollingUtils;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMTaskEngine;
import com.adventnet.ncm.util.SystemProperties;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Only one instance should exist, because every construction registers another listener for the
 * same transfer ID.
 */
public class NCMEESettingsListener implements ModuleListener {

    private static final Logger LOGGER = Logger.getLogger(NCMEESettingsListener.class.getName());

    /**
     * Keys into the HashMap carried by each DataObject. OperationType selects the handler. The
     * other keys hold the payload, which each handler casts to its own expected type: a
     * persistence DataObject, a Criteria, a map, a Boolean, a Long or a String.
     */
    public static final String OPERATION_TYPE_STRING = "OperationType";
    public static final String DATA_OBJECT_STRING = "DataObject";
    public static final String DATA_CRI_STRING = "Criteria";
    public static final String ADDITIONAL_PARAMETERS_STRING="AdditionalParameters";
    public static final String RESOURCE_OBJECT_STRING = "ResourceObject";

    /**
     * Keys inside the ResourceObject map read by handleAddUpdateCustomColumn. Either entry may be
     * absent, and each one is applied only when present.
     */
    public static final String CUSTOM_COLUMN_UPDATE_OBJECT_STRING = "CUSTOM_COLUMN_UPDATE_OBJECT";
    public static final String CUSTOM_COLUMN_ADD_OBJECT_STRING = "CUSTOM_COLUMN_ADD_OBJECT";

    /**
     * Operation codes carried under OperationType and matched in setRequest. A code that matches
     * no case falls through the switch without effect, yet the sender still gets an
     * acknowledgement.
     */
    public static final int OPERATION_ADD_CUST_COLUMN = 1;
    public static final int OPERATION_ADD_SHOW_COMMAND = 2;
    public static final int OPERATION_EDIT_SHOW_COMMAND = 3;
    public static final int OPERATION_DELETE_SHOW_COMMAND = 4;
    public static final int OPERATION_ADD_CONFIGLETS= 5;
    public static final int OPERATION_EDIT_CONFIGLETS= 6;
    public static final int OPERATION_ADD_CRITERIA= 7;
    public static final int OPERATION_EDIT_CRITERIA= 8;
    public static final int OPERATION_DELETE_CRITERIA= 9;
    public static final int OPERATION_ADD_LABEL= 10;
    public static final int OPERATION_EDIT_LABEL= 11;
    public static final int OPERATION_DELETE_LABEL= 12;
    public static final int OPERATION_SSL_DATA = 13;
    public static final int OPERATION_SYNC_RESPONSE = 14;
    public static final int OPERATION_ADD_SYSTEM_CONFIG= 15;
    public static final int OPERATION_EDIT_CUST_COLUMN= 16;
    public static final int OPERATION_ADD_ON_PROMOTION_LIC= 17;
    public static final int OPERATION_ADD_TAGS = 18;
    public static final int OPERATION_EDIT_TAGS= 19;
    public static final int OPERATION_DELETE_TAGS = 20;
    public static final int OPERATION_ADD_TAG_CUST_COLUMN= 21;
    public static final int OPERATION_COMMON_PIIDATA = 22;
    public static final int OPERATION_ADD_SCHEDULE = 23;
    public static final int OPERATION_UPDATE_SCHEDULE = 24;
    public static final int OPERATION_DELETE_SCHEDULE = 25;
    public static final int OPERATION_EXECUTE_SCHEDULE = 32;
    public static final int OPERATION_ENABLE_SCHEDULE = 33;
    public static final int OPERATION_UPLOAD_CONFIGLET_FILE = 34;
    public static final int OPERATION_ADD_UPDATE_CUST_COLUMN = 35;
    public static final int OPERATION_SYNC_TAG_USER_MAPPING = 36;
    public static final int OPERATION_REQUEST_CIS_IOS_DATA = 37;
    public static final int OPERATION_UPDATE_CIS_IOS_DATA = 38;


    /**
     * Holds the shared instance. shutDown sets it back to null, so the next getInstance builds a
     * new listener, and that build registers again.
     */
    private static NCMEESettingsListener instance = null;

    /**
     * Registration happens in the constructor, so creating the instance is what subscribes it to
     * incoming messages.
     */
    private NCMEESettingsListener(){
        registerForResponse();
    }

    /**
     * Synchronized so that concurrent first calls construct, and therefore register, only one
     * listener.
     */
    public static synchronized NCMEESettingsListener getInstance(){
        if(instance == null){
            instance = new NCMEESettingsListener();
        }
        return instance;
    }

    /**
     * Registers only on a valid installation. Role 1 registers through SPPNOCHandler, role 2
     * through NOCServerCommAPI, and any other role registers nothing. A failure is printed and not
     * rethrown, so the instance still exists but receives no messages.
     */
    private void registerForResponse() {
        try {
            if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
                SPPNOCHandler.getInstance().registerForNotification(DataTransferID.NCM_SETTINGS_DATA_TOPROBES, this);
            } else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
                NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.NCM_SETTINGS_DATA_TOPROBES, this);
            } 
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unboxes OperationType straight from the payload map, so a missing or non-Integer code throws
     * before any handler runs. For show commands, configlets, criteria, tags and tag custom
     * columns, role 1 first applies the add or edit locally. It then forwards the unchanged
     * DataObject to all other regions, skipping getRegionID() so the sender does not receive its
     * own change back. Deletes, schedules and the remaining operations are applied only locally.
     */
    @Override
    public Properties setRequest(DataObject dataObject) {
        HashMap<String, Object> notifyMap = (HashMap<String, Object>) dataObject.getObjectData();
        int operationType = (Integer) notifyMap.get(OPERATION_TYPE_STRING);
        switch(operationType){
            case OPERATION_ADD_CUST_COLUMN:
                handleAddCustColumn(notifyMap);
                break;
            case OPERATION_ADD_SHOW_COMMAND:
                handleShowCommand(notifyMap,1);
                if (1 == NmsUtil.getServerRole()) {
                    distributeData(dataObject, dataObject.getRegionID());
                }
                break;
            case OPERATION_EDIT_SHOW_COMMAND:
                handleShowCommand(notifyMap,2);
                if (1 == NmsUtil.getServerRole()) {
                    distributeData(dataObject, dataObject.getRegionID());
                }
                break;
            case OPERATION_DELETE_SHOW_COMMAND:
                handleDeleteShowCommand(notifyMap);
                break;
            case OPERATION_ADD_CONFIGLETS:
                handleConfiglets(notifyMap,1);
                if (1 == NmsUtil.getServerRole()) {
                    distributeData(dataObject, dataObject.getRegionID());
                }
                break;
            case OPERATION_EDIT_CONFIGLETS:
                handleConfiglets(notifyMap,2);
                if (1 == NmsUtil.getServerRole()) {
                    distributeData(dataObject, dataObject.getRegionID());
                }
                break;
            case OPERATION_ADD_CRITERIA:
                handleCriteria(notifyMap,1);
                if (1 == NmsUtil.getServerRole()) {
                    distributeData(dataObject, dataObject.getRegionID());
                }
                break;
            case OPERATION_EDIT_CRITERIA:
                handleCriteria(notifyMap,2);
                if (1 == NmsUtil.getServerRole()) {
                    distributeData(dataObject, dataObject.getRegionID());
                }
                break;
            case OPERATION_DELETE_CRITERIA:
                handleDeleteCriteria(notifyMap);
                break;
            case OPERATION_ADD_LABEL:
                // Add and edit of labels share the device template listener's generic
                // add-or-update path. Only the delete is handled in this class.
                NCMEEDeviceTemplateListener.getInstance().handleAddUpdateOfTable(notifyMap);
                break;
            case OPERATION_EDIT_LABEL:
                NCMEEDeviceTemplateListener.getInstance().handleAddUpdateOfTable(notifyMap);
                break;
            case OPERATION_DELETE_LABEL:
                handleDeleteLabel(notifyMap);
                break;
            case OPERATION_SSL_DATA:
                // The sender's region is passed along because role 1 records the SSL setting per
                // probe region.
                handleSSLData(notifyMap, dataObject.getRegionID());
                break;
            case OPERATION_SYNC_RESPONSE:
                handleSyncResponse(notifyMap);
                break;
            case OPERATION_ADD_SYSTEM_CONFIG:
                handleAddSystemConfig(notifyMap);
                break;
            case OPERATION_EDIT_CUST_COLUMN:
                handleEditCustColumn(notifyMap);
                break;          
            case OPERATION_ADD_ON_PROMOTION_LIC:
                handleAddOnPromotionLicOnProbes(notifyMap);
                break;
            case OPERATION_ADD_TAGS:
                handleTag(notifyMap,1);
                if (1 == NmsUtil.getServerRole()) {
                    distributeData(dataObject, dataObject.getRegionID());
                }
                break;
            case OPERATION_EDIT_TAGS:
                handleTag(notifyMap,2);
                if (1 == NmsUtil.getServerRole()) {
                    distributeData(dataObject, dataObject.getRegionID());
                }
                break;    
            case OPERATION_DELETE_TAGS:
                handleDeleteTags(notifyMap);
                break;
            case OPERATION_ADD_TAG_CUST_COLUMN:
                handleTagCustomColumn(notifyMap);
                if (1 == NmsUtil.getServerRole()) {
                    distributeData(dataObject, dataObject.getRegionID());
                }
                break;
            case OPERATION_COMMON_PIIDATA:
                handleCommonPIIData(notifyMap);
                break;
            case OPERATION_ADD_SCHEDULE:
            	handleAddSchedule(notifyMap);
                break;
            case OPERATION_UPDATE_SCHEDULE:
            	handleUpdateSchedule(notifyMap);
            	break;
            case OPERATION_DELETE_SCHEDULE:
            	handleDeleteSchedule(notifyMap);
            	break;
            case OPERATION_EXECUTE_SCHEDULE:
            	handleExecuteSchedule(notifyMap);
            	break;
            case OPERATION_ENABLE_SCHEDULE:
            	handleEnableSchedule(notifyMap);
            	break;
            case OPERATION_UPLOAD_CONFIGLET_FILE:
                handleUploadConfigletFile(notifyMap);
                break;
            case OPERATION_ADD_UPDATE_CUST_COLUMN:
                handleAddUpdateCustomColumn(notifyMap);
                break;
            case OPERATION_SYNC_TAG_USER_MAPPING:
                handleSyncTagUsersMapping(notifyMap);
                break;
            case OPERATION_REQUEST_CIS_IOS_DATA:
                // The requester's region ID tells handleCisIosPolicyTransfer where to send the
                // policy data.
                handleCisIosPolicyTransfer(notifyMap, dataObject.getRegionID());
                break;
            case OPERATION_UPDATE_CIS_IOS_DATA:
                updateCisIosPolicyTransfer(notifyMap);
                break;
        }
        // This acknowledgement is built after the handler returns, whatever the handler did.
        return EEFrameworkUtil.sendACKResponse();
    }

    /**
     * Syncs user-to-tag mappings. Rows matching the optional Criteria are deleted first. When
     * AdditionalParameters is true, one NCMUserTagsInfoMap row is then inserted per map in the
     * DataObject list; when it is false, rows matching the Criteria stored under DataObject are
     * deleted instead. setRequest ignores the Properties this method returns.
     */
    private Properties handleSyncTagUsersMapping(HashMap<String, Object> notifyMap) {
     try {
            // Unboxing throws if AdditionalParameters is missing, and the outer catch then skips
            // the whole sync, including the pre-delete.
            boolean isAdd = (Boolean) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
            // The pre-delete has its own catch, so a failed delete is only logged and the add or
            // delete below still runs.
            try {
                Criteria delCri = (Criteria) notifyMap.get(DATA_CRI_STRING);
                if(delCri != null) {
                    DataAccess.delete(delCri);
                }
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while executing delete Criteria on updating user details");
            }       
            if(isAdd){
                ArrayList<HashMap<Long,Long>> list = (ArrayList<HashMap<Long,Long>>)notifyMap.get(DATA_OBJECT_STRING);
                Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
                com.adventnet.persistence.DataObject dObj = persistence.constructDataObject();
                // Each map is read only for its first key as TAG_ID and its first value as
                // LOGIN_ID. For example, {5=12} gives TAG_ID 5 and LOGIN_ID 12, and any further
                // entries are ignored. All rows go into one DataObject that is saved with a single
                // persistence.add.
                for(HashMap<Long,Long> tMap : list){
                Row row = new Row("NCMUserTagsInfoMap");    
                row.set("TAG_ID",tMap.keySet().toArray()[0]);
                row.set("LOGIN_ID",tMap.values().toArray()[0]);
                dObj.addRow(row);
                }   
                persistence.add(dObj);
            } else {
                Criteria cri = (Criteria) notifyMap.get(DATA_OBJECT_STRING);
                DataAccess.delete(cri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return EEFrameworkUtil.sendACKResponse();        
    }

    /**
     * Switches on an add-on module whose name arrives as the payload, by setting a SystemSettings
     * row named is<Module>AddOnEnabled to true. For a module X the property is isXAddOnEnabled.
     * Only when that row did not exist yet is the enable<Module>Module system property also pushed
     * through OpManagerServerUtil. If the row already exists, only PROPVAL is updated and system
     * properties are left unchanged.
     */
    private void handleAddOnPromotionLicOnProbes(HashMap<String, Object> notifyMap) {
        String moduleName = (String) notifyMap.get(DATA_OBJECT_STRING);
        try {
            Criteria criteria = new Criteria(new Column("SystemSettings","PROPNAME"),"is"+moduleName+"AddOnEnabled", 0);
            com.adventnet.persistence.DataObject dobj = DataAccess.get("SystemSettings",criteria);

            if (dobj.isEmpty()) {
                Row row = new Row("SystemSettings");
                row.set("PROPNAME","is"+moduleName+"AddOnEnabled");
                row.set("PROPVAL","true");
                dobj.addRow(row);
                DataAccess.add(dobj);

                Properties sysProps = new Properties();
                sysProps.setProperty("enable"+moduleName+"Module", "true");
                // OpUtils is mapped to enableIPAMModule instead of enableOpUtilsModule, and the
                // comparison ignores case.
                if(moduleName!=null && moduleName.equalsIgnoreCase("OpUtils")){
                    sysProps.remove("enable"+moduleName+"Module");
                    sysProps.setProperty("enableIPAMModule", "true");
                }

                //To add the System Properties
                OpManagerServerUtil opmsUtil = new OpManagerServerUtil();
                opmsUtil.updateSystemSettings(sysProps);
            }
            else {
                UpdateQuery updateQuery = new UpdateQueryImpl("SystemSettings");
                updateQuery.setUpdateColumn("PROPVAL", "true");
                updateQuery.setCriteria(criteria);
                DataAccess.update(updateQuery);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the received key/value map into SystemProperties. There is no try block here, so a
     * failure propagates out of setRequest and no acknowledgement is built.
     */
    private void handleAddSystemConfig(HashMap<String, Object> notifyMap) {
        HashMap<String,String> config = (HashMap<String,String>) notifyMap.get(DATA_OBJECT_STRING);
        SystemProperties.getInstance().put(config);
    }

    /**
     * Applies the received DataObject as a plain update. The add path, handleAddCustColumn,
     * instead replaces every existing row.
     */
    private void handleEditCustColumn(HashMap<String, Object> notifyMap) {
       com.adventnet.persistence.DataObject dObj =  (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
        try {
            DataAccess.update(dObj);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sync replies carry the call ID as a Long. The ID is handed to NCMEEUtil.removeSyncCallID. A
     * missing ID throws during unboxing, since nothing here catches.
     */
    private void handleSyncResponse(HashMap<String, Object> notifyMap) {
        long syncID = (Long) notifyMap.get(DATA_OBJECT_STRING);
        NCMEEUtil.removeSyncCallID(syncID);
    }

    /**
     * Role 1 records the flag for the sending probe region. Every other role sets the local
     * central SSL flag.
     */
    private void handleSSLData(HashMap<String, Object> notifyMap, String regionID) {
        boolean enable = (Boolean) notifyMap.get(DATA_OBJECT_STRING);
        if (NmsUtil.getServerRole() == 1) {
            NCMEEUtil.getInstance().setProbeSSLProtocol(enable, regionID);
        } else {
            NCMEEUtil.getInstance().setCentralSSLProtocol(enable);
        }
    }

    /**
     * Deletes labels that match the received Criteria. Unlike the other delete handlers, no grid
     * notification is pushed.
     */
    private void handleDeleteLabel(HashMap<String, Object> notifyMap) {
        try {
            Criteria cri = (Criteria) notifyMap.get(DATA_CRI_STRING);
            DataAccess.delete(cri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The DELETE notification for the CustExcludeCriteria grid is pushed only after the delete
     * succeeds, because an exception jumps past it.
     */
    private void handleDeleteCriteria(HashMap<String, Object> notifyMap) {
        try {
            Criteria cri = (Criteria) notifyMap.get(DATA_CRI_STRING);
            DataAccess.delete(cri);
            NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("DELETE", "CustExcludeCriteria");
        } catch (Exception e) {
            e.printStackTrace();
        }   
    }

    /**
     * add_edit 1 inserts and add_edit 2 updates, while any other value writes nothing. In every
     * case that does not throw, the grid receives an ADD notification.
     */
    private void handleCriteria(HashMap<String, Object> notifyMap, int add_edit) {
        com.adventnet.persistence.DataObject dObj =  (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
        try {
            if (add_edit == 1) {
                DataAccess.add(dObj);
            } else if (add_edit ==2) {
                DataAccess.update(dObj);
            }
            NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "CustExcludeCriteria");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Configlet contents travel separately in AdditionalParameters under CONTENTS and are copied
     * into the first NCMTemplate row before saving. An edit is always written, and afterwards
     * SettingsRESTApiModule disables schedules that use TEMPLATE_ID, receiving the whole parameter
     * map. The grid notification fires even when a duplicate add was skipped.
     */
    private void handleConfiglets(HashMap<String, Object> notifyMap, int add_edit) {
        com.adventnet.persistence.DataObject dObj =  (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
        try {
            List uniqueKeys = new ArrayList();
            Map map = new HashMap();
            map = (HashMap<String,Object>) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
            String contents = (String) map.get("CONTENTS");
            // The CONTENTS value replaces whatever TEMPLATE_CONTENTS the received row carried. The
            // duplicate check below reads TEMPLATE_NAME from this same row.
            Row row = dObj.getFirstRow("NCMTemplate");
            row.set("TEMPLATE_CONTENTS",contents);
            uniqueKeys = NCMEEUtil.getInstance().getUniqueKeys("NCMTemplate", "TEMPLATE_NAME");
            // A template whose name already exists locally is not added again; an edit is applied.
            if(add_edit == 2 || !uniqueKeys.contains(row.get("TEMPLATE_NAME"))){
                if (add_edit == 1) {
                    DataAccess.add(dObj);
                } else if (add_edit ==2) {
                    DataAccess.update(dObj);
                    SettingsRESTApiModule settingsModule = new SettingsRESTApiModule();
                    settingsModule.disableSchedulesUsingCT((String)map.get("TEMPLATE_ID"), (HashMap<String,Object>) map);
                }
                }
                NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMTemplate",true);
                } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows matching the Criteria are removed, and the NCMShowCommands grid is notified only if the
     * delete did not throw.
     */
    private void handleDeleteShowCommand(HashMap<String, Object> notifyMap) {
        try {
            Criteria cri = (Criteria) notifyMap.get(DATA_CRI_STRING);
            DataAccess.delete(cri);
            NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("DELETE", "NCMShowCommands");
        } catch (Exception e) {
            e.printStackTrace();
        }   
    }

    /**
     * add_edit 1 inserts and add_edit 2 updates. Both paths push an ADD notification with the
     * extra true flag, which matches the configlet and tag handlers.
     */
    private void handleShowCommand(HashMap<String, Object> notifyMap, int add_edit) {
        com.adventnet.persistence.DataObject dObj =  (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
        try {
            if (add_edit == 1) {
                DataAccess.add(dObj);
            } else if (add_edit ==2) {
                DataAccess.update(dObj);
            }
        NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMShowCommands",true);
        } catch (Exception e) {
            e.printStackTrace();
        }   
    }

    /**
     * Keeps custom column definitions as a single set. Every existing NCMCustomColumnDetails row
     * is fetched and deleted one at a time, then the received DataObject is added. COLUMNNAME1 to
     * COLUMNNAME3 from its first row are then cached in SystemProperties. If the add throws after
     * the deletes, the table is left without rows and the cached names stay as they were.
     */
    private void handleAddCustColumn(HashMap<String, Object> notifyMap) {
        com.adventnet.persistence.DataObject dObj =  (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
        try {
            //TODO to check column names already exists
            SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMCustomColumnDetails"));
            queryImpl.addSelectColumn(new Column("NCMCustomColumnDetails","*"));
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            com.adventnet.persistence.DataObject dObject = persistence.get(queryImpl);
            Iterator itr = dObject.getRows("NCMCustomColumnDetails");
            while(itr.hasNext()) {
                DataAccess.delete("NCMCustomColumnDetails",(Row)itr.next());
            }
            DataAccess.add(dObj);
            Row row = dObj.getFirstRow("NCMCustomColumnDetails");
            String columnName1 = (String)row.get("COLUMNNAME1");
            String columnName2 = (String)row.get("COLUMNNAME2");
            String columnName3 = (String)row.get("COLUMNNAME3");
            SystemProperties.getInstance().setCustomColumnNames(columnName1, columnName2, columnName3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tags follow the same add_edit convention as show commands: 1 inserts and 2 updates. The
     * NCMTag grid gets an ADD notification for both.
     */
    private void handleTag(HashMap<String, Object> notifyMap, int add_edit) {
        com.adventnet.persistence.DataObject dObj =  (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
        try {
            dObj.getFirstRow("NCMTag");
            //TODO check 2 columns for duplicates
            if (add_edit == 1) {
                DataAccess.add(dObj);
            } else if (add_edit ==2) {
                DataAccess.update(dObj);
            }
        NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMTag",true);
        } catch (Exception e) {
            e.printStackTrace();
        }   
    }

    /**
     * Deletes tags that match the received Criteria, then pushes a DELETE notification for the
     * NCMTag grid.
     */
    private void handleDeleteTags(HashMap<String, Object> notifyMap) {
        try {
            Criteria cri = (Criteria) notifyMap.get(DATA_CRI_STRING);
            DataAccess.delete(cri);
            NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("DELETE", "NCMTag");
        } catch (Exception e) {
            e.printStackTrace();
        }   
    }

    /**
     * Same replace-all flow as handleAddCustColumn, applied to NCMTagCustomColumnDetails. The
     * names are cached through setTagCustomColumnNames.
     */
    private void handleTagCustomColumn(HashMap<String, Object> notifyMap) {
             com.adventnet.persistence.DataObject dObj =  (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
        try {
            //TODO to check column names already exists
            SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMTagCustomColumnDetails"));
            queryImpl.addSelectColumn(new Column("NCMTagCustomColumnDetails","*"));
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            com.adventnet.persistence.DataObject dObject = persistence.get(queryImpl);
            Iterator itr = dObject.getRows("NCMTagCustomColumnDetails");
            while(itr.hasNext()) {
                DataAccess.delete("NCMTagCustomColumnDetails",(Row)itr.next());
            }
            DataAccess.add(dObj);
            Row row = dObj.getFirstRow("NCMTagCustomColumnDetails");
            String columnName1 = (String)row.get("COLUMNNAME1");
            String columnName2 = (String)row.get("COLUMNNAME2");
            String columnName3 = (String)row.get("COLUMNNAME3");
            SystemProperties.getInstance().setTagCustomColumnNames(columnName1, columnName2, columnName3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the received PII-related rows as an update only; nothing is added or deleted here.
     */
    private void handleCommonPIIData(HashMap<String, Object> notifyMap) {
        com.adventnet.persistence.DataObject dObj =  (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
        try {
            DataAccess.update(dObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds on this server a schedule prepared elsewhere. The schedule is created in the task
     * engine, and the named thread pool's THREADPOOL_ID is looked up and set as POOL_ID in the
     * task input. The workflow is then scheduled, the scheduled-workflow rows are updated and
     * auditing is switched on. If no pool is found, these workflow steps are skipped, but the
     * file, approval and status steps still run.
     */
    private void handleAddSchedule(HashMap<String, Object> notifyMap) {
        com.adventnet.persistence.DataObject taskInput = (com.adventnet.persistence.DataObject) notifyMap.get("taskInput");
        com.adventnet.persistence.DataObject schedule = (com.adventnet.persistence.DataObject) notifyMap.get("schedule");
        com.adventnet.persistence.DataObject scheduledWFDO = (com.adventnet.persistence.DataObject) notifyMap.get("scheduledWFDO");
        String scheduleName = (String) notifyMap.get("scheduleName");
        String workFlowName = (String) notifyMap.get("workFlowName");
        String poolName = (String) notifyMap.get("poolName");
        String taskType = (String) notifyMap.get("taskType");
        boolean isDeviceEmpty = false;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            DataSet ds = null;
            NCMTaskEngine.getInstance().createSchedule(schedule);
            Long poolId = null;
            // The lookup uses a raw RelationalAPI connection. The finally block closes the data
            // set and the connection even when the query fails, and a failure only leaves poolId
            // null.
            try { 
                SelectQuery sq = new SelectQueryImpl(new Table("ThreadPool"));
                sq.addSelectColumn(new Column("ThreadPool","THREADPOOL_ID"));
                sq.setCriteria(new Criteria(new Column("ThreadPool","THREADPOOL_NAME"),poolName,QueryConstants.EQUAL));
                conn = relapi.getConnection();
                ds = relapi.executeQuery((Query)sq,conn);
                if(ds.next()) {
                    poolId = (Long) ds.getValue("THREADPOOL_ID");
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                NCMServerUtil.closeDataSet(ds);
                NCMServerUtil.closeConnection(conn);
            }
            if(poolId!=null) {
                taskInput.set("Task_Input", "POOL_ID", poolId);
                NCMTaskEngine.getInstance().scheduleWorkFlow(scheduleName,workFlowName,taskInput);
                DataAccess.update(scheduledWFDO);
                NCMTaskEngine.getInstance().setScheduledWorkFlowAuditStatus(scheduleName,workFlowName,true);
            }

            // SCHEDULE_ID from the received schedule DataObject keys the NCMPollingFile row, the
            // download request and the status changes below.
            Long scheduleId = (Long) schedule.getFirstValue("NCMSchedule","SCHEDULE_ID");
            isDeviceEmpty = RESTApiQueryUtil.getInstance().isDeviceEmpty(taskInput);

            // For Custom Template tasks, isFileUpload and isDownloadNeedsApproval must be present.
            // Unboxing a missing value throws, and the outer catch then skips the rest, including
            // the grid notification.
            if(taskType.equals("Custom Template")) {
                boolean isFileUpload = (boolean) notifyMap.get("isFileUpload");
                boolean isDownloadNeedsApproval = (boolean) notifyMap.get("isDownloadNeedsApproval");


                // An uploaded file counts as having targets, so isDeviceEmpty is forced false and
                // the schedule is not disabled for lacking devices. The file name is linked by
                // appending an NCMPollingFile row keyed by the schedule ID to the fetched table
                // contents and saving them with update.
                if(isFileUpload) {
                    isDeviceEmpty = false;
                    SelectQuery sq = new SelectQueryImpl(new Table("NCMPollingFile"));
                    sq.addSelectColumn(new Column("NCMPollingFile","*"));
                    com.adventnet.persistence.DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get(sq);
                    Row row = new Row("NCMPollingFile");
                    row.set("INSTANCE_ID", scheduleId);
                    String fileName = (String) notifyMap.get("FILENAME");
                    row.set("FILENAME",fileName);
                    dobj.addRow(row);
                    DataAccess.update(dobj);
                }

                // When approval is needed and there are target devices, a download request with
                // status ADDED is filed and the schedule is disabled. handleEnableSchedule refuses
                // ENABLE while such a request is waiting for approval.
                if(isDownloadNeedsApproval && !isDeviceEmpty) {
                    Long loginID = (Long) notifyMap.get("loginID");
                    HashMap details = (HashMap) notifyMap.get("downloadRequestDetails");
                    DownloadRequestUtil.getInstance().createDownloadScheduleRequest(scheduleId, loginID, "ADDED", details);
                    ScheduleUtils.updateScheduleStatus(new long[] {scheduleId}, "DISABLE");
                }
            }
            // A schedule with no target devices is created disabled. That happens only when
            // isDeviceEmpty is still true here, which an uploaded file rules out.
            if(isDeviceEmpty) {
                ScheduleUtils.updateScheduleStatus(new long[] {scheduleId}, "DISABLE");
            }
            NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMSchedule");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies an edited schedule as a series of DataObjects and Criteria prepared by the sender.
     * Most steps sit in their own try, so one failed step does not stop later ones. The order is:
     * task-type rows first, then email settings unless skipMail is set, then recurrence cleanup
     * and Schedule_Update. After that comes the approval request for Custom Template, and finally
     * the status and grid notification.
     */
    private void handleUpdateSchedule(HashMap<String, Object> notifyMap) {
         String taskType = (String) notifyMap.get("taskType");
         Long scheduleId = (Long) notifyMap.get("scheduleId");
         boolean isDeviceEmpty = false;
         try {
            if(taskType.equals("Report Generation")) {
                try {
                    com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Report_Update");
                    DataAccess.update(dObj);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // Report Generation is not Device Discovery, so it also takes the else branch below
            // and applies Backup_Dobj_Update after Report_Update.
            if(taskType.equals("Device Discovery")) {
                try {
                    com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Discovery_Update");
                    DataAccess.update(dObj);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Every type except Device Discovery applies Backup_Dobj_Update and derives
                // isDeviceEmpty from it. If this update throws, isDeviceEmpty stays false and the
                // schedule is not forced to DISABLE later.
                try {
                    com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Backup_Dobj_Update");
                    DataAccess.update(dObj);
                    isDeviceEmpty = RESTApiQueryUtil.getInstance().isDeviceEmpty(dObj);
                } catch(Exception e) {
                    e.printStackTrace();
                }

                try{
                    if(taskType.equals("Compliance Check")) {
                        com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Report_FileType_Update");
                        DataAccess.update(dObj);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            // The configlet variable delete set, the variable update set and the report file types
            // are applied in that order. A failure stops the remaining steps of this block only.
            if(taskType.equals("Custom Template")){
                try {
                    com.adventnet.persistence.DataObject dObj;
                    dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Configlet_Variables_Delete");
                    DataAccess.update(dObj);
                    dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Configlet_Variables_Update");
                    DataAccess.update(dObj);
                    dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Report_FileType_Update");
                    DataAccess.update(dObj);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }

            // Unlike the other task-type checks, this comparison ignores case. Is_PCI_Add chooses
            // between inserting and updating.
            if ("PCI Review".equalsIgnoreCase(taskType)) {
                boolean is_PCI_Add = (boolean) notifyMap.get("Is_PCI_Add");
                try {
                    com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Is_PCI_Add");
                    if (is_PCI_Add) {
                        DataAccess.add(dObj);
                    } else {
                        DataAccess.update(dObj);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }


            // skipMail must be present. If it is absent, unboxing throws and the outer catch skips
            // the whole email block, while recurrence and status handling still run.
            try {
                boolean skipMail = (boolean) notifyMap.get("skipMail");
                if(!skipMail){
                    try{
                        boolean isNewEmailRecipents = (boolean)notifyMap.get("isNewEmailRecipents");
                        if(isNewEmailRecipents){
                            com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Email_Recipents_Add");
                            if(!dObj.isEmpty())DataAccess.add(dObj);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    // A new email row means Email_Info_Add is inserted. Otherwise the task input
                    // and settings are updated, rows matching NCM_Email_Delete_Criteria are
                    // removed and New_Email_Add is inserted, in that order and inside one try.
                    boolean isNewEmailRowAdded = (boolean) notifyMap.get("isNewEmailRowAdded");
                    if(isNewEmailRowAdded) {
                        try {
                            com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Email_Info_Add");
                            DataAccess.add(dObj);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            boolean isEmailTaskInputUpdate = 	(boolean) notifyMap.get("isEmailTaskInputUpdate");
                            if(isEmailTaskInputUpdate) {
                                com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Email_TaskInput_Update");
                                DataAccess.update(dObj);
                            }
                            com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Email_Settings_Update");
                            DataAccess.update(dObj);

                            Criteria cri = (Criteria) notifyMap.get("NCM_Email_Delete_Criteria");
                            DataAccess.delete(cri);


                            dObj = (com.adventnet.persistence.DataObject) notifyMap.get("New_Email_Add");
                            DataAccess.add(dObj);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            // The schedule is disabled first, and old recurrence rows are removed before
            // Schedule_Update is applied. Hourly, Once Only and Daily delete by
            // Recurrence_Delete_Criteria. Weekly and Monthly do the same unless deleteSubSchedules
            // is true, in which case sub-schedules are removed through the scheduler. Any other
            // original type skips the deletion.
            try {
                ScheduleUtils.updateScheduleStatus(new long[] {scheduleId}, "DISABLE");
                Scheduler sch = NCMTaskEngine.getInstance().getScheduler();
                String orgRecurrenceType = (String) notifyMap.get("orgRecurrenceType");
                Criteria cri = (Criteria) notifyMap.get("Recurrence_Delete_Criteria");

                if(orgRecurrenceType.equals("Hourly") || orgRecurrenceType.equals("Once Only") || orgRecurrenceType.equals("Daily")) {
                    DataAccess.delete(cri);
                } else if(orgRecurrenceType.equals("Weekly") || orgRecurrenceType.equals("Monthly")) {

                    boolean deleteSubSchedules = (boolean) notifyMap.get("deleteSubSchedules");
                    if(!deleteSubSchedules) {
                        DataAccess.delete(cri);
                    } else {
                        com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("deleteSubSchedules_dObj");
                        ScheduleUtils.deleteSubSchedules(dObj, false, sch);
                    }
                }
                com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Schedule_Update");
                DataAccess.update(dObj);
            } catch(Exception e) {
                e.printStackTrace();
            }

            // A modification that needs approval and has target devices files a MODIFIED download
            // request. Unlike the add path, the schedule is not disabled here; the next block sets
            // its final status.
            if(taskType.equals("Custom Template")) {
                boolean isDownloadNeedsApproval = (boolean) notifyMap.get("isDownloadNeedsApproval");
                if(isDownloadNeedsApproval && !isDeviceEmpty) {
                    Long loginID = (Long) notifyMap.get("loginID");
                    HashMap details = (HashMap) notifyMap.get("downloadRequestDetails");
                    DownloadRequestUtil.getInstance().createDownloadScheduleRequest(scheduleId, loginID, "MODIFIED", details);
                }
            }

            // With no target devices the status is forced to DISABLE. Otherwise the status sent by
            // the caller is applied, which undoes the earlier disable when the caller sends
            // ENABLE.
            try {
                String scheduleStatus = "";
                if(isDeviceEmpty) {
                    scheduleStatus = "DISABLE";
                } else {
                    scheduleStatus = (String) notifyMap.get("scheduleStatus");
                }
                ScheduleUtils.updateScheduleStatus(new long[] {scheduleId}, scheduleStatus);
            } catch(Exception e) {
                e.printStackTrace();
            }
            Map obj = (Map) notifyMap.get("NCMPushNotification_Obj");
            NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "Task_Input",true);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletion of the received schedule ID array is left to ScheduleUtils. No grid notification is
     * pushed.
     */
    private void handleDeleteSchedule(HashMap<String, Object> notifyMap) {
        long[] scheduleIdArray = (long[]) notifyMap.get("scheduleIds");
        try {
            ScheduleUtils.deleteSchedules(scheduleIdArray);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listed schedules are run through RESTApiQueryUtil. Their stored state is not changed
     * here.
     */
    private void handleExecuteSchedule(HashMap<String, Object> notifyMap) {
         long[] scheduleIdArray = (long[]) notifyMap.get("scheduleIds");
         try {
             RESTApiQueryUtil.getInstance().executeSchedule(scheduleIdArray);
         } catch(Exception e) {
             e.printStackTrace();
         }
    }

    /**
     * For ENABLE, if DownloadRequestUtil reports the schedules as waiting for approval, the method
     * returns before changing any status or saving scheduleDObj. Otherwise schedules without
     * target devices are dropped from the array and keep their current status. For example, ids
     * {4,7} where 7 has no devices becomes {4}. Every other action applies to all the ids.
     * scheduleDObj is then saved and the grid notified.
     */
    private void handleEnableSchedule(HashMap<String, Object> notifyMap) {
          long[] scheduleIdArray = (long[]) notifyMap.get("scheduleIds");
          String actionType = (String) notifyMap.get("ACTION_TYPE");
          try {
              if(actionType.equals("ENABLE")) {
                  if(DownloadRequestUtil.getInstance().isWaitingForApproval_Schedule(scheduleIdArray)) {
                      return;
                  }

                  // iterate the original ids, since scheduleIdArray shrinks while removing
                  long[] allScheduleIds = scheduleIdArray;
                  for(int i=0;i<allScheduleIds.length;i++) {
                      long scheduleId = allScheduleIds[i];
                      com.adventnet.persistence.DataObject deviceDetails = DevicePollingUtils.getInstance().getScheduleDetailsByScheduleId(scheduleId);
                      if(RESTApiQueryUtil.getInstance().isDeviceEmpty(deviceDetails)) {
                          scheduleIdArray = ArrayUtils.removeElement(scheduleIdArray, scheduleId);
                      }
                  }
              }

              ScheduleUtils.updateScheduleStatus(scheduleIdArray,actionType);
              com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("scheduleDObj");
              DataAccess.update(dObj);
              NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "Scheduled_Task", true);
          } catch(Exception e) {
              e.printStackTrace();
          }
    }

    /**
     * Writes an uploaded configlet file into the template folder. The file name is joined to the
     * folder path, and the write is refused if the result resolves outside that folder. A
     * scheduleId that is null, empty, "null" or "new" counts as no schedule, so schName stays
     * empty. Any existing file already bound to a schedule is then refused.
     */
    private void handleUploadConfigletFile(HashMap<String, Object> notifyMap) {
        byte[] fileContents = (byte[]) notifyMap.get("fileContents");
        String fileName = (String) notifyMap.get("fileName");
        boolean isUseFirstRow = (boolean) notifyMap.get("isUseFirstRow");
        String scheduleId = (String) notifyMap.get("scheduleId");

        try {
            String filePath = CustomTemplateUtil.getInstance().getTemplateFileLocation();
            String fileNameToStore = filePath+File.separator+fileName;
            File file = new File(fileNameToStore);
            if(!isInsideFolder(new File(filePath+File.separator), file)) {
                LOGGER.log(Level.WARNING, "FILE {0} IS NOT INSIDE THE TEMPLATE FOLDER..CANT BE UPLOADED..", fileNameToStore);
                return;
            }
            String fileScheduleName = CustomTemplateUtil.getInstance().getScheduleNameOfFile(fileName);
            String schName ="";
            if(scheduleId!=null && scheduleId.length()>0 && !scheduleId.equals("null") && !scheduleId.equals("new")) {
                // A non-numeric scheduleId throws here. The catch prints the error and the file is
                // not written.
                schName = NCMServerUtil.getScheduleName(new Long(scheduleId));
            }
            // Overwriting is allowed only when the file is new, is unbound, or is bound to the
            // same schedule being edited.
            if(file.exists() && fileScheduleName!=null && !fileScheduleName.equals(schName)) {
                LOGGER.log(Level.ALL, "FILE {0}  ALREADY ASSCOICATED TO {1}..CANT BE UPLOADED..", new String[]{fileNameToStore,fileScheduleName});
                return;
            }
            RESTApiQueryUtil.getInstance().writeIntoFile(fileContents, file, isUseFirstRow);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The added trailing separator stops a sibling such as /t/templates2 from matching the base
     * /t/templates. The folder itself also fails, because its path lacks that separator.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if(!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Relays under this listener's own settings transfer ID, which is the same ID it registered
     * for.
     */
    private void distributeData(DataObject dataObject, String regionID) {
        distributeData(dataObject, regionID, DataTransferID.NCM_SETTINGS_DATA_TOPROBES);
    }

    /**
     * Sends the DataObject to every region ID returned by NCMEEUtil except the given one. A null
     * regionID excludes none, because equals(null) is false for every entry. An exception ends the
     * loop, so regions after the failing one receive nothing.
     */
    public static void distributeData(DataObject dataObject, String regionID, int dataTransferId) {
        try {
            List<String> probeRegion = NCMEEUtil.getInstance().getRegionIds();
            Iterator<String> iter = probeRegion.iterator();
            while (iter.hasNext()) {
                String probe = iter.next();
                if (!probe.equals(regionID)) {
                    ITOMEEDataTransfer.getInstance().sendData(probe, dataObject, dataTransferId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only role 2 applies incoming CIS IOS policy data; every other role ignores the message.
     */
    private void updateCisIosPolicyTransfer(HashMap<String, Object> notifyMap) {
        try {
            if(NmsUtil.getServerRole() == 2) {
                ComplianceUtil.getInstance().updateCISIosPolicyData(notifyMap);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only role 1 answers, and only when the request names a region. The list of query IDs under
     * the DataObject key is passed on for delayed sending to that region.
     */
    private void handleCisIosPolicyTransfer(HashMap<String, Object> notifyMap, String regionId) {
        try {
            if (NmsUtil.getServerRole() == 1 && regionId != null && ! regionId.equals("")) {
                List queryIds = (List) notifyMap.get("DataObject");
                ComplianceUtil.getInstance().sendCisIOSPolicyToProbeWithDelay(regionId, queryIds);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same transfer ID used for registration and for distributeData, so the framework
     * routes NCM settings messages here.
     */
    public int getModuleID() {
        return DataTransferID.NCM_SETTINGS_DATA_TOPROBES;
    }

    /**
     * Uses the same role checks as registerForResponse to deregister from the matching channel,
     * then clears the instance so getInstance builds a new one. Unlike registration, exceptions
     * are not caught here.
     */
    public void shutDown() {
        if(NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
            SPPNOCHandler.getInstance().deRegister(DataTransferID.NCM_SETTINGS_DATA_TOPROBES);
        } else if(NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
            NOCServerCommAPI.getInstance().deRegister(DataTransferID.NCM_SETTINGS_DATA_TOPROBES);
        }
        instance = null;
    }

    /**
     * The ResourceObject map may carry an update set, an add set, or both. The update runs first,
     * and if it throws, the add is skipped. A missing ResourceObject map throws on the first
     * lookup, and the catch prints it.
     */
    private void handleAddUpdateCustomColumn(HashMap<String, Object> notifyMap) {
        try {
           HashMap map =  (HashMap<String, Object>) notifyMap.get(RESOURCE_OBJECT_STRING);
           com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) map.get(CUSTOM_COLUMN_UPDATE_OBJECT_STRING);
           if(dObj!=null) DataAccess.update(dObj);
           dObj = (com.adventnet.persistence.DataObject) map.get(CUSTOM_COLUMN_ADD_OBJECT_STRING);
           if(dObj!=null) DataAccess.add(dObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
