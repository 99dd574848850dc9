/*
 * Receives notifications on the NCM reports data-distribution channel and routes each one by its
 * operation type. The single instance registers itself with SPPNOCHandler when getInstance first
 * builds it. Each incoming DataObject carries a HashMap, and its "OperationType" entry chooses the
 * path: the map goes to NCMEEDeviceTemplateListener, or rows matching a supplied Criteria are
 * deleted through DataAccess. Every request is acknowledged whatever the operation. shutDown
 * deregisters the listener and clears the instance.
 */
package com.me.opmanager.itomee.ncm.probe;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.itomee.ncm.common.NCMEEDeviceTemplateListener;

import java.util.HashMap;
import java.util.Properties;

public class NCMEEReportsListener implements ModuleListener{

    public static final String OPERATION_TYPE_STRING = "OperationType";
    public static final String DATA_OBJECT_STRING = "DataObject";
    public static final String MAP_OBJECT_STRING = "MapObject";
    public static final String ADDITIONAL_PARAMETERS_STRING = "AdditionalParameters";
    public static final String DATA_CRI_STRING = "Criteria";

    public static final int OPERATION_ADD_CUST_REPORTS = 1;
    public static final int OPERATION_DELETE_COMPLIANCE_RELATED = 2;

    /**
     * Stays set until shutDown clears it. The next getInstance call then builds a new listener,
     * which registers again.
     */
    private static NCMEEReportsListener instance = null;

    /**
     * Registration happens in the constructor, so the first getInstance call is what subscribes
     * this listener to the channel.
     */
    private NCMEEReportsListener(){
        registerForResponse();
    }

    public static synchronized NCMEEReportsListener getInstance(){
        if (instance==null) {
            instance = new NCMEEReportsListener();
        }
        return instance;
    }

    private void registerForResponse(){
        try
        {
            SPPNOCHandler.getInstance().registerForNotification(DataTransferID.NCM_REPORTS_DATA_DISTRIBUTION, this);
        }
        catch (Exception e) {
            // A failed registration is only printed. getInstance still stores and returns the
            // instance.
            e.printStackTrace();//No I18N
        }
    }

    @Override
    public Properties setRequest(DataObject dataObject) {
        HashMap<String, Object> notifyMap = (HashMap<String, Object>) dataObject.getObjectData();
        // This cast unboxes the value. A missing "OperationType" entry throws a
        // NullPointerException, and a non-Integer value throws a ClassCastException, before any
        // acknowledgement is built.
        int operationType = (int) notifyMap.get(OPERATION_TYPE_STRING);
        switch (operationType) {

        case OPERATION_ADD_CUST_REPORTS:{
            NCMEEDeviceTemplateListener.getInstance().handleAddUpdateOfTable(notifyMap);
            break;
        }
        case OPERATION_DELETE_COMPLIANCE_RELATED:{
            handleDeleteComplianceRelated(notifyMap);
            break;
        }
        // Unknown operation types do nothing here but are still acknowledged below.
        default:{

            break;
        }

        }
        return EEFrameworkUtil.sendACKResponse();
    }

    private void handleDeleteComplianceRelated(HashMap<String, Object> notifyMap){
        try {
            // The literal key "Criteria" has the same text as DATA_CRI_STRING.
            Criteria cri = (Criteria) notifyMap.get("Criteria");//No I18N
            // Deletes whatever rows the sender's Criteria matches. Any exception ends this method
            // with no output, and setRequest still returns an acknowledgement.
            DataAccess.delete(cri);
        }
        catch (Exception e) {
        }
    }

    @Override
    public int getModuleID() {
        return DataTransferID.NCM_REPORTS_DATA_DISTRIBUTION;
    }

    @Override
    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(DataTransferID.NCM_REPORTS_DATA_DISTRIBUTION);
        // Clearing the field lets a later getInstance call register a fresh listener.
        instance = null;
    }

}
