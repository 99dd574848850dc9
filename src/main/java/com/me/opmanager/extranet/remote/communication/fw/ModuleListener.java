package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Properties;

/**
 * Receives data for one module ID.
 */
public interface ModuleListener
{   
    
    /*
     * To push the data received from the DMS to the concerned Module
     */
    public Properties setRequest(DataObject dataObject);
    
    public int getModuleID();
    
    /*
     * To disconnect the Module listener
     */
    public void shutDown();
}
