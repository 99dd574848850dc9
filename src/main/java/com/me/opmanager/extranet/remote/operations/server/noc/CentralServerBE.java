/*
 * Starts and stops the central server's back end for distributed probe monitoring. The constructor
 * stores the instance in a static field and immediately runs callMain. callMain wires the
 * listeners, observers and handlers for events, polling, topology, licenses and probe status, plus
 * optional module listeners. It also registers the regional communication API and starts the
 * health and shared-folder checker threads, then sets the initialized flag and the server-wide
 * initialized and distributed flags. shutDown stops the handlers and clears the same flags;
 * because initialized is static, isInitialized reflects whichever of these ran last.
 */
package com.me.opmanager.extranet.remote.operations.server.noc;

import com.adventnet.management.log.SystemUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.admin.ShutDownAPIImpl;
import com.adventnet.nms.commonbe.GenericBEAPI;
import com.adventnet.nms.commonbe.GenericBEAPIImpl;
import com.adventnet.nms.poll.ProbeStatusPoller;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.tools.prevalent.Wield;
import com.manageengine.itom.upgrade.handlers.UpgradeManagerUtil;
import com.manageengine.opmanager.server.diagnostics.DataCollectionRate;
import com.manageengine.opmanager.server.diagnostics.ee.EEProbeRequestCountHandler;
import com.me.opmanager.extranet.remote.communication.di.noc.NOCMonitorsDataHandler;
import com.me.opmanager.extranet.remote.communication.di.noc.NocEventListener;
import com.me.opmanager.extranet.remote.communication.di.noc.NocLicenseListener;
import com.me.opmanager.extranet.remote.communication.di.noc.NocPollUnitObserver;
import com.me.opmanager.extranet.remote.communication.di.noc.NocTopoListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.NocIDRequestListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeStatusHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;
import com.me.opmanager.extranet.remote.communication.fw.noc.StartUpDownloadHandler;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.ProbeHealthChecker;
import com.me.opmanager.itomee.SharedFolderConnectionChecker;
import com.me.opmanager.itomee.fw.sync.EEDataSyncHandler;
import com.me.opmanager.itomee.fwa.FWADataListener;
import com.me.opmanager.itomee.ncm.common.NCMEEConfigletsListener;
import com.me.opmanager.itomee.ncm.common.NCMEEDeviceTemplateListener;
import com.me.opmanager.itomee.ncm.common.NCMEEFirmwareVulnerabilityListener;
import com.me.opmanager.itomee.ncm.common.NCMEEIntegrationsListener;
import com.me.opmanager.itomee.ncm.common.NCMEESettingsListener;
import com.me.opmanager.itomee.ncm.noc.NCMEEDeviceDetailsListener;
import com.me.opmanager.itomee.ncm.noc.NCMEEDeviceSyncListener;
import com.me.opmanager.itomee.ncm.noc.NCMEEProbeStatusListener;
import com.me.opmanager.itomee.ncm.probe.NCMEEReportsListener;
import com.me.opmanager.itomee.nfa.noc.OPMEENFADeviceDetailsListener;
import com.me.opmanager.itomee.oputils.probe.OpUtilsIPAMListener;
import com.me.opmanager.itomee.oputils.probe.OpUtilsSPMListener;

public class CentralServerBE implements RunProcessInterface {

    /**
     * All startup work runs inside the constructor, so creating an instance is what brings the
     * back end up. centralServerBE is assigned first, so it is already set while callMain runs.
     */
    public CentralServerBE() {
        CentralServerBE.centralServerBE = this;
        callMain(null);
    }

    private static boolean initialized = false;
    public static CentralServerBE centralServerBE;

