/*
 * Handles license traffic between this server and the central server over communication module 21.
 * Callers such as getLicenseCountDetails send an XML request tagged with a request ID. They then
 * poll a shared response map every 200 ms until setRequest, run when the central server's reply
 * arrives, stores the matching reply or the deadline passes. Replies marked as all-license data
 * are also cached with their fetch time, so repeated login-related requests on one thread can be
 * answered locally for five minutes. Other map messages from the central server are instructions:
 * a device count status update or a new probe status poll interval.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.fa.server.FirewallLicenseManager;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.utils.IfInfo;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.netutils.spm.util.SPMUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.TimeoutException;
import com.manageengine.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.probe.ProbeStatusUpdater;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.sql.PreparedStatement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RegionalLicenseListener implements ModuleListener {

    /**
     * Singleton instance; shutDown clears it, so the next getInstance creates a new listener and
     * registers it again.
     */
    private static RegionalLicenseListener handle = null;
    /**
     * Maps each pending request ID to the time in milliseconds after which its caller stops
     * waiting; the entry is added before sending and removed when the wait ends, whether by reply
     * or by timeout.
     */
    private static Map<Integer, Long> requestQueue = new HashMap();
    /**
     * Maps request ID to reply map; setRequest writes it when a reply arrives, and the caller
     * polling in getLicenseCountDetails removes its own entry.
     */
    private static Map<Integer, Map<String, Integer>> responseQueue = new HashMap();

    /**
     * Synchronized so that concurrent first calls create and register only one instance.
     */
    public synchronized static RegionalLicenseListener getInstance() {
        if (handle == null) {
            handle = new RegionalLicenseListener();
          
        }
        return handle;
    }

    /**
     * Registers for module 21 notifications, the same ID getModuleID reports; a failure is only
     * printed, which leaves an instance that receives no replies.
     */
    private RegionalLicenseListener() {
        try {
            NOCServerCommAPI.getInstance().registerForNotification(21, this);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Data type 0 means the payload is a Java map; any other type is parsed as an XML license
     * query reply. Either kind of reply is stored in responseQueue under its request ID, which
     * releases the polling caller. Every path returns an acknowledgement, and that acknowledgement
     * carries an error message if processing threw.
     */
    public Properties setRequest(DataObject dataObject) {
        try {
            
            if(dataObject.getDataType()==0) {
                
                OpManagerLogger.LICENSE_OUT.log("Object Type data is received from Central ",4);
                Map data= (Map)dataObject.getObjectData();
                OpManagerLogger.LICENSE_OUT.log("Data from Central :: "+data,4);
                if(data.containsKey("allLicenseData")) {
                                    // For an all-license reply, the waiting caller receives only
                                    // the entry for its own request type. For example, requestType
                                    // 1 stores data.get(1) under the request ID, while the whole
                                    // map becomes the cache.
                                    int reqType = (int)data.get("requestType");
                                    responseQueue.put((int)data.get("requestID"), (Map)data.get(reqType));
                                    // The full map replaces the cache and lastFetchedTime restarts
                                    // the five-minute window, except for request type 21 on an OPM
                                    // Plus probe.
                                    if(!(NmsUtil.isOPMPlusProbe && reqType == 21)) {
                                    licenseDataFromCentral   = data;
                                    lastFetchedTime = System.currentTimeMillis();

                                    }
                } else if(dataObject.isDataAvailable()) { 

                // Map messages without the all-license marker are instructions from the central
                // server, not replies to a waiting caller.
                processData(data);

                }
                return EEFrameworkUtil.sendACKResponse();
            }
            
            // When parsing yields null, nothing is stored, so the caller waiting on that request
            // ID is not released.
            Map<String, Integer> licenseProps = LicenseQueryUtil.getInstance().parseLicenseQryResponseXML(dataObject);
            if (licenseProps != null) {
                responseQueue.put((Integer) licenseProps.get("requestId"), licenseProps);
            }
        } catch (Exception e) {
            OpManagerLogger.LICENSE_ERR.fail("Error while processing the LicenseCount request. " + e.toString(), null);
            e.printStackTrace();
            return EEFrameworkUtil.sendACKResponse("21 :: Error while processing the LicenseCount request : " + e.getMessage());
           
        }
        return EEFrameworkUtil.sendACKResponse();
    }

    /**
     * Acts on the requestType of a central instruction. Type 1 passes the nested "data" map to the
     * device count status update, and type 8 changes the region poll interval. Any other value is
     * only logged.
     */
    public void processData(Map requestDetails) {
        int reqType = (int) requestDetails.get("requestType");
        switch(reqType){
            case 1:
                LicenseQueryUtil.getInstance().updateDeviceCountStatusInfo((Map) requestDetails.get("data"));
                break;
            case 8 : 
                 PreparedStatement ps = null;
                 try{
                    // Writes the new interval to every ManagedObject row of type Region.
                    String query = "UPDATE ManagedObject SET POLLINTERVAL= ? WHERE TYPE='Region'";
                    int interval = (int)requestDetails.get("interval");
                    ps = NmsUtil.relapi.getPreparedStatement(query);
                    ps.setInt(1, interval);
                    ps.executeUpdate();
                    // The updater task is removed, given the new interval and scheduled for 10000
                    // ms from now, so the first poll at the new rate comes about ten seconds after
                    // the message.
                    ProbeStatusUpdater updater = ProbeStatusUpdater.getInstance();
                    Scheduler scheduler = Scheduler.getScheduler("probeStatusUpdater");
                    scheduler.removeTask(updater);
                    updater.setStatusUpdateTime(interval);
                    scheduler.scheduleTask(updater,
                        System.currentTimeMillis()+ 10000);
                 }catch(Exception ex){
                        OpManagerLogger.LICENSE_ERR.fail("[RegionalLicenseListener] Error while reschdule the probe status poll. ", ex);
                 }finally{
                    // A failure while closing is ignored, because the update has already run or
                    // failed by this point.
                    if(ps != null){
                        try{
                        ps.close();
                        }catch(Exception e){
                            // do nothing
                        }
                    }
                 }
                break;
            default : 
                OpManagerLogger.LICENSE_ERR.fail("[RegionalLicenseListener] invalid requestType received. "+reqType, null);
        }
    }

    /**
     * Same module ID that the constructor registers for and that shutDown deregisters.
     */
    public int getModuleID() {
        return 21;
    }

    /**
     * Last all-license map from the central server, keyed by request type; it is read only for
     * login-related calls within the five-minute window.
     */
    private Map licenseDataFromCentral = new HashMap();

    /**
     * Time in milliseconds when the cache was last replaced; it starts at 0, so the first
     * login-related call always fetches.
     */
    private long lastFetchedTime = 0;

    private static final long FIVE_MINUTES =  5*60*1000;

/**
 * Static and reset at the start of every getLicenseCountDetails call. It records whether that call
 * came from the license details API, the index or login page, or was flagged with islogincall.
 */
private static boolean isLoginCall = false;

/**
 * Thread that last triggered a full cache refresh; a cache hit requires the same thread, so a
 * login-related call on another thread refreshes the cache again.
 */
private long prevThreadID = 0;

    /**
     * Blocks until the reply for a new request ID arrives, or returns a cached entry. Throws
     * CommunicationException when the request could not be sent and TimeoutException when no reply
     * came before the deadline.
     */
    public Map<String, Integer> getLicenseCountDetails(int requestType, Map requestProps) throws CommunicationException, com.adventnet.nms.util.TimeoutException {
        isLoginCall= false;
        DataObject dataObj = null;
        int requestId = LicenseQueryUtil.getInstance().getRequestId();
        OpManagerLogger.LICENSE_OUT.log("Fetching License from Central ::  last Fetched Time "+new Date(lastFetchedTime),4);        

        // Without thread-local properties, a call is never treated as login-related.
        if( APIThreadLocal.get() != null) {
             Properties threadProps = (Properties) APIThreadLocal.get();
             OpManagerLogger.LICENSE_OUT.log("RegionalLicenseListener.getLicenseCountDetails() ::  isLoginCall :: "+threadProps.getProperty("islogincall","false") + " URL:"+threadProps.getProperty("url"),4);        
             if("/client/api/json/admin/licenseDetails".equals(threadProps.getProperty("url")) || "/apiclient/ember/index.jsp".equals(threadProps.getProperty("url")) || "/apiclient/ember/Login.jsp".equals(threadProps.getProperty("url"))){
                 isLoginCall = true;
             }else if(threadProps.getProperty("islogincall","false").equals("true")){
                 isLoginCall = true;
             } 
        } 

        long currentThreadID = Thread.currentThread().getId();

        OpManagerLogger.LICENSE_OUT.log("RegionalLicenseListener.getLicenseCountDetails() ::  isLoginCall :: "+isLoginCall,4); 

// login calls on the same thread reuse the cached license data for up to five minutes
if(isLoginCall && LicenseQueryUtil.getInstance().modulesForProbeCache.contains(requestType))
{
           // A cache hit needs data fetched within the last 300000 ms and the thread that
           // refreshed it. If thread 42 fetched at time T, a call from thread 42 at T+299 s can
           // use the cache, while one at T+301 s asks again.
           if( lastFetchedTime >= System.currentTimeMillis()-FIVE_MINUTES && prevThreadID == currentThreadID) {
                    if( licenseDataFromCentral.containsKey(requestType) && (licenseDataFromCentral.get(requestType) != null)) {
                        OpManagerLogger.LICENSE_OUT.log("returning Data from Cache :: "+licenseDataFromCentral,4);
                        return (Map) licenseDataFromCentral.get(requestType);
                 }else{
                    // The cache is fresh but lacks this type, so only this type is requested,
                    // leaving the cache and prevThreadID unchanged.
                    OpManagerLogger.LICENSE_OUT.log("Sendng request to Central for a specific Request Type "+requestType,4);
                    dataObj = createLicenseCountDO(requestType, requestId, requestProps);
                 }
           }else{
                // The cache is stale or owned by another thread, so all license data is requested;
                // setRequest refreshes the cache when the reply arrives, and this thread becomes
                // the owner.
                OpManagerLogger.LICENSE_OUT.log("Sendng request to Central for updating the cache",4);
                dataObj = createLicenseCountDO(requestType, requestId, requestProps, true);
                prevThreadID = currentThreadID;
           }
}else {
                OpManagerLogger.LICENSE_OUT.log("Sending request to Central for a specific Request Type "+requestType,4);
                dataObj = createLicenseCountDO(requestType, requestId, requestProps);
           }
        // getTimeOut is multiplied by 1000, so it is taken in seconds. A value of 30 sets a
        // deadline 30000 ms ahead, which allows about 150 polls at 200 ms.
        long expireTime = System.currentTimeMillis() + LicenseQueryUtil.getInstance().getTimeOut() * 1000;
        requestQueue.put(requestId, expireTime);
        boolean isRequestSend = sendLicenseCountRequestToNOC(dataObj);
        // If sending failed, the loop is skipped and the call fails at once instead of waiting.
        while (isRequestSend && System.currentTimeMillis() < expireTime) {
            if (responseQueue.containsKey(requestId)) {

                // Removing the reply means each response is handed to its caller only once.
                Map<String, Integer> responseProps = responseQueue.remove(requestId);
                requestQueue.remove(requestId);
                return responseProps;
            }
            try {
                // An interrupt is only logged, and polling continues until the deadline.
                Thread.sleep(200);
            } catch (Exception ex) {
              OpManagerLogger.LICENSE_ERR.fail(" Waiting thread throws Interrupted Exception ", ex);              
            }
        }
        // Clears the pending entry on both failure paths; the exception type depends on whether
        // the request was sent.
        requestQueue.remove(requestId);
        if (!isRequestSend) {
            throw new CommunicationException("Failed to send license count request. DMS server may be down.");
        } else {
           throw new  TimeoutException("Timeout exceed. Unable to get license count from Central server. ");
        }
    }

    /**
     * Returns only availableDeviceOrMonitorCnt; if the reply lacks that key, unboxing null throws
     * NullPointerException to the caller.
     */
    public int getLicenseCount(int requestType, Map requestProps) throws CommunicationException, TimeoutException {
        Map<String, Integer> responseProps = getLicenseCountDetails(requestType, requestProps);
        return responseProps.get("availableDeviceOrMonitorCnt");
    }

    /**
     * Count request without the all-license flag.
     */
    public DataObject createLicenseCountDO(int requestType, long requestId, Map additionalProps) {
        return createLicenseCountDO(requestType, requestId, additionalProps, false);
    }

    /**
     * Builds a LicenseCount root holding one Request element. additionalProps entries are written
     * after the fixed attributes, so a key with the same name replaces them.
     * getAllowedOrUsedModuleCountFromNOC sets getAllLicenseData this way, even though the flag it
     * passes is false.
     */
    public DataObject createLicenseCountDO(int requestType, long requestId, Map additionalProps, boolean getAllLicenseData) {
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("LicenseCount");
        doc.appendChild(root);
        Element request = doc.createElement("Request");
        request.setAttribute("requestType", String.valueOf(requestType));
        request.setAttribute("requestId", String.valueOf(requestId));
        
        if(getAllLicenseData) {
                request.setAttribute("getAllLicenseData",    "true");
            }
        
        if (additionalProps != null) {
            Set<Map.Entry<String, String>> values = additionalProps.entrySet();
            Iterator ite = values.iterator();
            while (ite.hasNext()) {
                Map.Entry<String, String> prop = (Map.Entry<String, String>) ite.next();
                request.setAttribute(prop.getKey(), prop.getValue());
            }
        }
        root.appendChild(request);
        return DataObjectUtil.getDataObject(root);
    }

    /**
     * Returns false without sending while the central server is marked unreachable; otherwise it
     * returns the result of sending on module 21.
     */
    public boolean sendLicenseCountRequestToNOC(DataObject dataObj) {
        NOCServerCommAPI.getInstance().getNOCServerName();
          if(!SPPRegionalSession.centralStatus){
             return false;
        }
        return ITOMEEDataTransfer.getInstance().sendData(dataObj, 21, 0);
    }

    /**
     * Snapshot of locally managed counts for every licensed module, each stored as a string
     * attribute of one Request element; it is used when module is -1.
     */
    private DataObject createLicenseDetailsDO(int requestType, long requestId) {
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("LicenseData");
        doc.appendChild(root);
        Element request = doc.createElement("Request");
        request.setAttribute("requestType", String.valueOf(requestType));
        request.setAttribute("requestId", String.valueOf(requestId));
        int userCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(19);
        request.setAttribute("userCount", userCount + "");
        int rackCount  = WinDomainDiscoveryUtil.getInstance().getNumberOfRacks();
        request.setAttribute("rackCount", rackCount + "");
        int nfaIntfCount = (int) IfInfo.getIfInfoInstance().getManagedIfAndAPCountFromDB();
        request.setAttribute("nfaIntfCount", nfaIntfCount + "");
        int dpiEngineCount = (int) IfInfo.getIfInfoInstance().getManagedDPIEngineCountFromDB();
        request.setAttribute("dpiEngineCount", dpiEngineCount + "");


        int ncmDeviceCount = OpManagerDBUtil.getInstance().getNCM_ManagedDeviceCount();
        request.setAttribute("ncmDeviceCount", ncmDeviceCount + "");

        int fwaDeviceCount = FirewallLicenseManager.getInstance().getManagedDeviceCount();
        request.setAttribute("fwaDeviceCount", fwaDeviceCount + "");

        String ipamIPCount = OpUtilsLicenseManager.getManagedIPsCount();
        request.setAttribute("ipamIPCount", ipamIPCount + "");

        long spmPortCount = SPMUtil.addedPortCount();
        request.setAttribute("spmPortCount", spmPortCount + "");
        
        int storageDiskCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(15);
        request.setAttribute("storageDiskCount", storageDiskCount + "");
        
        root.appendChild(request);
        return DataObjectUtil.getDataObject(root);
    }

    /**
     * Module -1 gives the full snapshot, and 10, 11, 12, 13, 14 and 20 each give one count. Any
     * other value returns null, so sendLicenseDataToNOC sends nothing.
     */
    private DataObject createLicenseDetailsDO(int requestType, long requestId, int module) {
        if (module == -1) {
            return createLicenseDetailsDO(requestType, requestId);
        }
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("LicenseData");
        doc.appendChild(root);
        Element request = doc.createElement("Request");
        request.setAttribute("requestType", String.valueOf(requestType));
        request.setAttribute("requestId", String.valueOf(requestId));

        switch (module) {
            case 10:
                int nfaIntfCount = (int) IfInfo.getIfInfoInstance().getManagedIfAndAPCountFromDB();
                request.setAttribute("nfaIntfCount", nfaIntfCount + "");
                root.appendChild(request);
                break;
            case 11:
                int ncmDeviceCount = OpManagerDBUtil.getInstance().getNCM_ManagedDeviceCount();
                request.setAttribute("ncmDeviceCount", ncmDeviceCount + "");
                root.appendChild(request);
                break;
            case 12:
                FirewallLicenseManager.getInstance().resetDeviceLicense();// to reset the cache and get the current count.
                int fwaDeviceCount = FirewallLicenseManager.getInstance().getManagedDeviceCount();
                request.setAttribute("fwaDeviceCount", fwaDeviceCount + "");
                root.appendChild(request);
                break;
            case 13:
                String ipamIPCount = OpUtilsLicenseManager.getManagedIPsCount();
                request.setAttribute("ipamIPCount", ipamIPCount + "");
                root.appendChild(request);
                break;
            case 14:
                String spmPortCount = OpUtilsLicenseManager.getManagedPortsCount();
                request.setAttribute("spmPortCount", spmPortCount + "");
                root.appendChild(request);
                break;
            case 20:
                int dpiEngineCount = (int) IfInfo.getIfInfoInstance().getManagedDPIEngineCountFromDB();
                request.setAttribute("dpiEngineCount", dpiEngineCount + "");
                root.appendChild(request);
                break;
            default:
                return null;
        }

        return DataObjectUtil.getDataObject(root);
    }

    /**
     * Carries only the request type and ID.
     */
    private DataObject createElementBasedLicenseDetailsDO(int requestType, long requestId, int module){
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("LicenseData");
        doc.appendChild(root);
        Element request = doc.createElement("Request");
        request.setAttribute("requestType", String.valueOf(requestType));
        request.setAttribute("requestId", String.valueOf(requestId));

        root.appendChild(request);
        return DataObjectUtil.getDataObject(root);
    }



    /**
     * Returns false without sending in three cases: the central server is down, an OPM Plus probe
     * is asked for any request type other than 9, or no payload could be built for the module.
     */
    public boolean sendLicenseDataToNOC(int requestType, long requestId, int module) {
        DataObject dataObj = null;
          if(!SPPRegionalSession.centralStatus){
             return false;
        }
        if(NmsUtil.isOPMPlusProbe){
            if(requestType != 9){
                return false;
            }
            OpManagerLogger.LICENSE_OUT.log("RegionalLicenseListener.sendLicenseDataToNOC() :: module :: "+module,4); 
            dataObj = createElementBasedLicenseDetailsDO(requestType,requestId,module);
        } else {
            dataObj = createLicenseDetailsDO(requestType, requestId, module);
        }
        if (dataObj == null) {
            return false;
        }
        return ITOMEEDataTransfer.getInstance().sendData(dataObj, 21,
                0);
    }


    /**
     * Works only on OPM Plus probes and returns 0 elsewhere. Sends the module number as
     * licenseModuleName and returns the allowed count. Any failure, including a timeout or a reply
     * without availableDeviceOrMonitorCnt, is logged and yields 0.
     */
    public int getAllowedModuleCountFromNOC(int requestType, int module) {
        try {
            if(!NmsUtil.isOPMPlusProbe){
                return 0;
            }
        OpManagerLogger.LICENSE_OUT.log("RegionalLicenseListener.getAllowedModuleCountFromNOC() ::  module :: "+module,4);               
        Map<String,String> requestProps  = new HashMap();
        requestProps.put("licenseModuleName",module+"");
        Map<String, Integer> responseProps  = getLicenseCountDetails(requestType,requestProps);
        int allowedCount = responseProps.get("availableDeviceOrMonitorCnt");
        OpManagerLogger.LICENSE_OUT.log("RegionalLicenseListener.getAllowedModuleCountFromNOC() ::  module :: "+module+" allowedCount :: "+allowedCount,4);                                  
        return allowedCount;
        } catch(Exception ex) {
            OpManagerLogger.LICENSE_ERR.fail("RegionalLicenseListener.getAllowedModuleCountFromNOC() :: Error occurred while fetching module count from NOC  ", ex);
        }
        return 0;

    }
    
        /**
         * Works only on OPM Plus probes. Asks for all license data through the request props and
         * returns the whole reply map, or null off a probe or on any failure.
         */
        public Map<String, Integer> getAllowedOrUsedModuleCountFromNOC(int requestType) {
        try {
            if(!NmsUtil.isOPMPlusProbe){
                return null;
            }
        OpManagerLogger.LICENSE_OUT.log("RegionalLicenseListener.getAllowedOrUsedModuleCountFromNOC() ::  requestType :: "+requestType,4);               
        Map<String,String> requestProps  = new HashMap();
        requestProps.put("getAllLicenseData", "true");
        Map<String, Integer> responseProps  = getLicenseCountDetails(requestType,requestProps);
        OpManagerLogger.LICENSE_OUT.log("RegionalLicenseListener.getAllowedModuleCountFromNOC() ::  requestType :: "+requestType+" responseProps :: "+responseProps, 4);
        return responseProps;
        } catch(Exception ex) {
            OpManagerLogger.LICENSE_ERR.fail("RegionalLicenseListener.getAllowedOrUsedModuleCountFromNOC() :: Error occurred while fetching module count from NOC  ", ex);
        }
        return null;
    }

    /**
     * Stops module 21 notifications and drops the singleton, so a later getInstance builds and
     * registers a new listener.
     */
    public void shutDown() {
        NOCServerCommAPI.getInstance().deRegister(21);
        handle = null;
    }
}
