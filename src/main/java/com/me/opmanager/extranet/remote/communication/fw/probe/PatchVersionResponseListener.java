/*
 * Handles the central server's reply to a probe's patch-version check and decides whether the
 * probe keeps running, restarts, upgrades or shuts down. setRequest reads the first child element
 * of the reply and compares the central build number with the probe's own. It then branches on the
 * "response" attribute. Each branch either sets static flags on SPPRegionalSession, asks
 * NOCServerCommAPI to shut the region down, or starts an upgrade. The NEEDPATCH branch tries a
 * service-pack upgrade first and otherwise launches an external sum_check script before shutting
 * down. Unless a branch returns early, the call ends by setting PRODUCT_VERSION_RESPONSE and
 * returning an acknowledgement.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.itom.framework.enterprise.EEPatchVerificationUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.sum.common.util.SUMParser;
import com.adventnet.tools.sum.common.util.SUMUtil;
import com.manageengine.itom.upgrade.handlers.UpgradeManagerUtil;
import com.manageengine.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.manageengine.itom.upgrade.standalone.UpgradeManagerConstants;
import com.manageengine.itom.upgrade.standalone.UpgradeManagerLogger;
import com.manageengine.opmanager.OpManagerService;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.SmartUpdateManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Element;

/**
 * Registered under the PATCH_VERSION transfer ID, which getModuleID reports back to the framework.
 */
public class PatchVersionResponseListener implements ModuleListener, DataTransferID
{
    public static final int ModuleID = PATCH_VERSION;
	/**
	 * Computed once per instance from the os.name property; it chooses between the .bat script run
	 * through CMD /C and the .sh script run through sh, and controls quoting and output
	 * redirection.
	 */
	private boolean isWindows = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0;
    
    @Override
    public Properties setRequest(DataObject dataObject) {

        // Object payloads carry no XML reply to parse, so they are acknowledged at once without
        // touching any session flag.
        if(dataObject.getDataType() == DataObject.OBJECT){
            return EEFrameworkUtil.sendACKResponse();
        }

        Element root = dataObject.getElementData();
        Element elt = XmlParseUtil.getFirstChild(root);
        String response = elt.getAttribute("response");
        String message = elt.getAttribute("message");
        String centralBuildNumber = elt.getAttribute("buildNumber");
        String probeBuildNumber = NmsWrapperUtil.getBuildNumber();
        String centralDBName = elt.getAttribute("centralDBName");
        // Both build numbers must be plain integers after trimming; an absent buildNumber
        // attribute yields an empty string, and parseInt then throws before any branch runs.
        int centralBuild = Integer.parseInt(centralBuildNumber.trim());
        int probeBuild = Integer.parseInt(probeBuildNumber.trim());
        // The smart-update setting is read only after these home and conf paths are set.
        SUMUtil.setSUMHome(PureUtils.rootDir);
        SUMUtil.setSmartConfDir("conf");
        boolean smartUpdate = SUMParser.getInstance().isSmartUpdateForClient();
		boolean isBlockedAtPreCheck = DistributedProbeUtil.isBlockedAtPreCheckWithCentralUpgraded();
		
        OpManagerLogger.DISTOUT.log("centralBuild :: "+centralBuild+" probeBuild :: "+probeBuild+" isBlockedAtPreCheck :: "+isBlockedAtPreCheck
				+" response :: "+response+" message :: "+message, 3);
        // Branches are tested in order and the first match wins. For example, a probe at build 200
        // talking to central at 190 is shut down by the third branch even when the response is
        // NEEDPATCH.
        if(response.equalsIgnoreCase("Send PatchVersion Request"))
        {
            triggerPatchVersionRequest();
        }
        else if(response != null && response.equalsIgnoreCase("QPPMFAILEDINPROBE")){
			OpManagerLogger.DISTOUT.log(message, 3);
			// Marks the upgrade as failed without shutting the probe down.
			SPPRegionalSession.isUpgradeFailed = true;
		}
        else if(probeBuild > centralBuild)
        {
            // Records both numbers in the build-number properties file before the region is shut
            // down.
            writeCentralBuildNo(centralBuild, probeBuild);
            message = "Build Number validation has been done and the Probe Build No: "+probeBuildNumber+" is higher than Central Build No: "+centralBuildNumber;
            OpManagerLogger.DISTOUT.log(message, 3);
            NOCServerCommAPI.getInstance().shutDownRegion(message, 10);
        } 
        else if((response.equalsIgnoreCase("NEEDRESTART")) && smartUpdate && PersistenceInitializer.isColdStart() )
        {
            System.setProperty("isPatchRestartRequired", "true");
        }     
        else if(response.equalsIgnoreCase("UPGRADESKIPENABLED")){
            SPPRegionalSession.isUpgradeFailed = true;
            OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: The upgrade skip has been enabled for this probe service. Hence disabling the communication with central service. The communication will "
                + "be re-established automatically once the probe is upgrade to central service version.", 3);
        }
		else if(!isBlockedAtPreCheck && response.equalsIgnoreCase("NEEDPATCH") && smartUpdate && !PersistenceInitializer.isColdStart()) 
		{
			String size = elt.getAttribute("ppmSize");
			String ppmName = null;
			String ppmPath = null;
			OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: size:"+size, 3);
			// A non-blank ppmSize is the only case in which the failed-upgrade marker and a local
			// service-pack name are looked up.
			if(size != null && !"".equals(size.trim())) {
				File file = new File(UpgradeManagerConstants.UM_UPGRADE_FAILED);
				// A marker left by a failed upgrade stops this attempt: the region is shut down
				// and the method returns before PRODUCT_VERSION_RESPONSE is set.
				if(file.exists()){
					OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: The previous upgrade has been failed. Hence stopping the communication", 3);
					SPPRegionalSession.isUpgradeFailed = true;
					NOCServerCommAPI.getInstance().shutDownRegion("The previous upgrade has not been successful in the peer server. Hence stopping the service.", 0);
					return EEFrameworkUtil.sendACKResponse();
				}

				// Looks up a pack by the size string sent from central; a null or empty name
				// leaves ppmPath null.
				ppmName = RegionalUpgradeManagerUtil.getInstance().getPPMName(size);
				OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: Existing ppm name "+ppmName, 3);
				if(ppmName != null && !ppmName.isEmpty()) {
					ppmPath = UpgradeManagerConstants.UM_DIR + File.separator + ppmName;
				}
			}

			OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: Going to download patch verifiers for smart upgrade.", 3);
			// The verifier download runs with a null ppmPath when no pack was found. On failure, a
			// server that has not finished starting is shut down. A fully started one just
			// acknowledges and keeps running without upgrading.
			if(!EEPatchVerificationUtil.getInstance().downloadPatchVerifiers(1,ppmPath)) { 
                OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: Unable to download patch verifiers smart upgrade. Hence returning without upgrade. "
                    +"isServerStartedCompletely :: "+OpManagerService.isServerStartedCompletely(), 3);
				if(!OpManagerService.isServerStartedCompletely()) {
					OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: Server is not started completed. Going to trigger shutdown.", 3);
					NOCServerCommAPI.getInstance().shutDownRegion("Unable to download patch verifier files from Central server. Going to trigger shutdown.", 0);
				}
				return EEFrameworkUtil.sendACKResponse();
			}