    public void callMain(String[] argv) {
        NocTopoListener.getInstance();
        // The event buffer is initialized before registering with the event API, and it is reset
        // afterwards only when the network share is reported as disconnected.
        NocEventListener.getInstance().initBuffer();
        NocEventListener.getInstance().registerWithEventAPI();
        if (FileHandler.isNetworkShareDisconnected()) {
            NocEventListener.getInstance().resetBuffer();
        }
        NocPollUnitObserver.getInstance().registerWithPollAPI();
        NocPollUnitObserver.getInstance().registerWithTopoAPI();
        // These getInstance calls are made for their effect of creating each singleton at startup;
        // their return values are discarded.
        ProbeStatusHandler.getInstance();
        NocIDRequestListener.getInstance();
        NetWatchUtil.setAppendDomainName(true);
        NOCMonitorsDataHandler.getInstance();
        NocLicenseListener.getInstance();
        StartUpDownloadHandler.getInstance();
        ProbeAuthenticationHandler.getInstance();
        UpgradeManagerUtil.getInstance();

        // The listeners in this block are created only when isValidInstallation returns true; the
        // four listeners after the block are created in every case.
        if (NCMEEUtil.getInstance().isValidInstallation()) {//If NCM installed
            NCMEEDeviceDetailsListener.getInstance();
            NCMEEDeviceSyncListener.getInstance();
            NCMEESettingsListener.getInstance();
            NCMEEDeviceTemplateListener.getInstance();
            NCMEEProbeStatusListener.getInstance();
            NCMEEReportsListener.getInstance();
            NCMEEFirmwareVulnerabilityListener.getInstance();
            NCMEEIntegrationsListener.getInstance();
            NCMEEConfigletsListener.getInstance();
        }
        OPMEENFADeviceDetailsListener.getInstance();
        FWADataListener.getInstance();
        OpUtilsSPMListener.getInstance();
        OpUtilsIPAMListener.getInstance();
        try {
            // The regional communication back end is registered under the key "SPPCommAPI". If
            // getting or casting it fails, the stack trace is printed and startup still continues
            // to the checker threads.
            SPPRegionalCommBE commApi = (SPPRegionalCommBE) SPPRegionalCommBE.getInstance();
            NmsUtil.setAPI("SPPCommAPI", commApi);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //To check availability of probe server
        new ProbeHealthChecker().startProbeHealthCheckerThread();

        // Two background checker threads, one for probe availability and one for the shared
        // folder, are started before any of the flags below is set.
        new SharedFolderConnectionChecker().startSharedFolderCheckerThread();

        EEDataSyncHandler.getInstance();

        // initialized becomes true before DNS lookups are disabled and before the NmsWrapperUtil
        // flags are set. This means isInitialized can report true slightly earlier than those
        // flags.
        CentralServerBE.initialized = true;

        //This forcefully disables DNS lookup attempts.
        WatchUtil.setDNSEnabled(false);
        NmsWrapperUtil.setIsServerInitialized(true);
        NmsWrapperUtil.setDistributed(true);

    }

    @Override
    public boolean isInitialized() {
        return CentralServerBE.initialized;
    }

    /**
     * Stops, in order, request counting, data collection rate tracking, probe status handling, the
     * probe status poller, and then the regional communication back end. Any exception from that
     * last shutDown is discarded, so the flags below are still cleared.
     */
    public void shutDown() {
        OpManagerLogger.DISTOUT.log("CentralServerBE : ShutDown called", 1);
        EEProbeRequestCountHandler.getInstance().shutdown();
        DataCollectionRate.getInstance().shutDown();
        ProbeStatusHandler.getInstance().shutDown();
        ProbeStatusPoller.getInstance().shutDown();
        try {
            SPPRegionalCommBE.getInstance().shutDown();
        } catch (Exception e) {
        }

        try {
            // Resets the same three flags that callMain set, so isInitialized returns false after
            // shutdown.
            CentralServerBE.initialized = false;
            NmsWrapperUtil.setIsServerInitialized(false);
            NmsWrapperUtil.setDistributed(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        OpManagerLogger.DISTERR.log("CentralServerBE : ShutDown completed", 1);

    }

    /**
     * Returns true when the license reports the "DistributedMonitoring" module. Otherwise it logs
     * the error, marks the back end initialized and waits in 1-second steps until the generic
     * back-end API is ready for connections. It then prints the message and asks the server to
     * shut down. If that request throws, the JVM exits with status 0; if not, the method returns
     * false.
     */
    private boolean checkDistributedLicense() {
        boolean isDMModuleExist = true;
        Wield licenseHook = Wield.getInstance();
        isDMModuleExist = licenseHook.isModulePresent("DistributedMonitoring");
        if (!isDMModuleExist) {
            final String LicenseErrorMessage = "This licensed copy of AdventNet WebNMS does not support 'DistributedMonitoring'. Please contact AdventNet for obtaining the key to enable 'DistributedMonitoring' functionality.";
            NmsLogMgr.MISCERR.log(LicenseErrorMessage, 1);

            // Set to true before the wait, so isInitialized reports true both during the wait and
            // during the shutdown that follows.
            CentralServerBE.initialized = true;
            final GenericBEAPI genBEAPI = GenericBEAPIImpl.getInstance();
            try {
                while (!genBEAPI.isReadyForConnection()) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ie) {
                    }
                }
            } catch (Exception ex) {
                NmsLogMgr.MISCERR.log("Exception while checking module initialization. This may lead to improper shutdown of the Central Server", 1);
            }
            SystemUtil.cout.println("");
            SystemUtil.cout.println(LicenseErrorMessage);
            try {
                final ShutDownAPIImpl api = ShutDownAPIImpl.getInstance();
                api.shutDownNMSServer(true);
            } catch (Exception ex) {
                NmsLogMgr.MISCERR.log("Exception while shutting down the central server. This may lead to unclean shutdown of the Central Server", 1);
                System.exit(0);
            }
            return false;
        }
        return true;
    }

}
