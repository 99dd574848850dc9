/*
 * Singleton ModuleListener for the DATA_ACK module ID. setRequest ignores the incoming data and
 * returns null. shutDown deregisters the module from NOCServerCommAPI and resets the static
 * instance and flag, so the next getInstance builds a new handler. registerForResponse asks
 * NOCServerCommAPI to send DATA_ACK notifications to this listener and only prints any failure.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.util.Properties;

public class DMSDataAckHandler implements ModuleListener {
    private static DMSDataAckHandler ackHandler = null;
    public static boolean initialized = false;
    
    private DMSDataAckHandler() {
        OpManagerLogger.DISTOUT.log("Data Acknowledgement Module initialized",1);
    }

    public static synchronized DMSDataAckHandler getInstance()
    {
        if (ackHandler == null) {
            ackHandler = new DMSDataAckHandler();
        }
        return ackHandler;
    }
    
    private void registerForResponse()
    {
        try{
            NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.DATA_ACK,this);
        }catch (Exception exp){
            exp.printStackTrace();
        }
    }
        
    @Override
    public Properties setRequest(DataObject param)
    {        
        return null;
    }
    
    @Override
    public int getModuleID()
    {
        return DataTransferID.DATA_ACK;
    }
    
    @Override
    public void shutDown() {
        NOCServerCommAPI.getInstance().deRegister(getModuleID());
        initialized = false;
        ackHandler = null;
    }
}