			try {
				// With a pack name the service-pack upgrade starts and the method returns. The
				// audit entry has its own try so that an audit failure does not stop the upgrade.
				if(ppmName != null && !ppmName.trim().equals("")) {
					UpgradeManagerLogger.getLogger().log(Level.INFO, "The upgrade will be started with service pack [ {0} ]", ppmName);
					try {
						AuditUtil.getInstance().userMgmtAuditEntry(MessageFormat.format(NmsUtil.GetString("opmee.eeapi.audit.updatestarted"), ppmName), 3, "opm.audit.central.upgrade.ppm");//No I18N
					} catch(Exception e) {
						UpgradeManagerLogger.getLogger().log(Level.SEVERE, "Exception occurred while auditing the upgrade initiation :: ", e);
					}
					UpgradeManagerUtil.getInstance().startUpgrade(ppmName, true, UpgradeManagerUtil.getInstance().isFosService(), true, false, null);
					return EEFrameworkUtil.sendACKResponse();
				}
				// Size given but no matching pack: a status code is recorded and control falls
				// through to the script-driven upgrade below. Any exception in this block also
				// falls through to that path.
				if(size != null && !"".equals(size.trim())) {
					UpgradeManagerUtil.getInstance().updateStatus(3100, "webclient.upgrade.manager.ppm.not.found");//No I18N
				}
				UpgradeManagerLogger.getLogger().log(Level.INFO, "Upgrade will be started in old SUM Model :: Properties recevied from Central server - ppmSize={0}", new Object[] {size});
			} catch(Exception e) {
				UpgradeManagerLogger.getLogger().log(Level.SEVERE, "Upgrade will be started in old SUM Model :: ", e);
			}

