/*
 * Handles the ID request message a probe server receives from its central server, reading
 * everything from the first child element of the XML payload. A "Database Mismatch" message shuts
 * the region down. Any other message fixes the probe's start ID and MO ID, records the time
 * difference, central database name and time zone, and stores mode flags in eeReqProperties. It
 * then hands the element to a background thread. That thread, performAddition, waits for the
 * TopoAPI handle and may configure a standby central server. It then either creates the regional
 * server object and customer rows or updates the existing object on a warm start, while setRequest
 * acknowledges without waiting for it.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.EEPropsHandler;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.itomee.fw.EEWhitelistHNVUtil;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Implements both the listener callbacks and the DataTransferID constants, which is where
 * ID_REQUEST comes from.
 */
public class SPPIDRequestListener implements ModuleListener, DataTransferID {

    public static final int ModuleID = ID_REQUEST;
    /**
     * Element of the last accepted request, written by setRequest just before the addition thread
     * starts and read by performAddition; Thread.start guarantees the new thread sees this write.
     */
    private Element responseElt;
    /**
     * Mode flags copied from request attributes; the same instance goes to setStaticProps in
     * setRequest and to updateSettingsProps in the thread, and entries from an earlier request
     * stay unless a later one overwrites them.
     */
    Properties eeReqProperties = new Properties();

    @Override
    public Properties setRequest(DataObject dObj) {
        // Object payloads carry nothing this listener reads, so they are acknowledged without
        // touching any session flag.
        if (dObj.getDataType() == DataObject.OBJECT) {
            return EEFrameworkUtil.sendACKResponse();
        }
        
        Element root = dObj.getElementData();
        // Only the first child of the root is read; every attribute below comes from it.
        Element elt = XmlParseUtil.getFirstChild(root);
        try{
            String message = elt.getAttribute("message");
            
            
            String regionID=elt.getAttribute("regionID");
            if(regionID==null||regionID.equals("")){
                regionID = NOCServerCommAPI.getInstance().getRegionID();
            }
            // The mismatch case marks the ID request as failed but the probe as started, then asks
            // for a region shutdown with this message; the other attributes are ignored and no
            // addition thread is started.
            if(message!=null&&!message.equals("")&&message.equals("Database Mismatch")){                
                SPPRegionalSession.ID_REQUEST_STATUS=false;
                SPPRegionalSession.probeStarted = true;
                NOCServerCommAPI.getInstance().shutDownRegion(message, 10, "EE_PROBE_ID_CHECK_FAILURE");
            }else{
                SPPRegionalSession.ID_REQUEST_STATUS=true;
                long startID=-1;
                long moID=-1;
                
                // IDs already stored for this region take precedence over those in the message, so
                // a restarted probe keeps its earlier IDs; the stored pair is used only when both
                // moID and startID exist, otherwise both are parsed from the element and a missing
                // or non-numeric value throws into the catch below.
                Properties p = NmsWrapperUtil.getRegionIDProps(NOCServerCommAPI.getInstance().getRegionID());
                OpManagerLogger.DISTOUT.log("SPPIDRequestListener :: startID , MOID Taken from DB "+p, 3);
                if(p.getProperty("moID")!=null&&p.getProperty("startID")!=null){
                    moID=Long.parseLong(p.getProperty("moID"));
                    startID=Long.parseLong(p.getProperty("startID"));
                }else{
                    startID = Long.parseLong(elt.getAttribute("startID"));
                    moID=Long.parseLong(elt.getAttribute("moID")); 
                }
                // The MO ID doubles as the probe key, for example moID 3000 gives the key "3000".
                String probeKey=moID+"";
                NmsUtil.setBatch_StartID(startID);
                NmsUtil.setNetflowID();
                NmsUtil.setProbeKey(probeKey);
                
                String s;
                if((s = elt.getAttribute("timeDiff"))!=null && !s.equals("")) {
                    //timediff between Central and Probe Server
                    NmsUtil.setTimeDiff(Long.parseLong(s));
                }
                if((s = elt.getAttribute("centralDBName"))!=null && !s.equals("")) {
                   EEPropsHandler.updateProperty(EEPropsHandler.CENTRAL, EEPropsHandler.CENTRAL_DB_NAME, s);
                }
        
                if(elt.getAttribute("CSTimeZone")!=null){
                    NOCServerCommAPI.getInstance().setCSTimeZone(elt.getAttribute("CSTimeZone"));
                }
        
                // Saved only on this success path, so a mismatch never reaches performAddition.
                responseElt=elt;
                
                if((s = elt.getAttribute("liteMode"))!=null && !s.equals("")) {
                    eeReqProperties.setProperty("liteMode", s);
                }
                if((s = elt.getAttribute("scalabilityMode"))!=null && !s.equals("")) {
                    eeReqProperties.setProperty("scalabilityMode", s);
                }
                if((s = elt.getAttribute("unifiedConsoleView"))!=null && !s.equals("")) {
                    eeReqProperties.setProperty("unifiedConsoleView", s);
                }
                if((s = elt.getAttribute("syncBasicSettings"))!=null && !s.equals("")) { 
                    eeReqProperties.setProperty("syncBasicSettings", s);
                }
				
                // The flags are applied statically here and again through updateSettingsProps once
                // the thread runs.
                EESettingsHandler.getInstance().setStaticProps(eeReqProperties);
                // The topology work runs on its own thread because it may block waiting for
                // TopoAPI; its failures never reach the acknowledgement returned below.
                Thread addProbeObject=new Thread(){
                    @Override
                    public void run() {
                        performAddition();
                    }
                };
                addProbeObject.start();
           }
        }catch(Exception e){
            // The request counts as over even on failure, and the exception text goes back in the
            // acknowledgement.
            SPPRegionalSession.ID_REQUEST_OVER=true;
            e.printStackTrace();
            return EEFrameworkUtil.sendACKResponse("Exception while processing id request :: "+e.getMessage()); 
        }
        // Reached on both the mismatch and success paths, possibly before the addition thread has
        // finished.
        SPPRegionalSession.ID_REQUEST_OVER=true;  
        return EEFrameworkUtil.sendACKResponse(); 
    }
    
    
    
