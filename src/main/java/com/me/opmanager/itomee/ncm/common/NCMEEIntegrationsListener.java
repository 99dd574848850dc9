/*
 * Listener for NCM integration data transfers. It only registers and deregisters for its transfer
 * ID according to server role, and passes each message to the device-template listener for
 * handling.
 */
package com.me.opmanager.itomee.ncm.common;

import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;

import java.util.Properties;

/**
 * NCM integration data (2609) sent between central and probes: rows added or updated, or deleted by criteria.
 */
public class NCMEEIntegrationsListener implements ModuleListener {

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
            // Uses the same role test as NCMEEDeviceTemplateListener: role 1 registers with
            // SPPNOCHandler, role 2 with NOCServerCommAPI, and anything else registers nothing.
            if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
                SPPNOCHandler.getInstance().registerForNotification(DataTransferID.NCM_INTEGRATION_DATA_DISTRIBUTION, this);
            } else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
                NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.NCM_INTEGRATION_DATA_DISTRIBUTION, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Operation 1 adds or updates rows, 2 deletes by criteria, as for device templates.
     */
    @Override
    public Properties setRequest(DataObject dataObject) {
        // The shared handling looks only at the payload map, not at the transfer ID, so
        // integration rows are added, updated or deleted exactly as templates are. Calling
        // getInstance here also creates the device-template listener, and registers it for its own
        // transfer, if it does not exist yet.
        return NCMEEDeviceTemplateListener.getInstance().setRequest(dataObject);
    }

    @Override
    public int getModuleID() {
        return DataTransferID.NCM_INTEGRATION_DATA_DISTRIBUTION;
    }

    @Override
    public void shutDown() {
        if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
            SPPNOCHandler.getInstance().deRegister(DataTransferID.NCM_INTEGRATION_DATA_DISTRIBUTION);
        } else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
            NOCServerCommAPI.getInstance().deRegister(DataTransferID.NCM_INTEGRATION_DATA_DISTRIBUTION);
        }
        // Clearing the instance lets a later getInstance register again. The device-template
        // listener is not shut down here and stays registered.
        instance = null;
    }

}
