/*
 * Answers license-count queries that arrive over the NOC channel as notification type 21.
 * setRequest only hands each request to a new thread. That thread parses the request with
 * LicenseQueryUtil, gets an available count from getLicenseCount, wraps it in a LicenseCount XML
 * response and sends it back to the requesting region. getLicenseCount maps numeric request types
 * to LicenseFrameWorkAPI, database-row or URL counts. getCompleteLicenseCountDetails builds a bulk
 * answer over every module type in the probe cache and returns it to the caller instead of sending
 * it.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NocLicenseListener implements ModuleListener {
    private static NocLicenseListener handle = null;
    public static synchronized NocLicenseListener getInstance() {
        if(handle == null) {
            handle = new NocLicenseListener();
        }
        return handle;
    }
    /**
     * Private, so getInstance is the only way to obtain the listener. A registration failure is
     * printed and leaves the instance unregistered.
     */
    private NocLicenseListener() {
        try{
            SPPNOCHandler.getInstance().registerForNotification(21,this);
        }
        catch(Exception exp){
            exp.printStackTrace();
        }
    }
    @Override
    public Properties setRequest(DataObject dataObject) {
        try{
            // The ACK returns at once while the count is computed elsewhere, so failures during
            // processing never reach this ACK. Only a failure to start the thread yields the "21
            // :: message" reply.
            scheduleProcessRequest(dataObject);
        } catch(Exception e) {
            OpManagerLogger.LICENSE_ERR.fail("Unable to process the LicenseCount request. "+e.toString(),null);
            return EEFrameworkUtil.sendACKResponse("21 :: "+e.getMessage());
        }
        return EEFrameworkUtil.sendACKResponse();
    }
    
    @Override
    public int getModuleID() {
        return 21;
    }
    @Override
    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(21);
        // The next getInstance creates and registers a new instance.
        handle = null;
    }

    public void scheduleProcessRequest(final DataObject requestDO){
        final DataObject dataObj = requestDO;
        // Each request gets its own thread, with no pooling and no ordering between requests.
        new Thread(
            new Runnable(){
                public void run(){
                    processRequest(dataObj);
                }
            }
        ).start();
    }

    public DataObject getCompleteLicenseCountDetails(DataObject requestDO){
        try {
            int requestTypeFromProbe = 0;
            int requestIdFromProbe = 0;
            OpManagerLogger.LICENSE_OUT.log("Received request from Central ",4);
            Map<String,Integer> licenseReqProps = LicenseQueryUtil.getInstance().parseLicenseQryRequestXML(requestDO);
            // An unparseable request yields null and no response object.
            if(licenseReqProps == null){
                return null;
            }
            else{
                // If requestType or requestId is missing, unboxing fails. The catch below handles
                // that, and the method returns null.
                requestTypeFromProbe  = licenseReqProps.get("requestType");
                requestIdFromProbe = licenseReqProps.get("requestId");
            }
            Map probeData = new HashMap();
            probeData.put("allLicenseData","true");
            probeData.put("requestID", requestIdFromProbe);
            probeData.put("requestType", requestTypeFromProbe);
            OpManagerLogger.LICENSE_OUT.log("Received request from Central "+" "+ requestTypeFromProbe,4);
            Iterator itr = LicenseQueryUtil.getInstance().modulesForProbeCache.iterator();
            // On the central server, request types 22 and 21 nest a per-module map under the
            // request-type key. In every other case, each cached module type maps to its full
            // count map from getLicenseCount.
            if(NmsUtil.isOPMPlusCentral && (requestTypeFromProbe==22 || requestTypeFromProbe==21))
            {
                Map probeLicenseData = new HashMap();
                if(requestTypeFromProbe==22){
                    while(itr.hasNext()){
                        int requestType = (Integer)itr.next();
                        Map licenseDataDetails = getLicenseCount(requestType);
                        // For type 22, each cached module's available count is stored under its
                        // type. Modules whose lookup gives null or no count are skipped.
                        if(licenseDataDetails != null && licenseDataDetails.get("availableDeviceOrMonitorCnt") != null)
                            probeLicenseData.put(requestType,(int)licenseDataDetails.get("availableDeviceOrMonitorCnt"));
                        // Key 101 is rewritten on each pass. It is therefore present only when the
                        // cache holds at least one module, and it keeps the last call's value.
                        probeLicenseData.put(101,LicenseFrameWorkAPI.getInstance().getServerBundleCountFromAPM());
                    }
              }
              else{
                        // Type 21 takes the allowed counts for all modules in a single call
                        // instead of walking the cache.
                        probeLicenseData = LicenseFrameWorkAPI.getInstance().getAllModulesAllowedCountFromNOC();
                    }

              probeData.put(requestTypeFromProbe,probeLicenseData);

            }
            else{
                while(itr.hasNext()){
                    int requestType = (Integer) itr.next();
                    // Unrecognised module types store null under their key, because
                    // getLicenseCount returns null for them.
                    probeData.put(requestType,(Map) getLicenseCount(requestType));
                }
            }
            DataObject respDO = DataObjectUtil.getDataObject(probeData);
            respDO.setNotificationType(21);
            OpManagerLogger.LICENSE_OUT.log("response send back to Probe :: "+probeData,4);
            return respDO;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void processRequest(DataObject requestDO){
        try {
            String regionId = requestDO.getRegionID();
            Map<String,Integer> licenseReqProps = LicenseQueryUtil.getInstance().parseLicenseQryRequestXML(requestDO);
            if(licenseReqProps != null){
                // requestType and requestId must be present. An unknown type makes getLicenseCount
                // return null, so the lookup below throws; the error is logged and no reply is
                // sent.
                int requestType = licenseReqProps.get("requestType");
                int requestId = licenseReqProps.get("requestId");
                int availableEntityCount = -1;
                Map LicenseMap = getLicenseCount(requestType,regionId,licenseReqProps);
                availableEntityCount = (int)LicenseMap.get("availableDeviceOrMonitorCnt");
                DataObject respDO = createResponseDO(requestType,requestId,availableEntityCount);
                sendResponseToRegional(regionId,respDO);
            }
        } catch(Exception e) {
            OpManagerLogger.LICENSE_ERR.fail("Error while processing the LicenseCount request. "+e.toString(),e);
            e.printStackTrace();
        }
    }

    public Map getLicenseCount(int requestType)
    {
        return getLicenseCount(requestType,null,null);
    }

    public Map getLicenseCount(int requestType,String regionId,Map licenseReqProps)
    {
        // Stays -1 for type 9, and for type 21 off the central server, so those replies report -1.
        int availableEntityCount = -1;
        switch(requestType){
        case 1:
            availableEntityCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(1);
            break;
        case 2:
            availableEntityCount = OpManagerDBUtil.getInstance().getInterfaceCount();
            break;
        // Types 3 and 4 share the count for module 3, and type 24 reuses module 1's count.
        case 3:
        case 4:
            availableEntityCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(3);
            break;
        case 5:
            availableEntityCount = MODBUtil.getInstance().getRowsCount("VHostProps");
            break;
        case 9:
            // Type 9 produces no count. It reloads the central cache or, on other servers, stores
            // the region's reported counts from licenseReqProps.
            if(NmsUtil.isOPMPlusCentral)
                LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
            else{
                LicenseQueryUtil.updataLicenseModuleCount(regionId,licenseReqProps);
            }
            break;
        case 10:
            availableEntityCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(10);
            break;
        case 11:
            availableEntityCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(11);
            break;
        case 12:
            availableEntityCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(12);
            break;
        case 13:
            availableEntityCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(13);
            break;
        case 14:
            availableEntityCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(14);
            break;
        case 15:
            availableEntityCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(15);
            break;
        case 16:
            availableEntityCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(16);
            break;
        case 17:
            availableEntityCount = LicenseQueryUtil.getInstance().getAvailableURLCount();
            break;
        case 20:
            availableEntityCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(20);
            break;
        case 21:
            // On the central server this needs licenseReqProps holding licenseModuleName. Module
            // 23 reads the available element count, and any other module reads its allowed count.
            if(NmsUtil.isOPMPlusCentral){
                int moduleName = (Integer)licenseReqProps.get("licenseModuleName");
                if(moduleName==23){
                    availableEntityCount = LicenseFrameWorkAPI.getInstance().getAvailableElementsCount();
                }
                else{
                    availableEntityCount = LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(moduleName);
                }
            }
            break;
        case 24:
            availableEntityCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(1);
            break;
        default:
            OpManagerLogger.LICENSE_ERR.fail("Invalid requestType : "+requestType,null);
            // Unrecognised types return null rather than a map, so callers must handle a missing
            // result.
            return null;
        }
        Map licenseMap = new HashMap();
        licenseMap.put("availableDeviceOrMonitorCnt", availableEntityCount);
        return licenseMap;
    }

    /**
     * Builds <LicenseCount><Response requestType requestId
     * availableDeviceOrMonitorCnt/></LicenseCount>. For example, type 1, id 7 and count 40 give
     * the attributes "1", "7" and "40".
     */
    public DataObject createResponseDO(int requestType, long requestId,int availableCnt){
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("LicenseCount");
        doc.appendChild(root);
        Element request = doc.createElement("Response");
        request.setAttribute("requestType",String.valueOf(requestType));
        request.setAttribute("requestId", String.valueOf(requestId));
        request.setAttribute("availableDeviceOrMonitorCnt",String.valueOf(availableCnt));
        root.appendChild(request);
        return DataObjectUtil.getDataObject(root);
    }

    public boolean sendResponseToRegional(String probeName, DataObject dataObj) {
        // The probe name doubles as the region ID on the object. The data is sent under module 21,
        // and the transfer's boolean result is returned.
        dataObj.setRegionID(probeName);
        return ITOMEEDataTransfer.getInstance().sendData(probeName,dataObj,21,true);
    }

}