    /**
     * Writes the CustomerInfo row, then the CustomerToRegionalServerMap row, then calls
     * addAuthKey; a database failure in either insert is only logged, so the later steps still
     * run.
     */
    private void addCustomerInfoAndCustomerToRegionalMap(Element elt) {
        addCustomerInfo(elt);
        addCustomerToRegionalMap(elt);
        NOCServerCommAPI.getInstance().addAuthKey();
    }

    /**
     * Links the region's MO ID to the customer ID in one CustomerToRegionalServerMap row; both
     * attributes must parse as long, or NumberFormatException leaves this method.
     */
    private void addCustomerToRegionalMap(Element elt) {
        Row mapEntry = new Row("CustomerToRegionalServerMap");
        String moID = elt.getAttribute("moID");
        String customerID = elt.getAttribute("CustomerID");
        mapEntry.set("REGIONALSERVERID", Long.parseLong(moID));
        mapEntry.set("CUSTOMERID", Long.parseLong(customerID));
        
        com.adventnet.persistence.DataObject dobj = new WritableDataObject();
        try{
            dobj.addRow(mapEntry);
            DataAccess.add(dobj);
        }catch(DataAccessException e){
            OpManagerLogger.DISTERR.fail("Exception while adding CustomerToRegionalServerMap between region with moid"+moID+" and customer with ID "+customerID,e);
        }
    }

