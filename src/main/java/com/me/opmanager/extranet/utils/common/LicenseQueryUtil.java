/*
 * Applies license files, sends them to probe servers and works out how many licensed entities
 * (devices, interfaces, URLs, disks, ports and more) are in use, picking the source of each count
 * by server role. applyLicense splits a bundled license document into per-product files and
 * validates the result through FailOverUtil. It then refreshes addon monitors, the edition flag
 * and the static exceed flags through updateDeviceAndIntfCount. License files reach probes as
 * download data objects built under the read lock of licenserwLock; a failed send is stored in the
 * LicenseUpdateDetails table and resent later by checkAndUpdateLicenseToProbe. Most count getters
 * ask the central server through RegionalLicenseListener when the role is 2 and
 * SPPRegionalSession.centralStatus is set, and fall back to local database or cache counts on
 * error, while on role 1 several of them sum the per-probe values that updataLicenseModuleCount
 * caches in licenseData.
 */
package com.me.opmanager.extranet.utils.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.fa.server.FirewallLicenseManager;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.itom.framework.msp.CustomerSelection;
import com.adventnet.me.opmanager.exchange.ExchangeMonitoringUtil;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCLicenseUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.netflow.utils.IfInfo;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.nms.util.CheckLicense;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.LicenseValidatorIfc;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.manageengine.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.manageengine.opmanager.server.util.OpManagerLicenseUtil;
import com.me.opmanager.extranet.remote.communication.di.noc.NocLicenseListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalLicenseListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.noc.NocDownloadHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opstor.license.SANLicenseChecker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements LicenseValidatorIfc. The instance fields (timeout, probe module list and both locks)
 * live on the single object from getInstance, while the exceed flags, the request counter and the
 * per-probe count cache are static and shared by every caller in the JVM.
 */
public class LicenseQueryUtil implements LicenseValidatorIfc {

    /**
     * Module codes used as the first argument to LicenseFrameWorkAPI and RegionalLicenseListener
     * count lookups. The same numbers fill modulesForProbeCache and are sent by
     * pushLicenceModuleCountToNOC, so changing a value changes what the other side is asked for.
     */
    public static final int DEVICE_COUNT = 1;
    public static final int INTERFACE_COUNT = 2;
    public static final int IPSLA_MONITOR_COUNT = 3;
    public static final int VOIP_MONITOR_COUNT = 4;
    public static final int VIRTUALHOST_COUNT = 5;
    public static final int IPSLA_MONITOR_DELETE_REQUEST = 6;
    public static final int VOIP_MONITOR_DELETE_REQUEST = 7;
    public static final int PROBE_STATUS_POLL_UPDATE = 8;
    public static final int MODULE_COUNT = 9;
    public static final int NFA_INTERFACE_COUNT = 10;
    public static final int NCM_DEVICE_COUNT = 11;
    public static final int NCM_MIN_DEVICE_COUNT = 2;
    public static final int FWA_DEVICE_COUNT = 12;
    public static final int IPAM_IP_COUNT = 13;
    public static final int SPM_PORT_COUNT = 14;
    public static final int STORAGE_DISK_COUNT = 15;
    public static final int WIRELESS_MONITORING = 16;
    public static final int URL_COUNT = 17;
    public static final int NBA_INTERFACE_COUNT  = 18;
    public static final int USERS_COUNT  = 19;
    public static final int DPI_ENGINE = 20;
    public static final int ALLOWED_MODULE_COUNT = 21;
    public static final int USED_MODULE_COUNT = 22;
    public static final int ELEMENTS_COUNT = 23;
    public static final int RMM_ENDPOINTS_COUNT = 24;
    public static final int PLAIN_SQL_QUERY = 200;
    /**
     * Addon name passed to LicenseUtil both for the virtual host limit in getAllowedVHostsCount
     * and, on role 2, for deciding whether virtual polled data is activated after a license is
     * applied.
     */
    public static final String VIRTUAL_DEVICES_MONITORING = "VirtualDevicesMonitoring";

    public static final int NETWORK_BUNDLE = 100;
    public static final int SERVER_BUNDLE = 101;
    public static final int STORAGE_BUNDLE = 102;

    /**
     * Timeout in seconds, 60 by default; within this class it is only stored and returned through
     * getTimeOut and setTimeOut.
     */
    private int timeout_in_seconds = 60;
    /**
     * Static flags set by updateDeviceAndIntfCount and updateDeviceCountStatusInfo and read
     * through isDeviceCountExceed and isIntfCountExceed; they start false and hold their last
     * value until one of those methods runs again.
     */
    private static boolean deviceCountExceed = false;  
    private static boolean intfCountExceed = false;
    /**
     * Set once at class load when the plugin migration marker file exists in the configuration
     * directory. When true, the role 2 branches of the NFA, NCM, IPAM, SPM and storage disk
     * getters skip the central server and use local counts.
     */
    public static boolean migratedFrom11600 = false;
    /**
     * Raw list of boxed module codes filled by initializeLicenseList on central and probe servers;
     * it stays empty on other servers.
     */
    public List modulesForProbeCache = new ArrayList();
    /**
     * Per-probe usage counts keyed by probe name and then by count name such as ncmDeviceCount.
     * Filled by updataLicenseModuleCount, read back by the getProbe getters, and summed by the
     * role 1 branches of the NCM, FWA, IPAM and SPM getters.
     */
    private static Map<String, Map<String, Integer>> licenseData = new HashMap<>();

    static {
        if (new File(FileConstants.CONF_DIR + "12200pluginmigration.txt").exists()) {
            migratedFrom11600 = true;
        }
    }

    /**
     * Request id source for getRequestId; static, so every caller shares one sequence even though
     * it is guarded by the instance lock rwl.
     */
    private static int reqIdCounter = 0;
    private static LicenseQueryUtil licenseUtil = null;

    /**
     * Write-locked around the counter update in getRequestId.
     */
    ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
        /**
         * Its read lock covers processDownloadRequest in getLicenseDataObject, so many license
         * data objects can be built at once, while any code holding the write lock of this public
         * lock keeps them out until it releases.
         */
        public ReentrantReadWriteLock licenserwLock = new ReentrantReadWriteLock();

    /**
     * getInstance()
     * @return LicenseQueryUtil
     */
    public static synchronized LicenseQueryUtil getInstance() {
        if (licenseUtil == null) {
            licenseUtil = new LicenseQueryUtil();
        }
        return licenseUtil;
    }

    /**
     * Constructor
     */
    private LicenseQueryUtil() {
        if(NmsUtil.getServerRole() == 2){
            schedulePushModuleCountToNOC();
        }
        if (NmsUtil.isCentral || NmsUtil.isProbe) {
            initializeLicenseList();
        }
    }
    
    /**
     * Appends thirteen module codes in a fixed order; the list is never cleared, so a second call
     * adds every code again.
     */
    public void initializeLicenseList(){
        this.modulesForProbeCache.add(DEVICE_COUNT);
        this.modulesForProbeCache.add(FWA_DEVICE_COUNT);
        this.modulesForProbeCache.add(INTERFACE_COUNT);
        this.modulesForProbeCache.add(IPAM_IP_COUNT);
        this.modulesForProbeCache.add(IPSLA_MONITOR_COUNT);
        this.modulesForProbeCache.add(NCM_DEVICE_COUNT);
        this.modulesForProbeCache.add(STORAGE_DISK_COUNT);
        this.modulesForProbeCache.add(URL_COUNT);
        this.modulesForProbeCache.add(VOIP_MONITOR_COUNT);
        this.modulesForProbeCache.add(NFA_INTERFACE_COUNT);
        this.modulesForProbeCache.add(SPM_PORT_COUNT);
        this.modulesForProbeCache.add(WIRELESS_MONITORING);
        this.modulesForProbeCache.add(DPI_ENGINE);
    }

    /**
     * Returns unique id for requests
     *
     * @return requestId
     */
    public int getRequestId() {
        Lock writeLock = null;
        try {
            writeLock = rwl.writeLock();
            writeLock.lock();
            // The counter wraps before it can overflow: at Integer.MAX_VALUE it is reset to 11 and
            // then incremented, so the id handed out after Integer.MAX_VALUE is 12.
            if (this.reqIdCounter == Integer.MAX_VALUE) {
                this.reqIdCounter = 11;
            }
            this.reqIdCounter++;

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            writeLock.unlock();
        }
        return this.reqIdCounter;
    }

