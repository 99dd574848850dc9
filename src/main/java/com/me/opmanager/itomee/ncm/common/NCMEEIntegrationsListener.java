package com.me.opmanager.itomee.ncm.common;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.HashMap;
import java.util.Properties;

/**
 * NCM integration data (2609) sent between central and probes: rows added or updated, or deleted by criteria.
 */
public class NCMEEIntegrationsListener implements ModuleListener {

    public static final String OPERATION_TYPE_STRING = "OperationType";
    public static final String DATA_CRI_STRING = "Criteria";

    public static final int OPERATION_ADD_UPDATE_INTEGRATION = 1;
    public static final int OPERATION_DELETE_INTEGRATION = 2;

    private static NCMEEIntegrationsListener instance = null;

    private NCMEEIntegrationsListener() {
        registerForResponse();
    }

    public static synchronized NCMEEIntegrationsListener getInstance() {
        if (instance == null) {
            instance = new NCMEEIntegrationsListener();
        }
        return instance;
    }

    private void registerForResponse() {
        try {
            if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
                SPPNOCHandler.getInstance().registerForNotification(2609, this);
            } else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
                NOCServerCommAPI.getInstance().registerForNotification(2609, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Properties setRequest(DataObject dataObject) {
        HashMap<String, Object> notifyMap = (HashMap<String, Object>) dataObject.getObjectData();
        int operationType = (int) notifyMap.get(OPERATION_TYPE_STRING);
        switch (operationType) {
            case OPERATION_ADD_UPDATE_INTEGRATION:
                NCMEEDeviceTemplateListener.getInstance().handleAddUpdateOfTable(notifyMap);
                break;
            case OPERATION_DELETE_INTEGRATION:
                handleDeleteIntegration(notifyMap);
                break;
        }
        return EEFrameworkUtil.sendACKResponse();
    }

    private void handleDeleteIntegration(HashMap<String, Object> notifyMap) {
        try {
            Criteria cri = (Criteria) notifyMap.get(DATA_CRI_STRING);
            DataAccess.delete(cri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getModuleID() {
        return 2609;
    }

    @Override
    public void shutDown() {
        if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
            SPPNOCHandler.getInstance().deRegister(2609);
        } else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
            NOCServerCommAPI.getInstance().deRegister(2609);
        }
    }

}