    /**
     * Inserts one CustomerInfo row keyed by CustomerID, copying name, organisation and contact
     * fields as given; under DOM rules an absent attribute arrives as an empty string.
     */
    private void addCustomerInfo(Element elt) {
        Row customer = new Row("CustomerInfo");
        customer.set("CUSTOMERID", Long.parseLong(elt.getAttribute("CustomerID")));
        customer.set("CUSTOMERNAME", elt.getAttribute("CustomerName"));
        customer.set("ORGANISATION", elt.getAttribute("Organisation"));
        customer.set("CONTACTPERSON", elt.getAttribute("ContactPerson"));
        customer.set("CONTACTEMAIL", elt.getAttribute("ContactEmail"));
        com.adventnet.persistence.DataObject dobj = new WritableDataObject();
        try{
            dobj.addRow(customer);
            DataAccess.add(dobj);
        }catch(DataAccessException e){
            OpManagerLogger.DISTERR.fail("Exception while adding a CustomerInfo with details : "+customer.toString(),e);
        }
        
    }

    /**
     * Reports the ID_REQUEST constant from DataTransferID as this listener's module id.
     */
    @Override
    public int getModuleID() {
        return ModuleID;
    }

    /**
     * Performs no cleanup, and a running addition thread is left to finish.
     */
    @Override
    public void shutDown() {
        
    }
    
    
    