    /**
     * getTimeOut()
     *
     * @return int timeout value in seconds
     */
    public int getTimeOut() {
        return this.timeout_in_seconds;
    }

    /**
     * setTimeOut
     *
     * @param timeout
     */
    public void setTimeOut(int timeout) {
        this.timeout_in_seconds = timeout;
    }

    /**
     * parseLicenseQryRequestXML()
     *
     * @param dataObj
     * @return Map
     */
    public Map<String, Integer> parseLicenseQryRequestXML(DataObject dataObj) {
        return parseLicenseXML(dataObj, "Request");
    }

    /**
     * parseLicenseQryResponseXML()
     *
     * @param dataObj
     * @return Map
     */
    public Map<String, Integer> parseLicenseQryResponseXML(DataObject dataObj) {
        return parseLicenseXML(dataObj, "Response");
    }

    /**
     * applyLicense()
     *
     * @param licenseFileName
     * @return boolean
     * @throws InvalidLicenseException
     */
    public boolean applyLicense(String licenseFileName) throws InvalidLicenseException {
        boolean applyLicense = true;
        // Flags gathered while the bundle is split and used after validation: whether an APM entry
        // was seen and written, whether the first product's UserInfo marks an AddOn license, and
        // whether the APM copy went to the temporary directory because APM is not installed.
        boolean isApmFileCreated = false;
        boolean isApmAddonPresent = false;
        boolean isAMSAddOnLicense = false;
        boolean isAPMLicenseUpdated = false;
        // Path that is finally validated; it is replaced by the extracted product file when the
        // bundle holds the first expected product entry.
        String registered_license_dir =  NmsUtil.AIM_ROOT+File.separator+"temp_license"+File.separator+licenseFileName;
        try {
            // Uses XmlUtil's safe document builder. A parse or I/O error here lands in the outer
            // catch, and validation then runs on whatever path was set by then.
            DocumentBuilder db = XmlUtil.getSafeDocumentBuilder();

            // parse the file
            System.out.println("Coming to parse the file");
            OpManagerLogger.printLog(1, "Going to parse the file");
            Document doc = db.parse(registered_license_dir);
            Element rootNode = doc.getDocumentElement();
            String rootElement = rootNode.getTagName();
            System.out.println("rootElement is:" + rootElement);
            OpManagerLogger.printLog(1, "rootElement is:" + rootElement);
            // A MELicense root is a bundle with one AdventNetLicense element per product; each
            // element is copied into its own new document so it can be written out alone.
            if (rootElement != null && rootElement.equalsIgnoreCase("MELicense")) {
                NodeList productTag = doc.getElementsByTagName("AdventNetLicense");
                System.out.println("Product Name Tag : " + productTag.toString());
                Transformer tf = TransformerFactory.newInstance().newTransformer();
                for (int j = 0; j < productTag.getLength(); j++) {
                    try {
                        // A fresh document per entry, so that importNode plus appendChild gives
                        // each output file exactly one root element.
                        Document doc1 = db.newDocument();
                        Element productN = (Element) productTag.item(j);
                        String productName1 = productN.getAttribute("name");
                        System.out.println("product name is:" + productName1);
                        OpManagerLogger.printLog(1, "product name is:" + productName1);
                        // For the first expected product name the entry is written to its own file
                        // in temp_license, and from then on that file, not the bundle, is what
                        // doValidateLicense checks.
                        if (productName1.equalsIgnoreCase("AdventNet ManageEngine OpManager")) {
                            File licFile = new File(NmsUtil.AIM_ROOT+File.separator+"temp_license"+File.separator+"OpManagerLicense.xml");
                            licFile.createNewFile();
                            Element componentTag = (Element) doc1.importNode(productN, true);
                            doc1.appendChild(componentTag);
                            StreamResult stResult = new StreamResult(licFile.toURI().getPath());
                            tf.transform(new DOMSource(doc1), stResult);
                            registered_license_dir = licFile.toString(); // copied to pass to validate license
                              // UserInfo is taken at the same index j as the product entry, so the
                              // pairing holds only when both lists are in the same order; a
                              // LicenseType of AddOn, in any case, marks the AMS addon license.
                              Element userInfoTag = (Element)doc.getElementsByTagName("UserInfo").item(j);
                             if (userInfoTag != null && "AddOn".equalsIgnoreCase(userInfoTag.getAttribute("LicenseType"))) {
                                OpManagerLogger.LICENSE_OUT.log("AMS Addon License check passed, Hence updating isAMSAddOnLicense as true ", 2);
                                isAMSAddOnLicense = true;
                            }
                        }
                       else if (productName1.equalsIgnoreCase("AdventNet ManageEngine Applications Manager")) {
                            File licFile = null;
                            isApmAddonPresent = true;
                            try {
                                if (AppManagerAuthUtil.isAppManagerInstalled()) {
                                    licFile = new File(FileConstants.APM_TEMP_LICENSE);
                                    OpManagerLogger.LICENSE_OUT.log("Creating Applications Manager license", 1);
                                } else {
                                    File tempAPMDir = new File(FileConstants.APM_TEMPLIC_DIR);
                                    if (!tempAPMDir.exists()) {
                                        tempAPMDir.mkdir();
                                    }

                                    licFile = new File(FileConstants.APM_TEMPDIR_TEMPLICENSE);
                                    isAPMLicenseUpdated = true;
                                }
                               // The AMS addon path overrides both choices, but only when
                               // isAMSAddOnLicense was set by an earlier entry in document order;
                               // if this entry comes before the other product, the normal path is
                               // used.
                               if(isAMSAddOnLicense){
                                 licFile = new File(FileConstants.APM_AMS_TEMPDIR_TEMPLICENSE);          
                               }
                                if (!licFile.exists()) {
                                    licFile.createNewFile();
                                }
                                OpManagerLogger.LICENSE_OUT.log(" License File Name : " + licFile, 4);
                                
                                Element componentTag = (Element) doc1.importNode(productN, true);
                                doc1.appendChild(componentTag);
                                StreamResult stResult = new StreamResult(licFile.toURI().getPath());
                                tf.transform(new DOMSource(doc1), stResult);
                                isApmFileCreated = true;
                            } catch (Exception ex) {
                                // APM is not installed, no need to fill stack trace. Proceed further for other addon
                                if (AppManagerAuthUtil.isAppManagerInstalled()) {
                                    isApmFileCreated = false;
                                    OpManagerLogger.LICENSE_ERR.fail("Exception in creating Applications Manager license: ", ex);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // An error in one entry is printed and the loop moves on, so one bad
                        // product entry does not stop the rest of the bundle from being split.
                        ex.printStackTrace();
                    }
                }
            } else if (rootElement != null && rootElement.equalsIgnoreCase("AdventnetLicense")) {
                doc.getElementsByTagName("AdventNetLicense");
                Element ele = (Element) doc.getElementsByTagName("Product").item(0);
                ele.getAttribute("Name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (applyLicense) {
            // doValidateLicense receives AIM_ROOT with a trailing separator and the path chosen
            // above, which is either the original upload or the extracted product file.
            boolean success = FailOverUtil.doValidateLicense(NmsUtil.AIM_ROOT + File.separator, registered_license_dir);
            if (success) {
                OpManagerLogger.LICENSE_OUT.log("Going to invoke checkAndUpdateAPMLicense with the values:: isAPMLicenseUpdated :::  "+isAPMLicenseUpdated + " isAMSAddOnLicense::: "+isAMSAddOnLicense,2);
                // Both flags are passed so NmsUtil can act on the APM license written to the
                // temporary directory or to the AMS path.
                NmsUtil.checkAndUpdateAPMLicense(isAPMLicenseUpdated,isAMSAddOnLicense);
                // With APM installed there are three outcomes: no APM entry in the license, an
                // entry whose file could not be written, or the copy and apply step; each failure
                // is only logged and does not change the returned result.
                if (AppManagerAuthUtil.isAppManagerInstalled()) {
                    // checking whether apm is selected or not
                    if (!isApmAddonPresent) {
                        OpManagerLogger.printLog(1, "ApmAddon missing in applied license");
                    } else if (!isApmFileCreated) {
                        OpManagerLogger.printLog(1, "Exception in creating Applications Manager license");
                    } else {
                        try {
                            // Copy the temporary APM license to the APM license location before applying it.
                            OpmCommonUtil.copyAPMLicense(FileConstants.APM_TEMP_LICENSE, FileConstants.APM_LICENSE);
                            boolean result = AppManagerRequestUtil.applyLicenseForAppManager();
                            if (!result) {
                                OpManagerLogger.printLog(1, "Error: APM Plugin License: Error in Applying APM Plugin License...");
                            }
                        } catch (Exception e) {
                            OpManagerLogger.printErr(1, "Error in Applying APM Plugin License. ", e);
                        }
                    }
                }
                // Exchange and Active Directory monitors are switched on or off to match the addon
                // state of the license just validated.
                ExchangeMonitoringUtil.enableExchangeMonitors(LicenseUtil.getInstance().isAddonEnabled("MSExchangeMonitoring"));
                ExchangeMonitoringUtil.enableADMonitors(LicenseUtil.getInstance().isAddonEnabled("ActiveDirectoryMonitoring"));
                // MSSQL monitors are toggled only when the os.name property starts with win or
                // Win.
                if (System.getProperty("os.name").startsWith("win") || System.getProperty("os.name").startsWith("Win")) {
                    MSSQLMonitoringUtil.enableMSSQLMonitors(LicenseUtil.getInstance().isAddonEnabled("MSSQLMonitoring"));
                }
                checkifStandardEdition();
                
                // On role 2, virtual polled data is activated when either virtualization addon is
                // enabled, and the license is pushed to the failover peer only when that feature
                // is on.
                if (NmsUtil.getServerRole() == 2) {
                    boolean vmWareMonitoring = LicenseUtil.getInstance().isAddonEnabled("VMWAREMonitoring");
                    boolean virtualDeviceMonitoring = LicenseUtil.getInstance().isAddonEnabled(VIRTUAL_DEVICES_MONITORING);
                    OpManagerLicenseUtil.getInstance().activateVIPolledData(null, null, null, virtualDeviceMonitoring || vmWareMonitoring);
                    ITOMFosUtil itomFosUtil = ITOMFosUtil.getInstance();
                    if(itomFosUtil.isMickeyFosEnabled()){
                        itomFosUtil.pushLicenseToPeer();
                    }
                }
                
                // Tells CheckLicense that the license changed, only after a successful validation.
                CheckLicense.getInstance().setLicenseUpdate(true);
            }
             // These steps run after a failed validation too: the license object is reloaded, the
             // three temporary APM files are passed for deletion (true for the temp license, the
             // matching flag for the other two), and the exceed flags are recomputed.
             LicenseFrameWorkAPI.getInstance().loadLicenseObj();
            OpmCommonUtil.deleteTempAPMLicense(FileConstants.APM_TEMP_LICENSE, true);
            OpmCommonUtil.deleteTempAPMLicense(FileConstants.APM_TEMPDIR_TEMPLICENSE, isAPMLicenseUpdated);
            OpmCommonUtil.deleteTempAPMLicense(FileConstants.APM_AMS_TEMPDIR_TEMPLICENSE, isAMSAddOnLicense);
            updateDeviceAndIntfCount();
            IfInfo.getIfInfoInstance().setLicVal();
            return success;
        }
        OpmCommonUtil.deleteTempAPMLicense(FileConstants.APM_AMS_TEMPDIR_TEMPLICENSE, isAMSAddOnLicense);
        OpmCommonUtil.deleteTempAPMLicense(FileConstants.APM_TEMPDIR_TEMPLICENSE, isAPMLicenseUpdated);
        OpmCommonUtil.deleteTempAPMLicense(FileConstants.APM_TEMP_LICENSE, true);
        return true;
    }
    
    /**
     * Builds one download data object and reuses it for every probe, overwriting its region id
     * before each send with type 13. Each failed send is recorded in LicenseUpdateDetails for a
     * later retry, and the method returns true whatever happens.
     */
    public boolean sendLicenseFileToAllProbe(String licenseFileName){
    
        Vector probeNames= OpmeeHandler.getInstance().getAllProbeNames();
        DataObject licenseDO = getLicenseDataObject(licenseFileName);
        for(int i=0; i < probeNames.size(); i++){
            // Probe names come back in a raw Vector and are cast to String one by one.
            String probeName = (String)probeNames.get(i);
            licenseDO.setRegionID(probeName);
            boolean sendStatus = ITOMEEDataTransfer.getInstance().sendData(probeName, licenseDO,
                        13,true);
            if(!sendStatus){
                updateLicenseToBeSendToProbe(probeName,licenseFileName);
            }
        }
        return true;
    }
    
    /**
     * Inserts one LicenseUpdateDetails row pairing the probe with the file name; an error from
     * DataAccess.add is printed and the method still returns true.
     */
    public boolean updateLicenseToBeSendToProbe(String probeName,String licenseFileName){
        
        try{
        Row licenseUpdateRow = new Row("LicenseUpdateDetails");
        licenseUpdateRow.set("PROBEID",probeName);
        licenseUpdateRow.set("LICENSEFILENAME", licenseFileName);
        com.adventnet.persistence.DataObject licenseUpdateDO = DataAccess.constructDataObject();
        licenseUpdateDO.addRow(licenseUpdateRow);
        DataAccess.add(licenseUpdateDO);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        
        return true;
    }
    
    /**
     * Sends the file to one probe; on failure it returns false and any pending row stays for
     * another retry, while a failed delete after a good send is printed and still returns true.
     */
    public boolean sendLicenseToProbe(String probeName , String licenseFileName){
        DataObject licenseDO = getLicenseDataObject(licenseFileName);
        licenseDO.setRegionID(probeName);
        boolean sendStatus = ITOMEEDataTransfer.getInstance().sendData(probeName, licenseDO,
                        13,true);
         if(sendStatus){
           try{
            // On success, only this probe's pending row for the file is deleted.
            DataAccess.delete(new Criteria(new Column("LicenseUpdateDetails","LICENSEFILENAME"), licenseFileName, 0).and(new Criteria(new Column("LicenseUpdateDetails","PROBEID"), probeName, 0)));  
           }catch(Exception ex){
               ex.printStackTrace();
           }    
            return true;
         }
     return false;   
        
    }
    
     /**
      * Makes sure AdventNetLicense.xml exists in temp_license under PureUtils.rootDir, copying it
      * from FileConstants.ADVENTNETLICENSE_XML if absent, then builds the download object for the
      * requested file. The copy result is only logged, so the object is built either way.
      */
     public DataObject getLicenseDOForProbe(String probeName , String licenseFileName){
         
         File checkLicenseFile = new File(PureUtils.rootDir+"temp_license"+File.separator+"AdventNetLicense.xml");
         if(checkLicenseFile.exists()){
            OpManagerLogger.LICENSE_OUT.log("Actual license exists under temp_license", 2);
        }
        else{
             boolean fileCopyResult = getInstance().copyLicenseFileToTempDir();
             if(fileCopyResult){
                OpManagerLogger.LICENSE_OUT.log("Actual license not exists under temp_license, Copied license under lib directory", 2);
             }
             else{
                 OpManagerLogger.LICENSE_OUT.log("Actual license not exists under temp_license, License not copied", 2);
                }
        }
        DataObject licenseDO = getLicenseDataObject(licenseFileName);
        licenseDO.setRegionID(probeName);
        return licenseDO;
     }
    
    
    /**
     * Retry step for pending sends: reads the probe's LicenseUpdateDetails rows and resends only
     * the first file returned, so several pending files take several calls, each clearing one row
     * on success. Always returns true.
     */
    public boolean checkAndUpdateLicenseToProbe(String probeName){
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            // The probe name is bound as a statement parameter rather than joined into the SQL
            // text.
            stmt = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT LICENSEFILENAME from LicenseUpdateDetails where PROBEID=?");
            stmt.setString(1, probeName);
            rs = stmt.executeQuery();
            if(rs.next()){
                    sendLicenseToProbe(probeName,rs.getString(1));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            // Result set and statement are closed in separate try blocks so a failure closing one
            // does not skip the other.
            try{
                if( rs!=null){
                    rs.close();
                }
            }catch(Exception ex){
            }
            try{
                if(stmt!=null){
                    stmt.close();
                }
            }catch(Exception ex){
            }
        }
        return true;
    }

    /**
     * Copies the main license file into temp_license under PureUtils.rootDir with override on, so
     * an older copy there is replaced; returns what copyFile reports.
     */
    public boolean copyLicenseFileToTempDir() {

        try {
            File reg_licenseFile = new File(PureUtils.rootDir+"temp_license"+File.separator+"AdventNetLicense.xml");
            return copyFile(FileConstants.ADVENTNETLICENSE_XML, reg_licenseFile.getAbsolutePath(), true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Copies a text file line by line, so every line ends with the platform separator that println
     * writes. Returns false for a null path, for an existing destination when override is false,
     * and for a source that is missing, not a regular file, or not both readable and writable.
     */
    public boolean copyFile(String src, String des, boolean override) {
        boolean isFileCopied = false;

        if (src == null || des == null) {
            return isFileCopied;
        }

        File source = new File(src);
        File dest = new File(des);

        if (!dest.exists()) {
            // The destination must contain File.separator, because its parent directory is cut at
            // the last occurrence and made with mkdirs; with no separator, substring gets -1 and
            // throws before the try.
            File destDir = new File(des.substring(0, des.lastIndexOf(File.separator)));
            destDir.mkdirs();
        }

        if (!override && dest.exists()) {
            return isFileCopied;
        }

        if (!source.exists() || !source.isFile() || !source.canRead() || !(source.canRead() && source.canWrite())) {
            return isFileCopied;
        }

        BufferedReader reader = null;
        PrintWriter writer = null;
        String line;

        try {
            reader = new BufferedReader(new FileReader(source));
            // FileWriter truncates an existing destination, which is how override takes effect.
            writer = new PrintWriter(new BufferedWriter(new FileWriter(dest)));

            while ((line = reader.readLine()) != null) {
                writer.println(line);
            }

            // Set only after every line was written; a read or write error leaves it false and is
            // reported on standard error.
            isFileCopied = true;
        } catch (Exception e) {
            System.err.println("Unable to copy the file from " + src + " to  " + des + ". The Error is " + e.getMessage()); //No i18n
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
            if (writer != null) {
                // Flushes the buffered writer before closing; the PrintWriter swallows write
                // errors, so this step does not throw.
                writer.flush();
                writer.close();
            }
        }
        return isFileCopied;
    }

    /**
     * Builds the download request data object for the given license file.
     *
     * @param licenseFileName
     * @return dataObject
     */
    private DataObject getLicenseDataObject(String licenseFileName) {
        // Describes the file as a non-local license download from temp_license on both the NOC and
        // probe sides, keeping the same destination name, and hands it to NocDownloadHandler;
        // returns null if building or processing fails.
        Lock licenseReadLock = null;
        DataObject licenseDO = null;
        try {

            Document doc = XmlParseUtil.createNewDocument();
            Element request = doc.createElement("DownloadRequest");
            request.setAttribute("fileName", licenseFileName);
            request.setAttribute("nocPath", "temp_license" + File.separator);
            request.setAttribute("probePath", "temp_license" + File.separator);
            request.setAttribute("localUpdate", "false");
            request.setAttribute("isLicenseDownload", "true");
            request.setAttribute("destFileName", licenseFileName);

            doc.appendChild(request);
            // The read lock is taken only after the request element is built and covers just
            // processDownloadRequest. If building fails first, the unlock attempt in finally fails
            // as well and is caught and printed.
            licenseReadLock = licenserwLock.readLock();
            licenseReadLock.lock();
            licenseDO = NocDownloadHandler.getInstance().processDownloadRequest(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                licenseReadLock.unlock();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return licenseDO;
    }

    

    /**
     * sendLicenseExceedInfoToAllProbes()
     * 
     * @param maxLimit
     * @param availableDeviceCnt 
     */
    public static void sendLicenseExceedInfoToAllProbes(int maxLimit, int availableDeviceCnt) {
        try {
            Vector probeNames = OpmeeHandler.getInstance().getAllProbeNames();
            Map<String, Integer> deviceCnt = new HashMap<>();
            deviceCnt.put("maxLimit", maxLimit);
            deviceCnt.put("availableDeviceCnt", availableDeviceCnt);
            Map request = new HashMap();
            request.put("requestType", 1);
            request.put("data", deviceCnt);
            DataObject dataObj = DataObjectUtil.getDataObject(request);
            for (int i = 0; i < probeNames.size(); i++) {
                String probeName = (String) probeNames.get(i);
                 NocLicenseListener.getInstance().sendResponseToRegional(probeName, dataObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     *isIntfCountExceed() 
     * @return 
     */
    public static boolean isIntfCountExceed(){
        return intfCountExceed;
    }
    
    /*
    *isDeviceCountExceed
    */
    
    public static boolean isDeviceCountExceed(){
         return deviceCountExceed;
    }

    /**
     * getAvailableInterfaceCount()
     * @return interfaceCount
     */
    public static int getAvailableInterfaceCount() {
        int interfaceCount = 0;
        try {
            if ((NmsUtil.getServerRole() == 2) && SPPRegionalSession.centralStatus) {
                try {
                interfaceCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.INTERFACE_COUNT, null);
                } catch (Exception ex) {
                    OpManagerLogger.printLog(3, "[getAvailableInterfaceCount] unable to get license count from Central server. " + ex.getMessage());
                    interfaceCount = MODBUtil.getInstance().getRowsCount("SnmpInterface");
                }
            } else {
                interfaceCount = MODBUtil.getInstance().getRowsCount("SnmpInterface");
            }
        } catch (Exception ex) {
            System.out.println(" Exception while getting available interface count :: " + ex);
        }
        return interfaceCount;
    }
    
    /**
     * Starts from the local available device count in MODBUtil and lets the overload replace it
     * with the central answer when one can be had.
     */
    public static int getAvailableDeviceCount() {
        return getAvailableDeviceCount(MODBUtil.getInstance().getAvailableDeviceCount());
    }
    
    /**
     * The argument is the fallback: it is returned unchanged unless the role is 2, the central
     * connection is up and the central lookup succeeds.
     */
    public static int getAvailableDeviceCount(int deviceCount) {
        try {
           if ((NmsUtil.getServerRole() == 2) && SPPRegionalSession.centralStatus) {
                try {
                    deviceCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.DEVICE_COUNT, null);
                } catch (Exception ex) {
                    OpManagerLogger.printLog(3, "[updateDeviceAndIntfCount] unable to get license count from Central server. " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            System.out.println(" Exception while getting available device count :: " + ex);
        }
        return deviceCount;
    }
    

     /**
      * Returns the central device count on role 2 with a live central connection; when that
      * condition fails or the lookup throws, uses DeviceDetailsUtil's local count that excludes
      * storage.
      */
     public static int getManagedDeviceCountExcludingStorage() {
        int deviceCount = 0;
        if ((NmsUtil.getServerRole() == 2) && SPPRegionalSession.centralStatus) {
            try {
                deviceCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.DEVICE_COUNT, null);
                return deviceCount;
            } catch (Exception ex) {
                OpManagerLogger.LICENSE_ERR.fail("[getManagedDeviceCountExcludingStorage] unable to get license count from Central server. ", ex);
            }
        }
        return DeviceDetailsUtil.getManagedDeviceCountExcludingStorage();
    }
    
    /**
     * updateDeviceAndIntfCount()
     */
    public static void updateDeviceAndIntfCount() {
        try {
                String deviceMaxLimit = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(LicenseQueryUtil.DEVICE_COUNT);
                int deviceCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(LicenseQueryUtil.DEVICE_COUNT);
                int maxDeviceCnt = 0;
                // unlimited, in any case, maps to Integer.MAX_VALUE; any other string is parsed,
                // so a null or non-numeric limit throws and the outer catch leaves both flags as
                // they were.
                if(deviceMaxLimit == null || !deviceMaxLimit.equalsIgnoreCase("unlimited")) {
                    maxDeviceCnt = Integer.parseInt(deviceMaxLimit);
                } else {
                    maxDeviceCnt = Integer.MAX_VALUE;
                }
                
                // On role 2, a limit that differs from the one passed can trigger a fresh license
                // download from the central server before the counts are compared.
                if(NmsUtil.getServerRole() == 2){
                    checkLicenseVersion(maxDeviceCnt);
                }
                int interfaceCount = getAvailableInterfaceCount();
                String interfaceMaxLimit = LicenseUtil.getInstance().getMaxInterfacesCountAllowed();
                if (LicenseUtil.isNetworkEdition()) {
                    // unlimited clears the interface flag; a numeric limit sets it when usage is
                    // above the limit, for example 1001 interfaces against 1000.
                    if(interfaceMaxLimit.equalsIgnoreCase("unlimited")){
                          intfCountExceed = false;
                    }
                    else
                    {
                        int noOfInterfaces = Integer.parseInt(interfaceMaxLimit);  
                        if(interfaceCount > noOfInterfaces){
                                 intfCountExceed = true;  
                        }
                    }       
                } else {
                    if(deviceMaxLimit.equalsIgnoreCase("unlimited")){
                         deviceCountExceed = false;
                    }
                    else{
                        // Compares the framework's available device count with the parsed limit;
                        // usage equal to the limit does not count as exceeded.
                        if(deviceCount > maxDeviceCnt){
                             deviceCountExceed = true;
                        }
                        else{
                            deviceCountExceed = false;
                        }
                        if(deviceCountExceed && NmsUtil.getServerRole() == 1){
                        sendLicenseExceedInfoToAllProbes(maxDeviceCnt, deviceCount);
                        }
                    }

                }       
                
        } catch (Exception ex) {
            System.out.println(" Exception while calculating device / interface count :: " + ex);

        }
    }
    /**
     * Checks whether the License updated in Regional server is same as Central server or not.
     * @param maxEntityCnt 
     */
    public static boolean checkLicenseVersion(int maxEntityCnt) {
        // Re-reads the allowed device limit, with unlimited as Integer.MAX_VALUE, and when it
        // differs from maxEntityCnt downloads the license from the central server; the download
        // result is only logged and the method returns true in every case.
        int maxAllowedDevice = 0;
        String deviceMaxLimit = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(LicenseQueryUtil.DEVICE_COUNT);
        if (deviceMaxLimit.equalsIgnoreCase("unlimited")) {
            maxAllowedDevice = Integer.MAX_VALUE;
        } else {
            maxAllowedDevice = Integer.parseInt(deviceMaxLimit);
        }

        if (maxAllowedDevice != maxEntityCnt) {
            if (getInstance().downloadAndValidateLicense()) {
                System.out.println("Regional server License is updated with Central server. ");
            }
        }
        return true;
    }
    
    /**
     * Applies an exceed notice from a probe message: sets deviceCountExceed when
     * availableDeviceCnt is above maxLimit and never clears it. A missing key makes unboxing
     * throw, which is caught and printed.
     */
    public static void updateDeviceCountStatusInfo(Map<String, Integer> licenseInfo){
        try{
            if(licenseInfo.get("availableDeviceCnt") > licenseInfo.get("maxLimit")){
                deviceCountExceed = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * isProbeServer()
     * @return flag
     */
    public boolean isProbeServer() {
        try {
            String serverRoleImplName = NmsUtil.loadInterfacesList().getProperty("serverRole", "");
            return serverRoleImplName.equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * downloadAndValidateLicense()
     *
     * @return boolean
     */
    public boolean downloadAndValidateLicense() {
        try {
            SPPCommParser commInfoParser = SPPCommParser.getInstance();
            String initImpl = commInfoParser.getMainProperty("InitImpl");
            boolean isHttps = false;

            if (initImpl != null && initImpl.trim().equals("com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit")) {
                isHttps = true;
            }

            NOCServerCommAPI commAPI = NOCServerCommAPI.getInstance();
            String licenseFile = FileConstants.ADVENTNETLICENSE_XML;
            return FailOverUtil.downloadFile(commAPI.getNOCServerName(), Integer.toString(commAPI.getNOCServerPort()), "POST", isHttps, licenseFile);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * parseLicenseXML()
     *
     * @param dataObj
     * @param attrName
     * @return Map
     */
    private Map<String, Integer> parseLicenseXML(DataObject dataObj, String attrName) {
        Map<String, Integer> rspPros = null;
        if (dataObj.getDataType() == 1 && dataObj.isDataAvailable()) {
            Element root = (Element) dataObj.getElementData();
            NodeList nl = root.getElementsByTagName(attrName);

            Node node = nl.item(0);
            if (node != null) {
                rspPros = new HashMap<>();
                NamedNodeMap rspAttributes = node.getAttributes();
                if (rspAttributes != null && rspAttributes.getLength() > 0) {
                    int length = rspAttributes.getLength();
                    for (int i = 0; i < length; i++) {
                        Node respAttrNode = (Node) rspAttributes.item(i);
                        if (respAttrNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                            String licenseCount = respAttrNode.getNodeValue();
                            if (licenseCount != null) {
                                try {
                                    int value = Integer.parseInt((respAttrNode.getNodeValue()));
                                    rspPros.put(respAttrNode.getNodeName().trim(), value);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }
        }

        return rspPros;
    }
    
    /**
     * Gives -1 when the virtual devices module has no properties, Integer.MAX_VALUE for unlimited,
     * or else the parsed NumberOfVirtualHosts; a missing property throws at the equalsIgnoreCase
     * call.
     */
    public static int getAllowedVHostsCount() {
        int cnt = -1;
        Properties virtualDevicesLicenseProps = LicenseUtil.getInstance().getModuleProperties(VIRTUAL_DEVICES_MONITORING);
        if (virtualDevicesLicenseProps != null) {
            String noOfVIDevices = virtualDevicesLicenseProps.getProperty("NumberOfVirtualHosts");
            if (noOfVIDevices.equalsIgnoreCase("unlimited")) {
                cnt = Integer.MAX_VALUE;
            } else {
                cnt = Integer.parseInt(noOfVIDevices);
            }
        }
        return cnt;
    }

    /**
     * Schedule to push modulecount to NOC at every 6 hrs.
     */
    private static void schedulePushModuleCountToNOC() {

        ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
        exec.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                pushLicenceModuleCountToNOC();
            }
        }, 5, 6*60, TimeUnit.MINUTES);
    }

    /**
     * Sends the Licence Module count to NOC
     */
    public static void pushLicenceModuleCountToNOC() {
        if ((NmsUtil.getServerRole() == 2) && SPPRegionalSession.centralStatus) {
            int requestId = getInstance().getRequestId();
            RegionalLicenseListener.getInstance().sendLicenseDataToNOC(LicenseQueryUtil.MODULE_COUNT, requestId, -1);
        }
    }

    /**
     * Merges one probe's reported counts into licenseData: only the eight known keys are copied, a
     * key absent from data keeps its stored value, and other keys are ignored. Example: stored
     * {userCount=4, rackCount=2} plus data {rackCount=3} gives {userCount=4, rackCount=3}.
     */
    public static void updataLicenseModuleCount(String probeName, Map<String, Integer> data) {
        Map<String, Integer> probeData = licenseData.get(probeName);
        probeData = probeData == null ? new HashMap<String, Integer>() : probeData;
        Integer probeUserCount = data.get("userCount");
        if (probeUserCount != null) {
            probeData.put("userCount", probeUserCount); //NOI18N
        }
        Integer probeRackCount = data.get("rackCount");
        if (probeRackCount != null) {
            probeData.put("rackCount", probeRackCount); //NOI18N
        }
        Integer probeNfaIntfCount = data.get("nfaIntfCount");
        if (probeNfaIntfCount != null) {
            probeData.put("nfaIntfCount", probeNfaIntfCount); //NOI18N
        }
        Integer probeDPIEngineCount = data.get("dpiEngineCount");
        if (probeDPIEngineCount != null) {
            probeData.put("dpiEngineCount", probeDPIEngineCount); //NOI18N
        }
        Integer probeNcmDeviceCount = data.get("ncmDeviceCount");
        if (probeNcmDeviceCount != null) {
            probeData.put("ncmDeviceCount", probeNcmDeviceCount); //NOI18N
        }
        Integer probeFwaDeviceCount = data.get("fwaDeviceCount");
        if (probeFwaDeviceCount != null) {
            probeData.put("fwaDeviceCount", probeFwaDeviceCount); //NOI18N
        }
        Integer probeIpamIPCount = data.get("ipamIPCount");
        if (probeIpamIPCount != null) {
            probeData.put("ipamIPCount", probeIpamIPCount); //NOI18N
        }
        Integer probeSpmPortCount = data.get("spmPortCount");
        if (probeSpmPortCount != null) {
            probeData.put("spmPortCount", probeSpmPortCount); //NOI18N
        }
        // Needed for a probe seen for the first time, whose new map is not yet in licenseData; for
        // a known probe it stores the same map again.
        licenseData.put(probeName, probeData);
    }
    
    /**
     * Each probe getter returns the value cached by updataLicenseModuleCount, or -1 when the probe
     * has not reported or has never sent that key.
     */
    public static int getProbeUserCount(String probeName) {
        Map<String, Integer> probeData = licenseData.get(probeName);
        if (probeData != null && probeData.get("userCount") != null) {
            return probeData.get("userCount");
        } else {
            return -1;
        }
    }
    
    /**
     * rackCount and userCount are only read back per probe; no method here sums them across
     * probes.
     */
    public static int getProbeRackCount(String probeName) {
        Map<String, Integer> probeData = licenseData.get(probeName);
        if (probeData != null && probeData.get("rackCount") != null) {
            return probeData.get("rackCount");
        } else {
            return -1;
        }
    }
    
    /**
     * The role 1 NFA total in getManagedNfaIntfCount comes from the database, not from this cached
     * per-probe value.
     */
    public static int getProbeNfaIntfCount(String probeName) {
        Map<String, Integer> probeData = licenseData.get(probeName);
        if (probeData != null && probeData.get("nfaIntfCount") != null) {
            return probeData.get("nfaIntfCount");
        } else {
            return -1;
        }
    }
    
    /**
     * The DPI engine totals in getManagedDPIEngineCount come from the database or the IfInfo
     * cache, not from this per-probe value.
     */
    public static int getProbeDPIEngineCount(String probeName) {
        Map<String, Integer> probeData = licenseData.get(probeName);
        if (probeData != null && probeData.get("dpiEngineCount") != null) {
            return probeData.get("dpiEngineCount");
        } else {
            return -1;
        }
    }

    /**
     * The same key is summed across all probes by getManagedNCMDeviceCount on role 1 when the NCM
     * installation is not valid.
     */
    public static int getProbeNCMDeviceCount(String probeName) {
        Map<String, Integer> probeData = licenseData.get(probeName);
        if (probeData != null && probeData.get("ncmDeviceCount") != null) {
            return probeData.get("ncmDeviceCount");
        } else {
            return -1;
        }
    }
    
    /**
     * Summed across probes by getManagedFWADeviceCount on role 1 when NmsUtil.isOPMPlusCentral is
     * false.
     */
    public static int getProbeFWADeviceCount(String probeName) {
        Map<String, Integer> probeData = licenseData.get(probeName);
        if (probeData != null && probeData.get("fwaDeviceCount") != null) {
            return probeData.get("fwaDeviceCount");
        } else {
            return -1;
        }
    }
    
    /**
     * Summed across probes by getTotalIpamIPCount on role 1 when NmsUtil.isOPMPlusCentral is
     * false.
     */
    public static int getProbeIpamIPCount(String probeName) {
        Map<String, Integer> probeData = licenseData.get(probeName);
        if (probeData != null && probeData.get("ipamIPCount") != null) {
            return probeData.get("ipamIPCount");
        } else {
            return -1;
        }
    }

    /**
     * Summed across probes by getTotalSpmPortCount on role 1 when NmsUtil.isOPMPlusCentral is
     * false.
     */
    public static int getProbeSpmPortCount(String probeName) {
        Map<String, Integer> probeData = licenseData.get(probeName);
        if (probeData != null && probeData.get("spmPortCount") != null) {
            return probeData.get("spmPortCount");
        } else {
            return -1;
        }
    }
    
    /**
     * Role 1 counts managed interfaces and access points from the database; role 2 asks the
     * central server when connected and not migrated, falling back to the cached cumulative count
     * on error; any other role uses that cache directly. The long results are narrowed to int.
     */
    public static int getManagedNfaIntfCount() {
        int nfaIntfCount = 0;
        int serverRole = NmsUtil.getServerRole();
        switch (serverRole) {
            case 1:
                 nfaIntfCount = (int)IfInfo.getIfInfoInstance().getManagedIfAndAPCountFromDB();
            break;
            case 2:
                if (SPPRegionalSession.centralStatus && !migratedFrom11600) {
                    try {
                        nfaIntfCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.NFA_INTERFACE_COUNT, null);
                    } catch (Exception ex) {
                        OpManagerLogger.printLog(3, "[updateDeviceAndIntfCount] unable to get license count from Central server. " + ex.getMessage());
                        nfaIntfCount = (int)IfInfo.getIfInfoInstance().getCumulativeManagedIfCountFromCache();
                        }
                    }
                else {
                      nfaIntfCount = (int)IfInfo.getIfInfoInstance().getCumulativeManagedIfCountFromCache();
                }
                break;
            default:
                  nfaIntfCount = (int)IfInfo.getIfInfoInstance().getCumulativeManagedIfCountFromCache();
        }
        OpManagerLogger.printLog(4, "Monitoring NFA Interface Count : " + nfaIntfCount + " Migrated from 11600? " + migratedFrom11600 + " Central Status : " + SPPRegionalSession.centralStatus);
        return nfaIntfCount;
    }
    
    /**
     * Role 1 uses the local NCM database count when the installation is valid, otherwise sums
     * ncmDeviceCount over all cached probes, so probes reporting 5 and 7 give 12 and probes that
     * never reported it add nothing. Role 2 follows the central-then-local pattern gated by the
     * migration flag.
     */
    public static int getManagedNCMDeviceCount() {
        int ncmDeviceCount = 0;
        int serverRole = NmsUtil.getServerRole();
        switch (serverRole) {
            case 1:
                if (NCMEEUtil.getInstance().isValidInstallation()) {
                    ncmDeviceCount = OpManagerDBUtil.getInstance().getNCM_ManagedDeviceCount();
                } else {
                    for (Map.Entry<String, Map<String, Integer>> probeDataEntry : licenseData.entrySet()) {
                        Map<String, Integer> probeData = probeDataEntry.getValue();
                        Integer probeNCMDeviceCount = probeData.get("ncmDeviceCount");
                        if (probeNCMDeviceCount != null) {
                            ncmDeviceCount += probeNCMDeviceCount;
                        }
                    }
                }
                break;
            case 2:
                if (SPPRegionalSession.centralStatus && !migratedFrom11600) {
                    try { 
                        ncmDeviceCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.NCM_DEVICE_COUNT, null);
                    } catch (Exception ex) {
                        OpManagerLogger.printLog(3, "[updateDeviceAndIntfCount] unable to get license count from Central server. " + ex.getMessage());
                        ncmDeviceCount = OpManagerDBUtil.getInstance().getNCM_ManagedDeviceCount();
                        }
                } else {
                    ncmDeviceCount = OpManagerDBUtil.getInstance().getNCM_ManagedDeviceCount();
                }
                break;
            default:
                ncmDeviceCount = OpManagerDBUtil.getInstance().getNCM_ManagedDeviceCount();
        }
        OpManagerLogger.printLog(4, "Monitoring NCM Device Count : " + ncmDeviceCount + " Migrated from 11600? " + migratedFrom11600 + " Central Status : " + SPPRegionalSession.centralStatus);
        return ncmDeviceCount;
    }
    
    /**
     * Same shape as the NCM count, with NmsUtil.isOPMPlusCentral choosing the local firewall count
     * on role 1; on role 2 the migration flag is not consulted, so a connected central server is
     * always asked first.
     */
    public static int getManagedFWADeviceCount() {
        int fwaDeviceCount = 0;
        int serverRole = NmsUtil.getServerRole();
        switch (serverRole) {
            case 1:
                if (NmsUtil.isOPMPlusCentral) {
                    fwaDeviceCount = FirewallLicenseManager.getInstance().getManagedDeviceCount();
                } else {
                    for (Map.Entry<String, Map<String, Integer>> probeDataEntry : licenseData.entrySet()) {
                        Map<String, Integer> probeData = probeDataEntry.getValue();
                        Integer probeFWADeviceCount = probeData.get("fwaDeviceCount");
                        if (probeFWADeviceCount != null) {
                            fwaDeviceCount += probeFWADeviceCount;
                        }
                    }
                }
                break;
            case 2:
                if (SPPRegionalSession.centralStatus) {
                    try {
                        fwaDeviceCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.FWA_DEVICE_COUNT, null);
                    } catch (Exception ex) {
                        OpManagerLogger.printLog(3, "[updateDeviceAndIntfCount] unable to get license count from Central server. " + ex.getMessage());
                        fwaDeviceCount = FirewallLicenseManager.getInstance().getManagedDeviceCount();
                    }
                } else {
                    fwaDeviceCount = FirewallLicenseManager.getInstance().getManagedDeviceCount();
                }
                break;
            default:
                fwaDeviceCount = FirewallLicenseManager.getInstance().getManagedDeviceCount();
        }
        return fwaDeviceCount;
    }
    
    /**
     * The local IP count arrives as a string and is parsed; a non-numeric value throws
     * NumberFormatException out of this method, because only the central lookup sits inside a try.
     */
    public static int getTotalIpamIPCount() {
        int ipamIPCount = 0;
        int serverRole = NmsUtil.getServerRole();
        switch (serverRole) {
            case 1:
                if (NmsUtil.isOPMPlusCentral) {
                    ipamIPCount = Integer.parseInt(OpUtilsLicenseManager.getManagedIPsCount());
                } else {
                    for (Map.Entry<String, Map<String, Integer>> probeDataEntry : licenseData.entrySet()) {
                        Map<String, Integer> probeData = probeDataEntry.getValue();
                        Integer probeIpamIPCount = probeData.get("ipamIPCount");
                        if (probeIpamIPCount != null) {
                            ipamIPCount += probeIpamIPCount;
                        }
                    }
                }
                break;
            case 2:
                if (SPPRegionalSession.centralStatus && !migratedFrom11600) {
                    try {
                        ipamIPCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.IPAM_IP_COUNT, null);
                    } catch (Exception ex) {
                        OpManagerLogger.printLog(3, "[updateDeviceAndIntfCount] unable to get license count from Central server. " + ex.getMessage());
                        ipamIPCount = Integer.parseInt(OpUtilsLicenseManager.getManagedIPsCount());
                    }
                } else {
                    ipamIPCount = Integer.parseInt(OpUtilsLicenseManager.getManagedIPsCount());
                }
                break;
            default:
                ipamIPCount = Integer.parseInt(OpUtilsLicenseManager.getManagedIPsCount());
        }
        OpManagerLogger.printLog(4, "Monitoring IPAM IP Count : " + ipamIPCount + " Migrated from 11600? " + migratedFrom11600 + " Central Status : " + SPPRegionalSession.centralStatus);
        return ipamIPCount;
    }
    
    /**
     * Mirrors the IPAM count, using managed port counts and the spmPortCount probe key; the same
     * parse rule applies to the local string.
     */
    public static int getTotalSpmPortCount() {
        int spmPortCount = 0;
        int serverRole = NmsUtil.getServerRole();
        switch (serverRole) {
            case 1:
                if (NmsUtil.isOPMPlusCentral) {
                    spmPortCount = Integer.parseInt(OpUtilsLicenseManager.getManagedPortsCount());
                } else {
                    for (Map.Entry<String, Map<String, Integer>> probeDataEntry : licenseData.entrySet()) {
                        Map<String, Integer> probeData = probeDataEntry.getValue();
                        Integer probeSpmPortCount = probeData.get("spmPortCount");
                        if (probeSpmPortCount != null) {
                            spmPortCount += probeSpmPortCount;
                        }
                    }
                }
                break;
            case 2:
                if (SPPRegionalSession.centralStatus && !migratedFrom11600) {
                    try {
                        spmPortCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.SPM_PORT_COUNT, null);
                    } catch (Exception ex) {
                        OpManagerLogger.printLog(3, "[updateDeviceAndIntfCount] unable to get license count from Central server. " + ex.getMessage());
                        spmPortCount = Integer.parseInt(OpUtilsLicenseManager.getManagedPortsCount());
                    }
                } else {
                    spmPortCount = Integer.parseInt(OpUtilsLicenseManager.getManagedPortsCount());
                }
                break;
            default:
                spmPortCount = Integer.parseInt(OpUtilsLicenseManager.getManagedPortsCount());
        }
        OpManagerLogger.printLog(4, "Monitoring SPM Port Count : " + spmPortCount + " Migrated from 11600? " + migratedFrom11600 + " Central Status : " + SPPRegionalSession.centralStatus);
        return spmPortCount;
    }
    
    /**
     * Returns 0 when WinDomainDiscoveryUtil throws.
     */
    public static int getAPMPluginMonitorsCount() {
        int monitorsCount = 0;
        try {
           monitorsCount = WinDomainDiscoveryUtil.getInstance().getAPMMonitorsCount();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return monitorsCount;
    }

    /**
     * Returns -1 on error, which getManagedStorageDiskCount passes on to its caller unchanged.
     */
    public static int getAvailableStorageDiskCount() {
      try {
          return SANLicenseChecker.getInstance().getCountOfAddedDisks();
      } catch (Exception e) {
          e.printStackTrace();
      }
      return -1;
    }
    
    /**
     * Returns the framework's string form of the storage disk limit without parsing it.
     */
    public static String getMaxStorageDiskCount(){
        return LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(LicenseQueryUtil.STORAGE_DISK_COUNT);
    }
    
    
    
    
    
   /**
    * Prefers the central count on role 2 with a live connection; otherwise, or when that lookup
    * throws, uses SANLicenseChecker's element-based disk count narrowed from Long to int.
    * Exceptions from the local lookup reach the caller.
    */
   public static int getManagedStorageDiskCountForElementBasedLicense() throws Exception {
        int diskCount=0;
        if ( (NmsUtil.getServerRole()==2) && SPPRegionalSession.centralStatus) {
                try {
                    diskCount = RegionalLicenseListener.getInstance().getLicenseCount(STORAGE_DISK_COUNT, null);
                    return diskCount;
                } catch (Exception ex) {
                    OpManagerLogger.LICENSE_ERR.fail("[getManagedStorageDiskCountForElementBasedLicense] unable to get license count from Central server. ", ex);
                }
        }
        Long storageManagedCount = SANLicenseChecker.getInstance().getDiskCountForElementBasedLicense(true);
        diskCount = storageManagedCount.intValue();
        return diskCount;
    }
    
    /**
     * Role 2 uses the central count when connected and not migrated; every other path uses the
     * local added-disk count, which is -1 after an error there.
     */
    public static int getManagedStorageDiskCount() {
        int diskCount = 0;
        int serverRole = NmsUtil.getServerRole();
        switch (serverRole) {
            case 1:

                diskCount = getAvailableStorageDiskCount();
                break;
            case 2:
                if (SPPRegionalSession.centralStatus && !migratedFrom11600) {
                    try {
                        diskCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.STORAGE_DISK_COUNT, null);
                    } catch (Exception ex) {
                        OpManagerLogger.LICENSE_OUT.log("[getManagedStorageDiskCount] unable to get license count for Storage disks from Central server. " + ex.getMessage(), 3);
                        diskCount = getAvailableStorageDiskCount();
                    }
                } else {
                    diskCount = getAvailableStorageDiskCount();
                }
                break;
            default:
                diskCount = getAvailableStorageDiskCount();
        }
        OpManagerLogger.LICENSE_OUT.log("Stroage disk Count : " + diskCount + " Migrated from 11600? " + migratedFrom11600 + " Central Status : " + SPPRegionalSession.centralStatus+" serverRole :: "+serverRole, 3);
        return diskCount;
    }
    
   /**
     * check if it is Standard edition
     */
    private void checkifStandardEdition() {
        if (LicenseUtil.getInstance().getLicenseTypeString().equals("Standard")) {
            NmsUtil.isOPMStandardEdition = true;
        } else {
            NmsUtil.isOPMStandardEdition = false;
        }
    }
    
    /**
     * Counts devices per probe name by joining OpManagerObject to ManagedObject and to the
     * Region-type ManagedObject rows matched on probeid; a device counts when MANAGED is true, or
     * when it is false and STATE is 5. Probes without matching devices are absent, and on error
     * the map holds only the rows read so far.
     */
    public Map getDeviceCountVsProbes(){
        ResultSet rs = null;
        Map deviceCountVsProbeMap = new HashMap<>();
        try{
           String query = "SELECT count(mo.NAME),probeDetails.probeName FROM OpManagerObject oo inner join ManagedObject mo on oo.Name = mo.Name " +
                           " AND (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) inner join (select moid as probeMoid, name as probeName from ManagedObject " +
                           "where TYPE = 'Region') as probeDetails on probeDetails.probeMoid = mo.probeid group by probeDetails.probeName";
            rs = APIDBUtil.getInstance().getResultSet(query);
            while(rs.next()){
               deviceCountVsProbeMap.put(rs.getString(2), rs.getInt(1));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        finally{
            try{
                if(rs != null){
                    rs.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return deviceCountVsProbeMap;
    }
    
    public static int getAvailableUsersCount(){
        // Passes through WinDomainDiscoveryUtil's user count without a role check.
        return WinDomainDiscoveryUtil.getInstance().getNumberOfUsers();
    }
    
    public static int getAvailableIpslaMonitorsCount(){
        // Passes through IPSLAUtil's active monitor count without a role check.
        return IPSLAUtil.getInstance().getActiveMonitorsCount();
    }
    
    /**
     * Same central-first pattern without the migration check; role 1 and every fallback use
     * WLCLicenseUtil's available access point count.
     */
    public static int getManagedWirelessApsCount() {
        int wirelessApsCount = 0;
        int serverRole = NmsUtil.getServerRole();
        switch (serverRole) {
            case 1:
                wirelessApsCount = WLCLicenseUtil.getInstance().getAvailableAPsCount();
                break;
            case 2:
                if (SPPRegionalSession.centralStatus) {
                    try {
                        wirelessApsCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.WIRELESS_MONITORING, null);
                    } catch (Exception ex) {
                        OpManagerLogger.printLog(3, "[Wireless Monitoring] unable to get license count from Central server. " + ex.getMessage());
                        wirelessApsCount = WLCLicenseUtil.getInstance().getAvailableAPsCount();
                    }
                } else {
                    wirelessApsCount = WLCLicenseUtil.getInstance().getAvailableAPsCount();
                }
                break;
            default:
                wirelessApsCount = WLCLicenseUtil.getInstance().getAvailableAPsCount();
        }
        OpManagerLogger.printLog(4, "Wireless Monitoring AccessPoints Count : " + wirelessApsCount + " Central Status : " + SPPRegionalSession.centralStatus);
        return wirelessApsCount;
    }
    
    /**
     * Checks the current URL count against the limit without reserving room for a new URL.
     */
    public boolean isURLModuleCountExceeded(){
        return isURLModuleCountExceeded(false);
    }
    
    /**
     * With isManageOrAddOperation the limit is lowered by one, so with a limit of 10 and 10 URLs
     * an add gives 10 > 9, true, while a plain check gives 10 > 10, false. Unlimited returns false
     * at once, and any error, including a null or non-numeric limit, also yields false.
     */
    public boolean isURLModuleCountExceeded(boolean isManageOrAddOperation){
        boolean isExceeded = false;
        try {
            int availableCount = getCentralizedURLCount();
            String maxURLCount = LicenseUtil.getInstance().getMaxAllowedURLCount();
            if (maxURLCount != null && maxURLCount.equalsIgnoreCase("unlimited")) {
                return isExceeded;
            } else {
                int maxCount = Integer.parseInt(maxURLCount);
                if(isManageOrAddOperation){
                    maxCount--;
                }
                if (availableCount > maxCount) {
                    isExceeded = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isExceeded;
    }
    
    /**
     * On role 2 with a live connection, uses availableDeviceOrMonitorCnt from the central details;
     * a missing key makes unboxing throw, which falls back to the local count like any other
     * central error.
     */
    public int getCentralizedURLCount(){
        try{
            if((NmsUtil.getServerRole() == 2) && SPPRegionalSession.centralStatus){
                try {
                    Map<String, Integer> urlDetails = RegionalLicenseListener.getInstance().getLicenseCountDetails(URL_COUNT, null);
                    return urlDetails.get("availableDeviceOrMonitorCnt");
                } catch (Exception ex) {
                    OpManagerLogger.printLog(3, "[URLCount] unable to get license count from Central server. "+ ex.getMessage());
                    return getAvailableURLCount();
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return getAvailableURLCount();
    }

    
    /**
     * On MSP central servers that are not RMM central, scopes the count to the selected customer
     * and region when a selection exists; otherwise both ids stay -1 and no filter is applied.
     */
    public int getAvailableURLCount(){
        long customerID = -1, probeID = -1;
        if(NmsUtil.isMSPCentral) {
	        if((!NmsUtil.isRMMCentral) && (CustomerSelection.getCustomerSelection() != null)) {
	        	customerID = CustomerSelection.getCustomerSelection().getSelCustomerId();
	            probeID = CustomerSelection.getCustomerSelection().getRegionId();
       	    }
        }
        return getAvailableURLCount(customerID,probeID);
    }
    
    /**
     * Adds SITEID and PROBEID conditions only for ids other than -1; for example customer 3 with
     * probe -1 counts managed URL objects with SITEID 3 across all probes. Returns 0 when no row
     * comes back or an error occurs.
     */
    public int getAvailableURLCount(long customerID, long probeID){
        ResultSet rs = null;
        PreparedStatement ps = null;
        int URLCount =0;
        try{
            String query = "select count(NAME) from managedobject where type='URL' and managed='true'";
            
            if(customerID != -1){
                query = query + " AND SITEID="+customerID;
            }
            
            if(probeID != -1){
                query = query + " AND PROBEID="+probeID;
            }
            
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            rs = ps.executeQuery();
            
            if(rs.next()){
                URLCount = rs.getInt(1);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            try{
                if(rs != null && rs.getStatement() != null){
                    // The statement is reached through the result set and closed first, then the
                    // result set itself.
                    rs.getStatement().close();
                }
                if(rs != null){
                    rs.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        
        return URLCount;
    }
    
    /**
     * Role 1 reads the managed DPI engine count from the database; every other role, role 2
     * included, uses the cached cumulative count, and no central lookup is made.
     */
    public static int getManagedDPIEngineCount() {
        int dpiEngineCount = 0;
        int serverRole = NmsUtil.getServerRole();
        switch (serverRole) {
            case 1:
                 dpiEngineCount = (int)IfInfo.getIfInfoInstance().getManagedDPIEngineCountFromDB();
            break;
            case 2:
                dpiEngineCount = (int)IfInfo.getIfInfoInstance().getCumulativeManagedDPICountFromCache();
            break;
            default:
                  dpiEngineCount = (int)IfInfo.getIfInfoInstance().getCumulativeManagedDPICountFromCache();
        }
        OpManagerLogger.printLog(4, "Monitoring DPI Engine Count : " + dpiEngineCount );
        return dpiEngineCount;
    }

}
