/*
 * Handles the central server's side of communication with regions (probes). It keeps one session
 * per registered region ID, answers a probe's ID request and patch-version request with XML
 * responses, and routes outgoing data, published objects and stored-data lookups through the
 * matching session. Sessions are created lazily by getSession, only for regions found in the
 * RegionalServerInfo table, and each new session is sent a patch-version request at once.
 * processIdRequest runs a chain of checks (license type, build number, database type, managed
 * state) and returns the first mismatch response; otherwise it registers or updates the region and
 * returns its settings. The handler is a singleton that shutDown discards, so a later getInstance
 * builds a new one and rereads the central patch version.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.usermgmnt.DownloadUserMgmntDOAtStartup;
import com.adventnet.me.itom.framework.usermgmnt.DownloadUserMgmntDOUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.PatchVersionChecker;
import com.adventnet.me.opmanager.server.util.UserScopeSyncUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.adventnet.tools.sum.common.api.UpdateManagerAPIImpl;
import com.manageengine.itom.upgrade.handlers.QPPMUpgradeUtil;
import com.manageengine.itom.upgrade.handlers.UpgradeManagerUtil;
import com.manageengine.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommInitIfc;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.RMEUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.fw.EEWhitelistHNVUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every public send, publish and query method resolves its session through getSession. Calling any
 * of them for a region that is in the database but has no session yet therefore creates that
 * session.
 */
public class SPPNOCHandler extends  ListenerRegistration implements DataTransferID{

    /**
     * Maps a region ID string to its SPPNOCSession. Entries are added by getSession and removed
     * one at a time by removeSession, and isValidProbe treats presence here as validity.
     */
    private Hashtable commTable = new Hashtable();

    /**
     * Singleton instance, set back to null by shutDown.
     */
    private static SPPNOCHandler handle = null;

    private SPPCommInitIfc serverInitImpl = null;

    /**
     * Central patch version, read once in the constructor. It is compared with the probe's patch
     * version during ID and patch-version handling and is written to the logs.
     */
    private String nocPatchVersion = null;

    /**
     * Per-probe detail maps stored by setProbeDetails, keyed by probe name.
     */
    private HashMap probeDetailsHash = new HashMap();
    UpdateManagerAPIImpl update =null;
    