    /**
     * Runs on the thread started by setRequest and relies on responseElt being set before it
     * starts; it returns nothing, and exceptions not caught inside end the thread.
     */
    public void performAddition(){
        Element elt=responseElt;
        TopoAPI topoapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        // The counter starts at -1 and rises once per one-second sleep, so the error first prints
        // after 51 sleeps and, being reset to -1, about every 51 seconds after that; an
        // interrupted sleep skips both the count and the retry.
        int counter=-1;
        // Wait until the TopoAPI handle is available, reporting every 50 attempts
        while(topoapi == null) {
            if (counter == 50) {
                System.err.println("Error : Unable to get TopoAPI handle to save the RegionalServerInfo and CustomerInfo details.");
                counter =-1;
            }
            try {
                Thread.sleep(1000);
                counter++;
            } catch (InterruptedException ie) {
                continue;
            }
            try {
                topoapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        
        // The region name falls back to the locally known region ID when the element has none.
        String regionID=elt.getAttribute("regionID")!=null&&!elt.getAttribute("regionID").equals("")?elt.getAttribute("regionID"):NOCServerCommAPI.getInstance().getRegionID();
        String warmStart=elt.getAttribute("warmStart");
        
        elt.getAttribute("serverRole");
        String PrimaryHost=elt.getAttribute("PrimaryHost");
        String PrimaryPort=elt.getAttribute("PrimaryPort");
        String SecondaryHost=elt.getAttribute("SecondaryHost");
        String SecondaryPort=elt.getAttribute("SecondaryPort");
        
        // Applies the flags gathered by setRequest now that the topology layer is available.
        EESettingsHandler.getInstance().updateSettingsProps(eeReqProperties);
         
        // Standby settings are written only when none is configured yet and all four host and port
        // attributes are non-empty; the switchover interval of 120 and one retry are fixed values,
        // stored in the details, the running API and the database alike.
        if(NOCServerCommAPI.getInstance().getStandByNOCServerName().equals("")&&!PrimaryHost.equals("")&&!PrimaryPort.equals("")&&!SecondaryHost.equals("")&&!SecondaryPort.equals("")){
           NOCServerCommAPI.getInstance().updateNOCDetails("Details", "StandByNOCServerName", SecondaryHost);
           NOCServerCommAPI.getInstance().updateNOCDetails("Details", "StandByNOCServerPort", SecondaryPort);
           NOCServerCommAPI.getInstance().updateNOCDetails("Details", "SwitchOverInterval", "120");
           NOCServerCommAPI.getInstance().updateNOCDetails("Details", "Retries", "1");
           
            
            NOCServerCommAPI.getInstance().setSwitchOverInterval(Integer.parseInt("120"));
            NOCServerCommAPI.getInstance().setRetries(1);
            
            NOCServerCommAPI.getInstance().updateNOCDetailsInDB(SecondaryHost, SecondaryPort, "120","1");
            NOCServerCommAPI.getInstance().update();
            
            // Failover is enabled on the session of the current primary central server, looked up
            // by its name and port.
            SPPRegionalSession session = SPPRegionalHandler.getInstance().getSession(NOCServerCommAPI.getInstance().getNOCServerName(), NOCServerCommAPI.getInstance().getNOCServerPort());
            session.setFailoverFlag(true);
            // Under https the secondary host is also whitelisted under the CENTRAL_SECONDARY
            // label.
            if(NOCServerCommAPI.getInstance().getNOCProtocol().equals("https")){
                EEWhitelistHNVUtil.getInstance().addStanbyHostForWhitelisting("CENTRAL_SECONDARY", SecondaryHost);
            }
        }
        
        // Parsed from the element; the warm-start branch replaces both with stored values before
        // they are used.
        long moID = Long.parseLong(elt.getAttribute("moID"));
        long siteID = Long.parseLong(elt.getAttribute("CustomerID"));
        
        // Creation runs for warmStart "false" or an installation. An element with isInstallation
        // "true" and warmStart "true" runs this branch and the update branch. One matching neither
        // branch still sets the IDs at the end.
        if((warmStart != null && warmStart.equals("false")) || elt.getAttribute("isInstallation").equals("true")) {
            RegionalServerInfo regionalInfoObj = new RegionalServerInfo();
            regionalInfoObj.setName(regionID);
            regionalInfoObj.setType("Region");
            
            regionalInfoObj.setDisplayName(elt.getAttribute("displayName"));
            regionalInfoObj.setMoID(moID);
            // The MO ID is also used as the probe ID.
            regionalInfoObj.setProbeID(moID);
            regionalInfoObj.setSiteID(siteID);
            String s=null;
            if((s = elt.getAttribute("timeZone"))!=null && !s.equals("")) {
                regionalInfoObj.setTimeZone(s);
            }
        
            if((s = elt.getAttribute("ipAddress"))!=null && !s.equals("")) {
                regionalInfoObj.setIpAddress(s);
            }
            if((s = elt.getAttribute("dnsName"))!=null && !s.equals("")) {
                regionalInfoObj.setDnsName(s);
            }
            if((s = elt.getAttribute("timeDiff"))!=null && !s.equals("")) {
                regionalInfoObj.setTimeDiff(Long.parseLong(s));
            }
            if((s = elt.getAttribute("osName"))!=null && !s.equals("")) {
                regionalInfoObj.setOsName(s);
            }
            if((s = elt.getAttribute("webNMS"))!=null && !s.equals("")) {
                regionalInfoObj.setWebNMS(s);
            }
            if((s = elt.getAttribute("readInterval"))!=null && !s.equals("")) {
                regionalInfoObj.setReadInterval(Long.parseLong(s));  
            }
            if((s = elt.getAttribute("writeInterval"))!=null && !s.equals("")) {
                regionalInfoObj.setWriteInterval(Long.parseLong(s));  
            }
            if((s = elt.getAttribute("startID"))!=null && !s.equals("")) {
                regionalInfoObj.setStartID(Long.parseLong(s));  
            }
            if((s = elt.getAttribute("natName"))!=null && !s.equals("")) {
                regionalInfoObj.setNatName(s);  
            }
            if((s = elt.getAttribute("natPort"))!=null && !s.equals("")) {
                regionalInfoObj.setNatPort(Long.parseLong(s));  
            }
            if((s = elt.getAttribute("natProtocol"))!=null && !s.equals("")) {
                regionalInfoObj.setNatProtocol(s);  
            }
            if ((s = elt.getAttribute("pollInterval")) != null && !s.equals("")) {
                regionalInfoObj.setPollInterval(Integer.parseInt(s));
            }
            regionalInfoObj.setLastUpdateTime(System.currentTimeMillis());
            
            // New regional objects start with status polling off.
            regionalInfoObj.setStatusPollEnabled(false);
            // An add failure is only printed, and the MOID and customer rows are still written
            // afterwards.
            try {
                topoapi.addObject(regionalInfoObj);
            }catch(Exception e) {
                e.printStackTrace();
            }
            
            addMoID(moID, elt);
            addCustomerInfoAndCustomerToRegionalMap(elt);
        }
        // A warm start updates the existing object found by region name; its MO and site IDs come
        // from the stored region properties, not the element.
        if(warmStart != null && warmStart.equals("true")) {
            ManagedObject regionMO = null;
            try {
                regionMO = topoapi.getByName(regionID);
            }catch(Exception e) {
                e.printStackTrace();
            }
            RegionalServerInfo regionalInfoObj =(RegionalServerInfo) regionMO;
            Properties p = NmsWrapperUtil.getRegionIDProps(NOCServerCommAPI.getInstance().getRegionID());
            moID=Long.parseLong(p.getProperty("moID"));
            siteID=Long.parseLong(p.getProperty("siteID"));
            
            
            regionalInfoObj.setType("Region");
            
            regionalInfoObj.setDisplayName(elt.getAttribute("displayName"));
            regionalInfoObj.setMoID(moID);
            // The start ID is first set to the MO ID and replaced only if the element carries a
            // non-empty startID.
            regionalInfoObj.setStartID(moID);
            regionalInfoObj.setProbeID(moID);
            regionalInfoObj.setSiteID(siteID);
            
            
            
            String s=null;
            if((s = elt.getAttribute("timeZone"))!=null && !s.equals("")) {
                regionalInfoObj.setTimeZone(s);
            }
        
            if((s = elt.getAttribute("ipAddress"))!=null && !s.equals("")) {
                regionalInfoObj.setIpAddress(s);
            }
            if((s = elt.getAttribute("dnsName"))!=null && !s.equals("")) {
                regionalInfoObj.setDnsName(s);
            }
            if((s = elt.getAttribute("timeDiff"))!=null && !s.equals("")) {
                regionalInfoObj.setTimeDiff(Long.parseLong(s));
            }
            if((s = elt.getAttribute("osName"))!=null && !s.equals("")) {
                regionalInfoObj.setOsName(s);
            }
            if((s = elt.getAttribute("webNMS"))!=null && !s.equals("")) {
                regionalInfoObj.setWebNMS(s);
            }
            if((s = elt.getAttribute("readInterval"))!=null && !s.equals("")) {
                regionalInfoObj.setReadInterval(Long.parseLong(s));  
            }
            if((s = elt.getAttribute("writeInterval"))!=null && !s.equals("")) {
                regionalInfoObj.setWriteInterval(Long.parseLong(s));  
            }
            if((s = elt.getAttribute("startID"))!=null && !s.equals("")) {
                regionalInfoObj.setStartID(Long.parseLong(s));  
            }
            if ((s = elt.getAttribute("pollInterval")) != null && !s.equals("")) {
                regionalInfoObj.setPollInterval(Integer.parseInt(s));
            }
            
            try {
                topoapi.updateObject(regionalInfoObj, true, false);
            }catch(Exception e) {
                e.printStackTrace();
            }
            
            try{
                // Probe status follows serverMode, and failures are printed so the final steps
                // still run.
                if(elt.getAttribute("serverMode")!=null){
                    NmsWrapperUtil.updateProbeStatus(regionID, elt.getAttribute("serverMode"));
                }
            }catch(Exception e){
                e.printStackTrace();
            }                    
        }
        
        // Runs after either branch: the cache is reinitialised, and the topology database takes
        // the moID and siteID chosen above, the stored ones on a warm start.
        OpmeeHandler.getInstance().reInitializeCache();
        DBServer.topodb.setProbeID(moID);
        DBServer.topodb.setSiteID(siteID);
       
                   
    }
    /**
     * Persists the MO ID as a MANAGEDOBJECTID row; database errors are logged through DISTERR and
     * any other exception is printed, so the caller continues either way.
     */
    private void addMoID(long moID, Element elt) {
        Row row = new Row("MANAGEDOBJECTID");
        row.set("MOID", moID);
        com.adventnet.persistence.DataObject dO = new WritableDataObject();
        try {
            dO.addRow(row);
            DataAccess.add(dO);
        }catch(DataAccessException e1) {
            OpManagerLogger.DISTERR.fail("Exception while persisting MOID for the RegionalServerInfo : "+moID,e1);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
