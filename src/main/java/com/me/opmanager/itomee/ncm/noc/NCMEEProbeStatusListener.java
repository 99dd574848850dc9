/*
 * Records the up or down status that probes report over the NOC transport. One lazily created
 * instance registers for NCM_PROBE_STATUS_UPDATE when constructed. Each payload is a boolean,
 * which is applied to the probe named by the region id and then acknowledged.
 */
package com.me.opmanager.itomee.ncm.noc;

import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.Properties;

public class NCMEEProbeStatusListener implements ModuleListener {

    /**
     * Singleton cleared by shutDown so that a later getInstance registers again.
     */
    private static NCMEEProbeStatusListener instance = null;

    private NCMEEProbeStatusListener() {
        registerForResponse();
    }

    public static synchronized NCMEEProbeStatusListener getInstance() {
        if (instance == null) {
            instance = new NCMEEProbeStatusListener();
        }
        return instance;
    }

    private void registerForResponse() {
        try {
            SPPNOCHandler.getInstance().registerForNotification(DataTransferID.NCM_PROBE_STATUS_UPDATE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Properties setRequest(DataObject dataObject) {
        // The payload must be a Boolean: a null or another type throws out of setRequest before
        // any acknowledgement.
        boolean status = (boolean) dataObject.getObjectData();
        String probeName = dataObject.getRegionID();
        NCMEEUtil.getInstance().updateProbeStatus(probeName, status);
        return EEFrameworkUtil.sendACKResponse();
    }

    @Override
    public int getModuleID() {
        return DataTransferID.NCM_PROBE_STATUS_UPDATE;
    }

    @Override
    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(DataTransferID.NCM_PROBE_STATUS_UPDATE);
        instance = null;
    }

}
