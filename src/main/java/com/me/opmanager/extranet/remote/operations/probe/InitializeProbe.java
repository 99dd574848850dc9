/*
 * Starts the probe side and blocks until it is ready. initialize first validates the central
 * server properties; if that fails it prints a message and exits the JVM with status 0. Otherwise
 * it sets the update protocol, loads proxy settings, initializes the file handler and runs the
 * startup connection check. It then waits, with no timeout, for region registration and for the
 * probe session to start. Finally it downloads files from the central server and logs their names.
 */
package com.me.opmanager.extranet.remote.operations.probe;

import com.adventnet.management.log.SystemUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.start.checks.StartupCheckHandler;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPConfDownload;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.operations.common.InitializeServerRoleIfc;
import com.me.opmanager.extranet.utils.common.SmartUpdateManager;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InitializeProbe implements InitializeServerRoleIfc {

    private static final Logger LOGGER = Logger.getLogger("STARTUPLOG");

    @Override
    public void initialize() {
        boolean processStatus = NOCServerCommAPI.getInstance().checkNOCProperties();

        if (processStatus) {
            String protocol = NOCServerCommAPI.getInstance().getNOCProtocol();
            // Only "http", in any letter case, maps to "http"; every other value, for example
            // "HTTPS" or an unrecognized string, selects "https".
            SmartUpdateManager.UpdateProtocol(protocol.equalsIgnoreCase("http") ? "http" : "https");
            doProxyCheck();
            FileHandler.initializerForStaticBlock(2);
            doConnectionCheck();

            // Polls every 2 seconds with no upper bound and prints the waiting message on each
            // round; an interrupt is caught and the loop simply continues.
            while (!NOCServerCommAPI.getInstance().isRegionRegistered()) {
                try {
                    Thread.sleep(2000L);
                    SystemUtil.cout.println(NmsUtil.GetString("DMS is waiting for registration from the Central Server."));
                } catch (InterruptedException ex) {
                }
            }
            SystemUtil.cout.println(NmsUtil.GetString("DMS has successfully registered with the Central Server."));

            // Waits on the static probeStarted flag in 1-second steps; the download below runs
            // only after this flag is true.
            while (!SPPRegionalSession.probeStarted) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception ex) {
                }
            }
            // The fresh-start flag is passed so that the downloader knows whether this is a first
            // start.
            final ArrayList<String> fileList = SPPConfDownload.getInstance().downLoadFromNOC(NOCServerCommAPI.getInstance().isFreshStart());
            OpManagerLogger.DISTERR.log("Files downloaded from Central Server are : " + fileList, 4);
        } else {
            SystemUtil.cout.println("Attempts to registed DMS with Central Server failed.");
            System.exit(0);
        }
    }

    public String isFreshStart() {
        return Boolean.toString(NOCServerCommAPI.getInstance().isFreshStart());
    }

    /**
     * On a fresh start only a log line is written; otherwise the EE_PROBE_VALID_CHECK startup
     * check runs. Exceptions from either branch are logged and not rethrown, so initialize still
     * goes on to the registration wait.
     */
    public void doConnectionCheck() {
        LOGGER.log(Level.INFO, "Probe Startup Connection Check");
        if (NOCServerCommAPI.getInstance().isFreshStart()) {
            try {
                OpManagerLogger.DISTOUT.log("Probe Fresh start :: Checking the Central Rechability ", 3);
                // Nothing to be done
            } catch (Exception ex) {
                OpManagerLogger.DISTERR.fail("Exception while checking the Central Rechability :: ", ex);
            }
        } else {
            try {
                OpManagerLogger.DISTOUT.log("Probe startup :: Probe valid check ", 3);
                StartupCheckHandler.getInstance().doProbeStartupCheck("EE_PROBE_VALID_CHECK", null);
            } catch (Exception ex) {
                OpManagerLogger.DISTERR.fail("Exception while checking the Probe validity :: ", ex);
            }
        }
    }

    public void doProxyCheck() {
        // Calling getInstance is enough to load any configured proxy details into memory;
        // initialize does this before the connection check and the download.
        LOGGER.log(Level.INFO, "Load Proxy server details if exists");
        // Loading the proxy details to memory
        EEProxyServerUtil.getInstance();
    }
}