    /**
     * The update manager is given the conf path and root directory before it is asked for the
     * current patch version, since that lookup depends on init having run.
     */
    private SPPNOCHandler(){
        update=new UpdateManagerAPIImpl();
                Properties p=new Properties();
                p.put("ConfPath","conf");
                p.put("RootDir",PureUtils.rootDir);
                update.init(p);
        nocPatchVersion= update.getCurrentPatchVersion();
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one instance.
     */
    public synchronized static SPPNOCHandler getInstance() {
        if (handle == null) {
            handle = new SPPNOCHandler();
        }
        return handle;
    }

    /**
     * Synchronized on the handler, so two threads asking for the same new region cannot both
     * create and register a session. Returns null for a null ID or for an ID with no
     * RegionalServerInfo row. A new session is stored in the table before it is sent a
     * patch-version request (response "Send PatchVersion Request", empty message) flagged to send
     * immediately.
     */
    public synchronized SPPNOCSession getSession(String regionID) {

        if(regionID == null){
            return null;
        }

        SPPNOCSession session = (SPPNOCSession) commTable.get(regionID);
        if (session == null) {
            if(!isRegionInDB(regionID)){
                return null;
            }
            session = new SPPNOCSession(regionID);
            commTable.put(regionID,session);
            DataObject dataObj = sendPatchVersionResponse("Send PatchVersion Request","");
            session.sendDataToPeer(dataObj, PATCH_VERSION, true);
        }
        return session;
    }

    /**
     * True only when a session exists for the name. A probe that is registered in the database but
     * has not been contacted through getSession has no entry and is reported invalid here.
     */
    @Override
    protected boolean isValidProbe(String probeName){
			    	if(commTable.containsKey(probeName)){
							    		return true;
						    	}
			    	return false;
			    }

    public void reInitialize(){
    }

    public String getNocPatchVersion() {
        return nocPatchVersion;
    }
    
    public boolean sendDataToPeer(String regionID, DataObject dataObj, int notificationType) {
        return sendDataToPeer(regionID, dataObj,notificationType, false);
    }

    /**
     * Returns true when the region has no session, in which case the data is dropped without
     * error. Returns false only when resolving the session or sending throws; otherwise it returns
     * the session's own result.
     */
    public boolean sendDataToPeer(String regionID, DataObject dataObj, int notificationType, boolean sendImmediately) {

        boolean check = true;
        try {
            SPPNOCSession session = getSession(regionID);
            if (session != null) {
                check = session.sendDataToPeer(dataObj, notificationType, sendImmediately);
            }
        } catch (Exception e) {
            check = false;
        }
        return check;
    }
    
    /**
     * Wraps the XML response from processIdRequest into a DataObject for transport.
     */
    public DataObject processRegionIdRequest(Element root){
        Element elem = processIdRequest(root);
        return DataObjectUtil.getDataObject(elem);
    }

    /**
     * Handles a region ID request from a probe and builds the response element.
     *
     * @param root the request root element sent by the probe
     * @return Element the response root element
     */
    public Element processIdRequest(Element root) {

        Element retElem = null;
        // Under the DOM contract a missing attribute reads as an empty string, which the later
        // trim and equals checks rely on.
        String regionID = root.getAttribute("regionID");
        String warmStart = root.getAttribute("warmStart");
        String isInstallation = root.getAttribute("isInstallation");
        String  RegisteredInCentralNotInProbe = root.getAttribute("RegisteredInCentralNotInProbe");
        String serverMode ="";
        try{

          	    // The probe is rejected only when it sends a non-blank license type that differs
          	    // from the central one. For example, central "A" and probe "B" returns LicenseType
          	    // Mismatch. A blank probe value, or an exception in this block, lets processing
          	    // continue.
          	    String licenseType = LicenseUtil.getInstance().getLicenseTypeString();

          	    String licenseTypeFromDMS = root.getAttribute("licenseType");

          	    if(licenseType != null && licenseTypeFromDMS != null && !"".equals(licenseTypeFromDMS.trim()) && !licenseTypeFromDMS.equals(licenseType)){
                   return sendLicenseMismatchResponse(licenseType, licenseTypeFromDMS);
                }


            }catch (Exception ex){
                OpManagerLogger.DISTERR.fail("Error while checking the License type ", ex);
            }


        // On a cold start ("false"), the central copy of the license under temp_license is ensured
        // first, and then the license file name is queued to be sent to this region. Warm starts
        // skip both steps.
        if("false".equals(warmStart)){

            File checkLicenseFile = new File(PureUtils.rootDir + "temp_license"+ File.separator +"AdventNetLicense.xml");
            if(checkLicenseFile.exists()){
               OpManagerLogger.LICENSE_OUT.log("Actual license exists under temp_license", 2);
            }else{
                boolean fileCopyResult=LicenseQueryUtil.getInstance().copyLicenseFileToTempDir();
                if(fileCopyResult)
                    OpManagerLogger.LICENSE_OUT.log("Actual license not exists under temp_license, Copied license under lib directory", 2);
                else
                    OpManagerLogger.LICENSE_OUT.log("Actual license not exists under temp_license, License not copied", 2);
            }

            String licenseFileName = "AdventNetLicense.xml";
            LicenseQueryUtil.getInstance().updateLicenseToBeSendToProbe(regionID, licenseFileName);

        }

        // Starts empty so that the catch block can still build a response if anything below throws
        // before registration fills it.
        Properties retProps = new Properties();
        try {
            // The request details travel as the root's first child. The region, warm-start and
            // installation flags from the root are copied onto it so they end up among the
            // properties passed to addRegionalServer.
            Element elem = XmlParseUtil.getFirstChild(root);
            DBParamsParser parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
            String centralDB = parser.getDatabaseName();

            boolean installFlag = false;

            // Only a trimmed value of exactly "true" marks an installation. installFlag later
            // skips the registration-status reset, the external-key sending and the upgrade
            // reconciliation.
            if (!isInstallation.trim().equals("") && isInstallation.trim().equals("true")) {
                installFlag = true;
                elem.setAttribute("isInstallation", isInstallation);
            }

            if (!RegisteredInCentralNotInProbe.trim().equals("") && RegisteredInCentralNotInProbe.trim().equals("true")) {
            	  elem.setAttribute("RegisteredInCentralNotInProbe",  RegisteredInCentralNotInProbe);
            }
            elem.setAttribute("regionID", regionID);
            elem.setAttribute("warmStart", warmStart);
            // A missing or non-numeric notificationType throws here. Control then passes to the
            // outer catch, which returns a response carrying the exception message.
            int notificationType = Integer.parseInt(elem.getAttribute("notificationType"));

            String errorMessage = null;

            // Looking up the session may create it and send the patch-version request as a side
            // effect. For an unregistered region it stays null, so the build-mismatch flag below
            // is tracked only for known regions.
            SPPNOCSession regionSession = getSession(regionID);

            if (elem != null && notificationType == ID_REQUEST) {
                String build = elem.getAttribute("build");
				String centralBuild = NmsWrapperUtil.getBuildNumber();
                // Example: probe build "128400" against central "128500" flags the session and
                // returns Build Mismatch. A later ID request with equal builds clears the flag in
                // the else branch.
                if (!build.equals(centralBuild)) {
                    if(regionSession != null){
                        OpManagerLogger.DISTOUT.log("Build Number mismatch is found, So data transfer from central to probe will be stopped until the upgrade successfully done for the probe : "+ regionID, 1);
                        regionSession.setBuildNumberMismatch(true);
                    }
                    return sendBuildMismatchResponse();
                }else{
                    if(regionSession != null && regionSession.getBuildNumberMismatch()){
                        OpManagerLogger.DISTOUT.log("Central and probe build number are same, So data transfer will resume now for the probe : "+ regionID, 1);
                        regionSession.setBuildNumberMismatch(false);
                    }
                }


                String probeDB = elem.getAttribute("ProbeDBType");
                if (probeDB != null) {
                    // A database mismatch is possible only when the central database is PostgreSQL
                    // and the probe reports a non-empty type other than PostgreSQL. Any other
                    // central database accepts every probe type.
                    if (!probeDB.equalsIgnoreCase("") && (centralDB.equalsIgnoreCase("POSTGRESQL"))) {
                        if (!probeDB.equalsIgnoreCase("POSTGRESQL")) {
                            return sendDBMismatchResponse();
                        }
                    }
                }

                String isDBCheck = root.getAttribute("isDBCheck");
                     
                
                // Only an MSP central honours isDBCheck. It records failover details and, if the
                // region's topology object is unmanaged, answers with the DB-check response
                // instead of registering the region.
                if (NmsUtil.isMSPCentral && isDBCheck !=null && !isDBCheck.trim().equals("") && isDBCheck.trim().equals("true")) {
                	MSPUtil.getInstance().updateFailOverDetails(elem);
                	 TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                     RegionalServerInfo regionalObj = null;
                	// checkOut is paired with the unlock in the finally, which runs on every path,
                	// including the early return. Unlock failures are only printed.
                	try{
                		regionalObj = (RegionalServerInfo) api.checkOut(regionID);
                		if (regionalObj != null && regionalObj.getManaged() == false) {
	                        return sendDBCheckResponse();
	                    }
                	}catch(Exception e){
                		throw e;
                	}finally{
                		try{
	                        if (regionalObj != null) {
	                            api.unlock(regionalObj);
	                        }
                		}catch (Exception e1) {
	                		e1.printStackTrace();
	                    }
                	}
            		
                   
                }

                // Handles a non-installation request whose stored registration status is "true".
                // The stored flag is reset and the request is treated as an installation from here
                // on, so the response carries edition flags and may carry an auth key.
                if (installFlag == false) {
                    String status = RegionalServerHandler.getInstance().getRegistrationStatus(regionID);
                    if (status != null && status.trim().equals("true")) {
                        updateRegistrationStatus(regionID);
                        isInstallation = "true";
                    }
                }


                // Every attribute of the request element becomes a registration property.
                // notificationType is removed because it describes the message, not the region.
                Properties props = XmlParseUtil.loadAttributes(elem);
                serverMode=props.getProperty("serverMode");

                props.remove("notificationType");
                boolean isFreshInstallation = false;
                // If registration throws, its message becomes the response message and retProps
                // keeps its earlier value. The finally strips isFreshInstallation, so the flag is
                // consumed here and not returned to the probe.
                try {
                    retProps = RegionalServerHandler.getInstance().addRegionalServer(props);
                } catch (Exception exp) {
                    errorMessage = exp.getMessage();
                    OpManagerLogger.DISTERR.fail("Error while adding the DMS "+ regionID, exp);
                } finally {
                    if (retProps.getProperty("isFreshInstallation") != null) {
                        isFreshInstallation = retProps.getProperty("isFreshInstallation").equals("true");
                        retProps.remove("isFreshInstallation");
                    }
                }

                // Probe details are stored only for an existing (not fresh) region that received a
                // moID. A differing patch version is only logged.
                if (!isFreshInstallation && retProps != null && retProps.getProperty("moID") != null) {
                    DistributedNocUtil.storeProbeDetailsinDB(retProps.getProperty("moID"));
                    long serverID = Long.parseLong(retProps.getProperty("moID"));
                    String patchVersion = elem.getAttribute("patchVersion");
                    if(patchVersion==null)
                        patchVersion = "";
					if(nocPatchVersion != null && !nocPatchVersion.equals(patchVersion))
                    {
                        OpManagerLogger.DISTOUT.log("storeUpgradeDetails not called as patchVersion "+patchVersion+" is not equal to "+nocPatchVersion, 1);
                    }
                }

                try {
                    // On a warm start the probe's status is refreshed with its reported
                    // serverMode. Failures are printed and do not stop the response.
                    if ("true".equals(warmStart)) {
                        NmsWrapperUtil.updateProbeStatus(regionID, serverMode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            
            // name, warmStart and centralDBName are added so that sendResponseForRequestID can
            // fill the regionID, warmStart and centralDBName attributes and look up the auth key
            // by region.
            if(retProps!=null){
            	retProps.put("warmStart", warmStart);
                retProps.put("name", regionID);
            	retProps.put("centralDBName", centralDB);
            }
            
            // The response is built before the follow-up work below. If that work throws, the
            // catch sees a non-null retElem and returns this response unchanged.
            retElem = sendResponseForRequestID(retProps, errorMessage, isInstallation);
            
            EEWhitelistHNVUtil.getInstance().checkAndWhiteListHostNameForProbe(regionID);

            // Follow-up work runs only for non-installation requests. External keys are sent for
            // product ID 4 in context 1, and upgrade status is reconciled when a moID exists.
            if (!installFlag){
                if(FrameworkUtil.getProductId() == 4 && FrameworkUtil.getProductContext() == 1){
                    UserUtil.getInstance().sendExternalKeysDO();
                }

                if(retProps.getProperty("moID")!=null){
                    long serverID = Long.parseLong(retProps.getProperty("moID"));
                    String patchVersion = elem.getAttribute("patchVersion");
                    boolean isSecondaryUpgradeStartup = false;
                    try{
                        isSecondaryUpgradeStartup = Boolean.parseBoolean(elem.getAttribute("isSecondaryUpgradeStartup"));
                    }catch (Exception e){
                        OpManagerLogger.DISTOUT.log("Exception while checking the isSecondaryUpgradeStartup :: "+e.getMessage(), 1);
                    }
                    OpManagerLogger.DISTOUT.log("Going check and update the upgrade manager status as the communication has been established :: patchVersion :: "+patchVersion+" :: nocPatchVersion :: "+nocPatchVersion+" isSecondaryUpgradeStartup :: "+isSecondaryUpgradeStartup, 1);
					// Reconciliation is skipped during a secondary upgrade startup. Any serverMode
					// other than PRIMARY (case-insensitive) is passed as STANDBY. When
					// checkAndSendHealthCheckRequestToProbes returns false, the PPM download
					// request goes out on a new thread so the ID response is not held up.
					if(!isSecondaryUpgradeStartup) {
						UpgradeManagerUtil.getInstance().checkAndClearUpgradeStatus(serverID, serverMode.equalsIgnoreCase("PRIMARY") ? "PRIMARY" : "STANDBY", elem.getAttribute("build"), false);
						if(!UpgradeManagerUtil.getInstance().checkAndSendHealthCheckRequestToProbes(serverID, serverMode.equalsIgnoreCase("PRIMARY") ? "PRIMARY" : "STANDBY")){
							Runnable runnable = () -> UpgradeManagerUtil.getInstance().sendPPMDownloadRequestToProbe(serverID);
							Thread ppmDownloadRequestThread = new Thread(runnable);
							ppmDownloadRequestThread.start();
						}
					}
                }
            }
            // User sync runs only on a warm start when the probe asks for it. The BV data is sent
            // before the user data, both as ADD, with types 421 and 420, and failures are printed.
            // Otherwise, a non-empty reInitiateUserSyncFromCentral sends only the resync user
            // data, as type 420.
            String isProbeReqUserSync = elem.getAttribute("initiateUserSyncFromCentral");
            if (isProbeReqUserSync != null && "true".equals(isProbeReqUserSync) && "true".equals(warmStart)) {
                OpManagerLogger.DISTOUT.log("User sync request received from Probe. Constructing user's data in Central.", 1);
                try {
                    HashMap<String, Object> bvData = UserScopeSyncUtil.getInstance().getBVDataForProbe(regionID, false);
                    DataObject centralBVDO = DataObjectUtil.getDataObject(bvData);
                    ITOMEEDataTransfer.getInstance().sendData("ADD", centralBVDO, 421, regionID, 1);

                    DataObject centralUserDO = DownloadUserMgmntDOAtStartup.getDataForProbe(regionID);
                    ITOMEEDataTransfer.getInstance().sendData("ADD", centralUserDO, 420, regionID, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                String reInitiateSyncData = elem.getAttribute("reInitiateUserSyncFromCentral");
                if(reInitiateSyncData != null && !reInitiateSyncData.isEmpty()){
                    DataObject centralUserDO = DownloadUserMgmntDOUtil.getInstance().getResyncDOforProbes(regionID);
                    ITOMEEDataTransfer.getInstance().sendData("ADD", centralUserDO, 420, regionID, 1);
                }
            }
            long serverID = Long.parseLong(retProps.getProperty("moID"));

        } catch (Exception e) {
            // If anything threw before the response existed, an error response is built from the
            // current retProps and the exception message. An already built response is returned as
            // it is.
            if (retElem == null) {
                retElem = sendResponseForRequestID(retProps, e.getMessage(), isInstallation);
            }
            e.printStackTrace();
        }

        return retElem;
    }

    /**
     * Uses notificationType 0 rather than ID_REQUEST. Reports the central type as RequiredEdition
     * and the probe's type as AvailableEdition, and returns null if the document cannot be built.
     */
    private Element sendLicenseMismatchResponse(String licenseType, String licenseTypeFromDMS){
       try{
          Document doc = XmlParseUtil.createNewDocument();
          Element root = doc.createElement("Root");
          doc.appendChild(root);
          Element request = doc.createElement("Element");
          request.setAttribute("notificationType", String.valueOf(0));
          request.setAttribute("message", "LicenseType Mismatch");
          request.setAttribute("RequiredEdition", licenseType);
          request.setAttribute("AvailableEdition", licenseTypeFromDMS);
          root.appendChild(request);
          return root;
       }catch (Exception ex){
           OpManagerLogger.DISTERR.fail("SPPNOCHandler.sendLicenseMismatchResponse() : Exception occurred ", ex);
       }
       return null;
    }




    /**
     * Sent for an unmanaged region on an MSP central. Carries the message "Build and DB check
     * Pass" together with the central base build number and the edition flags, and returns null on
     * failure.
     */
    private Element sendDBCheckResponse() {
        try {
            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("Root");
            doc.appendChild(root);
            Element request = doc.createElement("Element");
            request.setAttribute("notificationType", String.valueOf(ID_REQUEST));
            request.setAttribute("message", "Build and DB check Pass");
            request.setAttribute("CENTRAL_BASE_BUILD_NUMBER", String.valueOf(NCMEEUtil.getInstance().getBaseBuildNumber()));
            request.setAttribute("isNCMEE", String.valueOf(NCMEEUtil.getInstance().isEnterpriseEdition()));
            request.setAttribute("isOPMMSP", String.valueOf(NmsUtil.isMSPEdition));
            request.setAttribute("isOPMPLUSEE", String.valueOf(NmsUtil.isOPMPlusEE));
            root.appendChild(request);
            return root;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Carries the central build number next to the Build Mismatch message, and returns null on
     * failure.
     */
    private Element sendBuildMismatchResponse() {
        try {
            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("Root");
            doc.appendChild(root);
            Element request = doc.createElement("Element");
            request.setAttribute("notificationType", String.valueOf(ID_REQUEST));
            request.setAttribute("message", "Build Mismatch");
            request.setAttribute("centralBuild", NmsWrapperUtil.getBuildNumber());
            root.appendChild(request);
            return root;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Carries only the Database Mismatch message under ID_REQUEST, and returns null on failure.
     */
    private Element sendDBMismatchResponse() {
        try {
            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("Root");
            doc.appendChild(root);
            Element request = doc.createElement("Element");
            request.setAttribute("notificationType", String.valueOf(ID_REQUEST));
            request.setAttribute("message", "Database Mismatch");
            root.appendChild(request);
            return root;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the ID response: edition flags only when isInstallation is non-empty, an auth key
     * only for an installation whose region ProbeAuthenticationHandler does not yet know, then
     * enterprise settings and registration values. Any exception is printed, and whatever root
     * exists at that point is returned.
     */
    private Element sendResponseForRequestID(Properties retProps, String message, String isInstallation) {

        Element root = null;
        Properties p = new Properties();
        try {

            Document doc = XmlParseUtil.createNewDocument();
            root = doc.createElement("Root");
            doc.appendChild(root);
            Element request = doc.createElement("Element");
            request.setAttribute("notificationType", String.valueOf(ID_REQUEST));
            if (message != null) {
                request.setAttribute("message", message);
            }
            if (!isInstallation.trim().equals("")) {
                request.setAttribute("isInstallation", isInstallation);
                request.setAttribute("CENTRAL_BASE_BUILD_NUMBER", String.valueOf(NCMEEUtil.getInstance().getBaseBuildNumber()));
                request.setAttribute("isNCMEE", String.valueOf(NCMEEUtil.getInstance().isEnterpriseEdition()));
                request.setAttribute("isOPMMSP", String.valueOf(NmsUtil.isMSPEdition));
                request.setAttribute("isOPMPLUSEE", String.valueOf(NmsUtil.isOPMPlusEE));
            }
           

            // The region is identified by the name that processIdRequest put into retProps.
            if (!ProbeAuthenticationHandler.getInstance().isRegionExists(retProps.getProperty("name"))) {
                if ("true".equals(isInstallation)) {
                    String key = ProbeAuthenticationHandler.getInstance().generateProbeAuthKey(retProps.getProperty("name"), false);
                    request.setAttribute("authKey", key);
                }
            }

            // Settings are written before the retProps values. Because setAttribute overwrites, a
            // registration value with the same attribute name replaces the setting.
            setEnterpriseSettingsProps(request);

            // Each value is copied only when present, so an absent property leaves its attribute
            // out rather than empty.
            if (retProps != null) {
                String s = null;

                if ((s = retProps.getProperty("timeZone")) != null) {
                    request.setAttribute("timeZone", s);
                }
                if ((s = retProps.getProperty("ipAddress")) != null) {
                    request.setAttribute("ipAddress", s);
                }
                if ((s = retProps.getProperty("dnsName")) != null) {
                    request.setAttribute("dnsName", s);
                }
                if ((s = retProps.getProperty("osName")) != null) {
                    request.setAttribute("osName", s);
                }
                if ((s = retProps.getProperty("timeDiff")) != null) {
                    request.setAttribute("timeDiff", s);
                }
                if ((s = retProps.getProperty("moID")) != null) {
                    request.setAttribute("moID", s);
                }
                if ((s = retProps.getProperty("warmStart")) != null) {
                    request.setAttribute("warmStart", s);
                }
                if ((s = retProps.getProperty("readInterval")) != null) {
                    request.setAttribute("readInterval", s);
                }
                if ((s = retProps.getProperty("writeInterval")) != null) {
                    request.setAttribute("writeInterval", s);
                }
                // regionID goes on both the root and the element.
                if ((s = retProps.getProperty("name")) != null) {
                    request.setAttribute("regionID", s);
                    root.setAttribute("regionID", s);
                }
                if ((s = retProps.getProperty("startID")) != null) {
                    request.setAttribute("startID", s);
                }
                if ((s = retProps.getProperty("CustomerName")) != null) {
                    request.setAttribute("CustomerName", s);
                }
                if ((s = retProps.getProperty("Organisation")) != null) {
                    request.setAttribute("Organisation", s);
                }
                if ((s = retProps.getProperty("ContactPerson")) != null) {
                    request.setAttribute("ContactPerson", s);
                }
                if ((s = retProps.getProperty("ContactEmail")) != null) {
                    request.setAttribute("ContactEmail", s);
                }
                if ((s = retProps.getProperty("CustomerID")) != null) {
                    request.setAttribute("CustomerID", s);
                }
                if ((s = retProps.getProperty("natName")) != null) {
                    request.setAttribute("natName", s);
                }
                if ((s = retProps.getProperty("natPort")) != null) {
                    request.setAttribute("natPort", s);
                }
                if ((s = retProps.getProperty("natProtocol")) != null) {
                    request.setAttribute("natProtocol", s);
                }
                if ((s = retProps.getProperty("pollInterval")) != null) {
                    request.setAttribute("pollInterval", s);
                }
                if ((s = retProps.getProperty("centralDBName")) != null) {
                    request.setAttribute("centralDBName", s);
                }
                if ((s = retProps.getProperty("externalCommKey")) != null) {
                    request.setAttribute("externalCommKey", s);
                }
                // The primary and secondary servers are nested Properties objects holding Host and
                // Port.
                if ((p = (Properties) retProps.get("Primary Server")) != null) {
                    request.setAttribute("PrimaryHost", p.getProperty("Host"));
                    request.setAttribute("PrimaryPort", p.getProperty("Port"));
                }
                if ((p = (Properties) retProps.get("Secondary Server")) != null) {
                    request.setAttribute("SecondaryHost", p.getProperty("Host"));
                    request.setAttribute("SecondaryPort", p.getProperty("Port"));
                }
                // serverRole reflects this central server's own role, not the probe's.
                if (StartupHandlerUtil.getInstance().isPrimaryServer()) {
                    request.setAttribute("serverRole", "Primary");
                } else {
                    request.setAttribute("serverRole", "Secondary");
                }
                request.setAttribute("displayName", retProps.getProperty("displayName"));

                // Time Zone
                s = TimeZone.getDefault().getID();
                // CSTimeZone is the central JVM's default zone ID, for example "UTC". It is sent
                // alongside the timeZone value taken from retProps.
                request.setAttribute("CSTimeZone", s);

            } else {
                // With no registration properties, regionID is sent as an empty string on both the
                // element and the root.
                request.setAttribute("regionID", "");
                root.setAttribute("regionID", "");
            }
            root.appendChild(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }

    /**
     * Copies every enterprise setting onto the element as an attribute, using the value's
     * toString.
     */
    private void setEnterpriseSettingsProps(Element request) {
        HashMap map = EESettingsHandler.getInstance().getSettingsProps();
        Set<String> keys = map.keySet();
        for(String propertyName: keys) {
            String val = map.get(propertyName).toString();
            request.setAttribute(propertyName, val);
        }
    }

    /**
     * The message tells the DMS it may not be registered with the central server. The notification
     * type is set only on the DataObject; the element itself has no notificationType attribute.
     */
    public DataObject sendShutdownResponse() {

        String message = "This DMS may not be a registered one with the Central Server or would " +
                "have been deleted from the Central Server.\nPlease reinitialize and start the DMS.";

        Element root = null;
        Document doc = XmlParseUtil.createNewDocument();
        root = doc.createElement("Root");
        doc.appendChild(root);
        Element request = doc.createElement("Element");
        request.setAttribute("message", message);
        root.appendChild(request);

        DataObject dataObject = DataObjectUtil.getDataObject(root);
        dataObject.setNotificationType(ID_REQUEST);
        return dataObject;
    }
    
    /**
     * Decides the patch-version response. With equal builds it starts at OK and may become
     * NEEDPATCH (warm start, modules populated, custom patch) or NEEDRESTART (cold start, custom
     * patch). QPPMFAILEDINPROBE overrides both. With different builds the update manager's
     * compatibility status decides.
     */
    public DataObject processPatchVersionRequest(Element elem) {


            String productContext=elem.getAttribute("productContext");

            String[] productContextArray=RMEUtil.getArray(productContext);

            String fpVersions=elem.getAttribute("fpVersions");
            String[] fpVersionArray=RMEUtil.getArray(fpVersions);
            String indfpVersions=elem.getAttribute("indfpVersions");
            String[] indfpVersionArray=RMEUtil.getArray(indfpVersions);
            String patchVersion=elem.getAttribute("patchVersion");
            String patchDisplayVersion=elem.getAttribute("patchDisplayVersion");

		    String productName=elem.getAttribute("productName");
			String productVersion=elem.getAttribute("productVersion");
			String moduleName=elem.getAttribute("moduleName");
            String probeBuildNumber=elem.getAttribute("buildNumber");
            String centralBuildNumber = NmsWrapperUtil.getBuildNumber();
			String regionID = elem.getAttribute("regionIdStr");
			String customPathIdsStr = elem.getAttribute("customPatchIssueIds");
			String isModulesPopulated = elem.getAttribute("isModulesPopulated");
            String isWarmStart = elem.getAttribute("warmStart");
            String isPrimaryServer = elem.getAttribute("isPrimaryServer");

            // An empty probe patch version becomes null, so the "either side has a patch" test and
            // isCompatible treat it as absent.
            if(patchVersion!=null && patchVersion.equalsIgnoreCase("")){
			     patchVersion=null;
			}
			
            String response="Acknowledged";
			String message = "";
            
            // Build numbers are compared after trimming. A missing buildNumber attribute reads as
            // empty and falls through to the compatibility branch.
            if(probeBuildNumber != null && probeBuildNumber.trim().equals(centralBuildNumber.trim())) {
            	response="OK";
            	message = "Both the central and probe having same build number";
            	// Patch checks run only when the central or the probe has a patch version.
            	if((nocPatchVersion != null && !nocPatchVersion.equals("")) || patchVersion != null) {
					if("true".equalsIgnoreCase(isModulesPopulated) && PatchVersionChecker.getInstance().checkforCustomPatch(nocPatchVersion, patchVersion, regionID, customPathIdsStr) && "true".equalsIgnoreCase(isWarmStart)) {		
						response="NEEDPATCH";	
						message = "Custom Patch applied in the central";
					}
					if(PatchVersionChecker.getInstance().checkforCustomPatch(nocPatchVersion, patchVersion, regionID, customPathIdsStr) && "false".equalsIgnoreCase(isWarmStart)) {		
						response="NEEDRESTART";	
						message = "Custom Patch applied in the central";
					}
                    OpManagerLogger.DISTOUT.log("Going to check for upgrade manager QPPM failure", 1);
                    // A QPPM failure in the probe, or otherwise an enabled upgrade skip, forces
                    // QPPMFAILEDINPROBE. An exception in the skip check is logged and keeps the
                    // earlier response.
                    if(QPPMUpgradeUtil.getInstance().isProbeQPPMUpgradeFailed(regionID,isPrimaryServer)) {
                        response = "QPPMFAILEDINPROBE";
                        message = "QPPM has failed in probe, stopping further communication";
                    }else{
						try {
							OpManagerLogger.DISTOUT.log("Going to check for the upgrade manager skip status", 1);
							if (UpgradeManagerUtil.getInstance().isUpgradeSkipEnabledForProbe(regionID)) {
								response = "QPPMFAILEDINPROBE";
								message = "QPPM upgrade has been skipped in probe, stopping further communication";
							}
						}catch (Exception e){
							OpManagerLogger.DISTOUT.log("Exception occurred while checking for upgrade skip enabling status :: "+e.getMessage(), 1);
						}
                    }
				}
            }else{
				// Status 0 gives OK and 3 gives UNKNOWN. Any other value gives NEEDPATCH, which an
				// enabled upgrade skip turns into UPGRADESKIPENABLED.
				int status=update.isCompatible(productName,productVersion,patchVersion,patchDisplayVersion,productContextArray,fpVersionArray,indfpVersionArray);	
				if(status==0){
				response="OK";
				}
				else if(status==3){
				response="UNKNOWN";
				}
				else{
				response="NEEDPATCH";
				try {
					OpManagerLogger.DISTOUT.log("Going to check for upgrade manager skip status", 1);
					if (UpgradeManagerUtil.getInstance().isUpgradeSkipEnabledForProbe(regionID)) {
						response = "UPGRADESKIPENABLED";
					}
				}catch (Exception e){
					OpManagerLogger.DISTOUT.log("Exception occurred while checking for upgrade skip enabling status :: "+e.getMessage(), 1);
				}
			}

				// In this branch the message always comes from the update manager, replacing the
				// empty default.
				message=update.getMessage();
				
				// An UNKNOWN result becomes NEEDPATCH when the probe's patch version contains
				// "_range_". The message then names the probe's patch version and the central's
				// current patch display version.
				if(status==3){
					if(patchVersion!=null && patchVersion.contains("_range_")){
						response="NEEDPATCH";
						String centralCurrentPatchVersion=update.getCurrentPatchDisplayVersion();
	                    message = patchVersion + " is installed in the current application and " + centralCurrentPatchVersion + " is installed in the Central";
	                    OpManagerLogger.DISTOUT.log("Build version range based QPM is applied in the Probe..", 4);
					}
				}
            }
			
			OpManagerLogger.DISTOUT.log("Patch Version response message to be sent to DMS  is  "+ message+ " response : "+response, 4);

            return sendPatchVersionResponse(response,message);
    }
    
    /**
     * Builds the patch-version response with the central build number and database name. ppmName
     * and ppmSize are attached only when a stored service pack applies. PPM properties normally
     * come from the upgrade manager, but when the minimum probe build is below 128344 and
     * SUM/ppm.properties exists, that file is used instead and the upgrade is flagged backward
     * compatible.
     */
    public DataObject sendPatchVersionResponse(String response, String message) {

        Element root = null;
        Document doc = XmlParseUtil.createNewDocument();
        root = doc.createElement("Root");
        doc.appendChild(root);
        Element request = doc.createElement("Element");
        request.setAttribute("response", response);
        request.setAttribute("message", message);
        String buildNumber = NmsWrapperUtil.getBuildNumber();
        request.setAttribute("buildNumber", buildNumber);
        request.setAttribute("centralDBName", PureServerUtils.getDatabaseName());
        Properties ppmProps = UpgradeManagerUtil.getInstance().getStoredPPMProps();
        int probeMinBuildNumber = UpgradeManagerUtil.getInstance().getProbeBuild(false);
        boolean isBackwardCompatibleUpgrade = false;
		OpManagerLogger.DISTOUT.log(new StringBuilder().append("The current probe build min build number :: ").append(probeMinBuildNumber).append(" UI_UPGRADE_BUILD_NUMBER :: ").append(128344).toString(), 4);
        try {
            // Example: a minimum probe build of 128300 takes this branch, while 128344 or above
            // keeps the upgrade manager's properties. If the file fails to load, the empty
            // Properties still replace the stored ones, so no PPM attributes are added later.
            if(probeMinBuildNumber < 128344){
                Properties properties;
                properties = new Properties();
                File file = new File(UpgradeManagerConstants.rootDir+ File.separator +"SUM"+File.separator+"ppm.properties");
                if (file.exists() && file.isFile()) {
                    try (InputStream in = new FileInputStream(file)){
                        properties.load(in);
                    } catch (Exception e){
                        OpManagerLogger.DISTOUT.log("Exception while reading the properties from file :: "+file.getAbsolutePath() + " message :: "+e.getMessage(), 4);
                    }
                    ppmProps = properties;
                    isBackwardCompatibleUpgrade = true;
                }else{
                    OpManagerLogger.DISTOUT.log("The file :: "+file.getAbsolutePath()+ " does not exists", 4);
                }
            }
        } catch (Exception e){
            OpManagerLogger.DISTOUT.log("Exception occurred while validating UI Upgrade backward compatibility check :: "+e.getMessage(), 4);
        }
        String[] upgradeStatus = UpgradeManagerUtil.getInstance().getUpgradeStatus();
        List<String> masterUpgradeStatus = UpgradeManagerUtil.getInstance().getMasterStatus();
        OpManagerLogger.DISTOUT.log("The stored service pack properties :: "+ ppmProps+" :: upgrade status :: "+ Arrays.toString(upgradeStatus) + " :: master upgrade status :: "+masterUpgradeStatus+" :: noc patch version :: "+nocPatchVersion+ " :: build number ::" +buildNumber+" isBackwardCompatibleUpgrade :: "+isBackwardCompatibleUpgrade, 1);
        // PPM details are considered only when properties exist and either one of the current
        // upgrade statuses appears in the master status list or the file fallback was used.
        if(!ppmProps.isEmpty() && (Arrays.stream(upgradeStatus).anyMatch(masterUpgradeStatus::contains) || isBackwardCompatibleUpgrade)) {
            try {
                // Attached when a custom-patch response meets a QPPM upgrade whose
                // QPPM_PATCH_VERSION equals the central patch version, or when the stored
                // BUILD_NUMBER (default -1) equals the central build. A non-numeric build number
                // throws and is logged, which leaves the attributes out.
                if ((message.equals("Custom Patch applied in the central") && QPPMUpgradeUtil.getInstance().isQPPMUpgrade(ppmProps) && nocPatchVersion != null && nocPatchVersion.equals(ppmProps.getProperty("QPPM_PATCH_VERSION","")))|| Long.parseLong(ppmProps.getProperty("BUILD_NUMBER" , "-1")) == Long.parseLong(buildNumber) ) {
                    request.setAttribute("ppmName", (String) ppmProps.get("PPM_NAME"));
                    request.setAttribute("ppmSize", (String) ppmProps.get("SIZE"));
                }else {
                    OpManagerLogger.DISTOUT.log("Sending the patch version response for upgrading probes via old sum model",1);
                }
            }catch (Exception e){
                OpManagerLogger.DISTERR.fail("Exception occurred while validating the current build number with stored build number ", e);
            }
        }
        root.appendChild(request);

        DataObject dataObject = DataObjectUtil.getDataObject(root);
        dataObject.setNotificationType(PATCH_VERSION);
        return dataObject;
    }

    /**
     * Calls the single-argument publish first and then the session's publish. With no session,
     * neither is called and the loss is logged.
     */
    public void publish(DataObject dataObject, String regionID) {
        SPPNOCSession session = getSession(regionID);

        if (session != null) {
            publish(dataObject);
            session.publish(dataObject);
        } else {
            OpManagerLogger.DISTERR.fail("Data lost for Region " + regionID + " since no session is available.", null);
        }
    }

    /**
     * Returns null when the region has no session; otherwise returns whatever the session holds.
     */
    public DataObject getStoredData(String regionID) {
        SPPNOCSession session = getSession(regionID);
        DataObject dataObject = null;

        if (session != null) {
            dataObject = session.getStoredData();
        }

        return dataObject;
    }


    /**
     * Returns the live table, not a copy, so changes made by callers affect session lookup.
     */
    public Hashtable getCommTable() {
        return commTable;
    }


    /**
     * Each session is shut down, then the inherited shutdown runs. The singleton reference is
     * cleared last, so the next getInstance creates a new handler with an empty table.
     */
    @Override
    public void shutDown() {
        Enumeration en = commTable.elements();
        while (en.hasMoreElements()) {
            ((SPPNOCSession) en.nextElement()).shutDown();
        }
        super.shutDown();
        handle = null;
    }

    /**
     * The region name is bound as a parameter, and any matching row means the region is
     * registered. Database errors are printed and reported as false, so getSession then returns
     * null. The result set and the statement are closed in the finally, and each close failure is
     * ignored.
     */
    private synchronized boolean isRegionInDB(String region){
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try{
            String query = "select NAME from RegionalServerInfo where NAME=?";
            Connection conn = ConnectionPool.getInstance().getConnection();
            stmt = conn.prepareStatement(query);
            stmt.setString(1, region);
            rs = stmt.executeQuery();
            return rs.next();
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            try {
                if(rs != null) {
                 rs.close();
                }
            } catch (Exception e) {}
            try {
                if( stmt != null ){
                    stmt.close();
                }
            }catch(Exception e){}
        }
        return false;
    }

    /**
     * Returns 0 when the region has no session.
     */
    public long getTimeDiff(String regionID) {
        SPPNOCSession session = getSession(regionID);
        if (session != null) {
            return session.getTimeDiff();
        }
        return 0;
    }
    
    /**
     * Only drops the table entry and does not shut the session down. If the region is still in the
     * database, the next getSession creates a new session and sends a new patch-version request.
     */
    public void removeSession(String regionID){
    	commTable.remove(regionID);
    }

    /**
     * bufferSize is inherited and read through its AtomicInteger.
     */
    public int getBufferSize(){
    	return bufferSize.get();
    }
    
    /**
     * Replaces the AtomicInteger with a new instance rather than setting the value of the existing
     * one.
     */
    public void setBufferSize(int size){
    	bufferSize = new AtomicInteger(size);
    }

    /**
     * A null name or null details are ignored, and a repeated name replaces the earlier details.
     */
    public void setProbeDetails(String probeName,HashMap probeDetails){

    	if((probeName != null) && (probeDetails != null)){
    		probeDetailsHash.put(probeName,probeDetails);
    		}

    	}

    /**
     * Returns null for a probe with no stored details.
     */
    public HashMap getProbeDetails(String probeName){
    	return (HashMap)probeDetailsHash.get(probeName);
    	}

    /**
     * Sets isInstallation to "false" on the region's topology object and saves it through TopoAPI.
     * Any failure, including a failed lookup or cast, is printed and not propagated.
     */
    private void updateRegistrationStatus(String region) {
        try {
            TopoAPI tapi = (TopoAPI) (NmsUtil.getAPI("TopoAPI"));
            ManagedObject mo = tapi.getByName(region);

            RegionalServerInfo regionMO = (RegionalServerInfo) mo;
            Properties p = new Properties();
            p.setProperty("isInstallation", "false");
            regionMO.setProperties(p);

            tapi.updateObject(regionMO, false, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
