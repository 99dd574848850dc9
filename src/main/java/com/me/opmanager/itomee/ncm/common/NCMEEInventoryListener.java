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
 * NCM inventory data (2605) sent to the probe: rows added or updated, or deleted by criteria.
 */
public class NCMEEInventoryListener implements ModuleListener {

    public static final String OPERATION_TYPE_STRING = "OperationType";
    public static final String DATA_CRI_STRING = "Criteria";

    public static final int OPERATION_ADD_UPDATE_INVENTORY = 1;
    public static final int OPERATION_DELETE_INVENTORY = 2;

    private static NCMEEInventoryListener instance = null;

    private NCMEEInventoryListener() {
        registerForResponse();
    }

    public static synchronized NCMEEInventoryListener getInstance() {
        if (instance == null) {
            instance = new NCMEEInventoryListener();
        }
        return instance;
    }

    private void registerForResponse() {
        try {
            if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
                SPPNOCHandler.getInstance().registerForNotification(2605, this);
            } else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
                NOCServerCommAPI.getInstance().registerForNotification(2605, this);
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
            case OPERATION_ADD_UPDATE_INVENTORY:
                NCMEEDeviceTemplateListener.getInstance().handleAddUpdateOfTable(notifyMap);
                break;
            case OPERATION_DELETE_INVENTORY:
                handleDeleteInventory(notifyMap);
                break;
        }
        return EEFrameworkUtil.sendACKResponse();
    }

    private void handleDeleteInventory(HashMap<String, Object> notifyMap) {
        try {
            Criteria cri = (Criteria) notifyMap.get(DATA_CRI_STRING);
            DataAccess.delete(cri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getModuleID() {
        return 2605;
    }

    @Override
    public void shutDown() {
        if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
            SPPNOCHandler.getInstance().deRegister(2605);
        } else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
            NOCServerCommAPI.getInstance().deRegister(2605);
        }
    }

}