			OpManagerLogger.DISTOUT.log("Build Number validation has been done and the Probe server ("+probeBuildNumber+") will download the PPM of "+centralBuildNumber+" from Central server", 3);
			// The upgrade directory is emptied because the script path is used instead of a
			// service pack.
			UpgradeManagerUtil.getInstance().deleteFiles(new File(UpgradeManagerConstants.UM_DIR));
			OpManagerLogger.DISTOUT.log("The sum folder has been cleaned up as the current upgrade is invoked via old sum", 3);
			String protocol = NOCServerCommAPI.getInstance().getNOCProtocol();
			// Any protocol other than http, ignoring case, is passed on as https.
			SmartUpdateManager.UpdateProtocol(protocol.equalsIgnoreCase("http")?"http":"https");
			// The shared halt flag is set before the script is launched and the region is shut
			// down with central's message.
			SPPRegionalSession.haltCommunication = true;
			OpManagerLogger.DISTOUT.log("PPM Download script will be started, so Stopping the communication & shutting down the Product ",3);
			invokeSUMAndStartService();
			NOCServerCommAPI.getInstance().shutDownRegion(message, 0);
		}
		else if(response.equalsIgnoreCase("UNKNOWN")&&smartUpdate)
		{
			NOCServerCommAPI.getInstance().shutDownRegion(message, 0);
		}
        else
        {
            OpManagerLogger.DISTOUT.log("Validation of Patch Version has been successfully done and the message from the server is : "+message, 3);
            // Here probeBuild can't exceed centralBuild, since that case matched earlier, so a
            // mismatch means central is newer. An earlier precheck block only marks the upgrade
            // failed; otherwise the probe is shut down.
            if(centralBuild != probeBuild)
            {
				if(isBlockedAtPreCheck) {
					OpManagerLogger.DISTOUT.log("Central and Probe build number are not same and previously an upgrade has been blocked at precheck.", 3);
					SPPRegionalSession.isUpgradeFailed = true;
				}
				else {
					message = "Central build number "+centralBuildNumber+" is not compatible with Probe build number "+probeBuildNumber+". Hence shutting down the probe";
					System.out.println("message in buildnumber check in PatchVersionCheck = "+message);
					NOCServerCommAPI.getInstance().shutDownRegion(message, 0);
				}
            }
            else
            {
                OpManagerLogger.DISTOUT.log("Validation of Build Number has been successfully done and the Probe build no "+probeBuildNumber+" is compatible with the central build no "+centralBuildNumber, 3);
            }
			// Only a PostgreSQL central paired with an MSSQL probe is rejected. A blank or absent
			// centralDBName skips the check.
			if(centralDBName != null && !centralDBName.trim().equals(""))
            {
                String probeDBName = PureServerUtils.getDatabaseName();
                OpManagerLogger.DISTOUT.log("PatchVersionCheck ProbeDBName = "+probeDBName+" :: CentralDBName = "+ centralDBName, 3);
                if(centralDBName.trim().equals("POSTGRESQL") && probeDBName.trim().equals("MSSQL"))
                {
                    message = "Central DB in POSTGRESQL and Probe DB in MSSQL is not supported.";
                    OpManagerLogger.DISTOUT.log("Central DB in POSTGRESQL and Probe DB in MSSQL is not supported.", 3);
                    NOCServerCommAPI.getInstance().shutDownRegion(message, 0);
                }
            }
        }
        
        // Set on every path that reaches here, including those that have just requested a
        // shutdown.
        SPPRegionalSession.PRODUCT_VERSION_RESPONSE = true;
        return EEFrameworkUtil.sendACKResponse();
    }

    @Override
    public int getModuleID() {
        return PatchVersionResponseListener.ModuleID;
    }

    @Override
    public void shutDown() {
    }

    /**
     * Builds the sum_check command line and starts it from the product root without waiting for it
     * to finish. The arguments are: the wait-for-shutdown flag, local host name, web port,
     * truststore path, two fixed numbers, and the central server's name, port and protocol as
     * name/value pairs.
     */
    private void invokeSUMAndStartService() 
    {
        String hostName=null;
        String quote ="";
        try {
           // Falls back to localhost when the local host name cannot be resolved.
           hostName=InetAddress.getLocalHost().getHostName();
         } catch (Exception e)
       {
          hostName="localhost"; 
       }
      String portStr =System.getProperty("webserver.port");   
      NmsUtil.getProtocolName();

      List<String> cmdList = new ArrayList<String>();
      String fs = File.separator;
      if (isWindows) {
          quote = "\"";
          cmdList.add("CMD");
          cmdList.add("/C");
          cmdList.add("bin"+fs+"sum_check.bat");
      } else {
          cmdList.add("sh");
          cmdList.add("bin"+fs+"sum_check.sh");
      }
      cmdList.add("-waitForShutdown");
      cmdList.add(hostName);
      cmdList.add(portStr);
      cmdList.add(quote+OPMCertificateManager.getInstance().getTrustStorePath()+quote); //In windows the path can possibly contain space, so ensure doube quoted
      cmdList.add("300");
      cmdList.add("1");
      cmdList.add("nocServer");
      cmdList.add(NOCServerCommAPI.getInstance().getNOCServerName());
      cmdList.add("nocPort");
      cmdList.add(String.valueOf(NOCServerCommAPI.getInstance().getNOCServerPort()));
      cmdList.add("nocProtocol");
      cmdList.add(NOCServerCommAPI.getInstance().getNOCProtocol());
      // Because the whole line goes through CMD /C, cmd.exe reads these two tokens as an append
      // redirect of standard output to sumout.txt.
      if (isWindows) {
          //To make windows CMD use command which has been formed
          cmdList.add(">>");
          cmdList.add("logs"+fs+"sumout.txt");
      }
        try 
        {
            
            
            ProcessBuilder probuilder = new ProcessBuilder(cmdList);
            
            String errFile = PureUtils.rootDir +"logs"+fs+"sumerr.txt";
			// Redirecting to a File truncates it, so sumerr.txt and, off Windows, sumout.txt are
			// rewritten on each launch, while Windows appends to sumout.txt through >>.
			probuilder.redirectError(new File(errFile));
			Map<String, String> env = probuilder.environment();
            // Credentials and the FIPS flag reach the script as environment variables, and proxy
            // settings go into the same map. A null value makes the environment map throw, which
            // the catch below swallows, so the script is not launched.
            env.put("authKey",NOCServerCommAPI.getInstance().getAuthKey());
            env.put("isFIPSModeEnabled",String.valueOf(OpmCommonUtil.isFIPSModeEnabled()));
			env.put("SSL_TRUSTSTORE_PASSWORD",OPMCertificateManager.getInstance().getTrustStorePass());
			EEProxyServerUtil.getInstance().setProxyPropsInJVM(env);
			probuilder.directory(new File(PureUtils.rootDir));
            if(!isWindows){
                //For non-windows, redirect the output to the sumout file
                String sumoutFilePath = PureUtils.rootDir+"logs"+fs+"sumout.txt";
                probuilder.redirectOutput(new File(sumoutFilePath));
            }
            // A launch failure is only printed, and the method still sleeps and returns normally.
            probuilder.start();
            
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
        try{
            // Waits two seconds after launching before returning to the caller, which then shuts
            // the region down.
            Thread.sleep(2000);
        }catch (Exception ie){
            ie.printStackTrace();
        }
    }
    
    /**
     * Looks up the session for the current central server's name and port and asks it to send a
     * fresh patch-version validation. Any failure is logged and swallowed, so setRequest still
     * acknowledges.
     */
    private void triggerPatchVersionRequest() 
    {
        try
        {
            NOCServerCommAPI nocCommAPI = NOCServerCommAPI.getInstance();
            SPPRegionalHandler regHandler = SPPRegionalHandler.getInstance();
            SPPRegionalSession regSession = 
                    regHandler.getSession(nocCommAPI.getNOCServerName(), nocCommAPI.getNOCServerPort());
            regSession.validatePatchVersion();
        }
        catch(Exception e)
        {
            OpManagerLogger.DISTERR.fail(" Exception while sending the Patch Version request "+e.getMessage(), null);
            e.printStackTrace();
        }
    }

    /**
     * Replaces the build-number file with two key=value lines, for example CENTRAL_BUILD_NO=190
     * and PROBE_BUILD_NO=200, with no trailing newline.
     */
    private void writeCentralBuildNo(int centralBuildNo, int probeBuildNo) 
    {
        File centralBuildNoFile = new File(FileConstants.EE_BUILDNO_PROPERTIES);
        FileWriter fr = null;
        try
        {
            centralBuildNoFile.setExecutable(true);
            centralBuildNoFile.setWritable(true);
            if(centralBuildNoFile.exists())
            {
                centralBuildNoFile.delete();
            }
            centralBuildNoFile.createNewFile();
            fr = new FileWriter(centralBuildNoFile);
            fr.write("CENTRAL_BUILD_NO="+centralBuildNo);
            fr.write("\n");
            fr.write("PROBE_BUILD_NO="+probeBuildNo);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        finally{
            try{
                fr.close();
            }catch (Exception ie){
                ie.printStackTrace();
            }
        }
    }
}
