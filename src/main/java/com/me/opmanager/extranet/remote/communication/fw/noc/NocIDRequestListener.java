/*
 * Singleton listener for ID_REQUEST transfers. It passes the first child element of each payload
 * to SPPNOCHandler.processRegionIdRequest and then acknowledges. It registers once, on the first
 * getInstance call. shutDown deregisters it and clears the instance, so the next call registers
 * again.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.Properties;

import org.w3c.dom.Element;

public class NocIDRequestListener implements ModuleListener
{
    private static NocIDRequestListener listen = null;
    
    private NocIDRequestListener() {
        initialize();
    }
    
    public static synchronized NocIDRequestListener getInstance() 
    {
        if(listen == null)
        {
            listen = new NocIDRequestListener();
        }
        return listen;
    }
    
    /**
     * A registration failure is only logged, and the instance is still returned.
     */
    private void initialize() {
        try
        {
            SPPNOCHandler.getInstance().registerForNotification(DataTransferID.ID_REQUEST, this);
        }
        catch(Exception exp)
        {
            OpManagerLogger.DISTERR.fail("Exception while registering for ID Request data from DMS ", exp);
        }
    }
    
    @Override
    public Properties setRequest(DataObject dataObject) 
    {
        SPPNOCHandler handler = SPPNOCHandler.getInstance();
        
        Element element = XmlParseUtil.getFirstChild(dataObject.getElementData());
        
        handler.processRegionIdRequest(element);
       
        return EEFrameworkUtil.sendACKResponse();
    }

    @Override
    public int getModuleID() {
        return DataTransferID.ID_REQUEST;
    }
    
    @Override
    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(DataTransferID.ID_REQUEST);
        listen = null;
    }
}
