/*
 * Applies configlet group changes received under NCM_CONFIGLET_DISTRIBUTION to the local database.
 * The single instance registers on construction, but only on a valid NCM installation: through
 * SPPNOCHandler for server role 1, or through NOCServerCommAPI for role 2. shutDown deregisters by
 * the same rule. setRequest sends the add, edit and delete codes to handlers that write through
 * DataAccess and then push a grid refresh notification. Other codes are acknowledged without
 * action.
 */
package com.me.opmanager.itomee.ncm.common;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ncm.api.NCMPushNotificationUtil;
import com.adventnet.ncm.api.NCMSelectQueryUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class NCMEEConfigletsListener implements ModuleListener {
    
    /**
     * Keys read from the notification payload map.
     */
    public static final String OPERATION_TYPE_STRING = "OperationType";
    public static final String DATA_OBJECT_STRING = "DataObject";
    public static final String DATA_CRI_STRING = "Criteria";
    public static final String ADDITIONAL_PARAMETERS_STRING = "AdditionalParameters";
    
    /**
     * Operation codes matched in setRequest.
     */
    public static final int OPERATION_ADD_CONFIGLETGROUP = 1;
    public static final int OPERATION_EDIT_CONFIGLETGROUP = 2;
    public static final int OPERATION_DELETE_CONFIGLETGROUP = 3;

    private static NCMEEConfigletsListener instance = null;
    
    private NCMEEConfigletsListener() {
        registerForResponse();
    }

    /**
     * Synchronized so that concurrent first calls cannot register two listeners.
     */
    public static synchronized NCMEEConfigletsListener getInstance() {
        if (instance == null) {
        	instance = new NCMEEConfigletsListener();
        }
        
        return instance;
    }
    private void registerForResponse() {
        try {
                // For any other role, or an invalid installation, nothing is registered, and the
                // instance never receives notifications.
                if(NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
                    SPPNOCHandler.getInstance().registerForNotification(DataTransferID.NCM_CONFIGLET_DISTRIBUTION, this);
                }
                else if(NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
                    NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.NCM_CONFIGLET_DISTRIBUTION, this);
                }
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }

    @Override
    public Properties setRequest(DataObject dataObject) {
        HashMap<String, Object> notifyMap = (HashMap<String, Object>)dataObject.getObjectData();
        
        // A missing OperationType throws NullPointerException on unboxing, so no acknowledgement
        // is returned.
        int operationType = (int) notifyMap.get(OPERATION_TYPE_STRING);
        
        switch(operationType) {
            case OPERATION_ADD_CONFIGLETGROUP:
                handleAddConfigletGroup(notifyMap);
                break;
            case OPERATION_EDIT_CONFIGLETGROUP:
                handleEditConfigletGroup(notifyMap);
                break;
            case OPERATION_DELETE_CONFIGLETGROUP:
                handleDeleteConfigletGroup(notifyMap);
                break;
        }
        
        return EEFrameworkUtil.sendACKResponse();
    }

    
    /**
     * Expects AdditionalParameters to hold "queryId" as a Long, since the cast to long fails for
     * other boxed types, and "updatedQuery" as a SelectQuery.
     */
    private void handleEditConfigletGroup(HashMap<String, Object> notifyMap) {
        try {
            com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
            Map queryMap = (Map) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
            long queryId = (long) queryMap.get("queryId");
            SelectQuery updatedQuery = (SelectQuery) queryMap.get("updatedQuery");
            // The row update runs first; if it throws, the stored query is left unchanged and no
            // notification is sent.
            DataAccess.update(dObj);
            NCMSelectQueryUtil.updateSelectQuery(queryId, updatedQuery);
            NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMConfigletGroup");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Removes whatever rows the received Criteria matches; the payload alone decides the scope.
     */
    private void handleDeleteConfigletGroup(HashMap<String, Object> notifyMap) {
        try {
            Criteria cri = (Criteria) notifyMap.get(DATA_CRI_STRING);
            DataAccess.delete(cri);
            NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("DELETE", "NCMConfigletGroup");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void handleAddConfigletGroup(HashMap<String, Object> notifyMap) {
        try {
            com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
            DataAccess.add(dObj);
            NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMConfigletGroup");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getModuleID() {
        return DataTransferID.NCM_CONFIGLET_DISTRIBUTION;
    }

    @Override
    public void shutDown() {
        // Uses the same condition as registerForResponse, so deregistration goes to the component
        // that was registered with.
        if(NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
            SPPNOCHandler.getInstance().deRegister(DataTransferID.NCM_CONFIGLET_DISTRIBUTION);
        }
        else if(NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
            NOCServerCommAPI.getInstance().deRegister(DataTransferID.NCM_CONFIGLET_DISTRIBUTION);
        }
        // Clearing the field lets a later getInstance register again.
        instance = null;
    }

}
