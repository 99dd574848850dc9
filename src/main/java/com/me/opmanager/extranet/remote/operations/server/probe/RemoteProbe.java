/*
 * Starts the remote probe runtime when constructed: callMain runs NCM listeners when the
 * installation is valid and the server role is 2, then, if SPPRegionalSession.ID_REQUEST_STATUS is
 * set, parses key/value arguments into argProps and brings up the regional poll, topology,
 * license, report and status-update parts. Health and shared-folder checker threads and data sync
 * start in every case, after which isInitialized reports true. shutDown stops data collection, the
 * regional handler only under that same flag, and the status updater, then clears initialized.
 */
package com.me.opmanager.extranet.remote.operations.server.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.manageengine.opmanager.server.diagnostics.DataCollectionRate;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalLicenseListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalPollUnitObserver;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalReportsListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalTopoListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.ProbeStatusUpdater;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.ProbeHealthChecker;
import com.me.opmanager.itomee.SharedFolderConnectionChecker;
import com.me.opmanager.itomee.fw.sync.EEDataSyncHandler;
import com.me.opmanager.itomee.ncm.common.NCMEEConfigletsListener;
import com.me.opmanager.itomee.ncm.common.NCMEEDeviceTemplateListener;
import com.me.opmanager.itomee.ncm.common.NCMEEFirmwareVulnerabilityListener;
import com.me.opmanager.itomee.ncm.common.NCMEEIntegrationsListener;
import com.me.opmanager.itomee.ncm.common.NCMEEInventoryListener;
import com.me.opmanager.itomee.ncm.common.NCMEESettingsListener;
import com.me.opmanager.itomee.ncm.noc.NCMEEDeviceSyncListener;

import java.util.Properties;

public class RemoteProbe implements RunProcessInterface {

	private boolean initialized = false;

	private Properties argProps = null;

	public static RemoteProbe remoteProbe;

	public RemoteProbe() {
		// Assigned before callMain so the static reference is already set while startup runs.
		remoteProbe = this;
		this.callMain(null);
	}

	public void callMain(String[] argv) {
		// These fixed pairs are what readArgs actually parses, so it always sees an even count of
		// six entries.
		String[] args = new String[] { "ENABLE_ALERTFILTER", "true", "ENABLE_SNMPHANDLER", "true", "SEND_EVENTS_IMMEDIATE", "true" };
		NmsWrapperUtil.setDistributed(true);
		NmsWrapperUtil.setIsDMS(true);
		try {
			NCMEESettingsListener.getInstance();
			// The device, template, inventory, firmware, integration and configlet listeners are
			// obtained only when both checks pass; the settings listener is obtained first in
			// every case.
			if (NCMEEUtil.getInstance().isValidInstallation() && 2==NmsUtil.getServerRole()) {
				NCMEEDeviceSyncListener.getInstance();
				NCMEEDeviceTemplateListener.getInstance();
				NCMEEInventoryListener.getInstance();
				NCMEEFirmwareVulnerabilityListener.getInstance();
				NCMEEIntegrationsListener.getInstance();
				NCMEEConfigletsListener.getInstance();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (SPPRegionalSession.ID_REQUEST_STATUS) {
			// Must be created before readArgs, which writes into it.
			argProps = new Properties();
			readArgs(args);
			RegionalPollUnitObserver.getInstance().registerWithPollAPI();
			RegionalTopoListener.getInstance().registerWithTopoAPI();
			RegionalLicenseListener.getInstance();
			RegionalReportsListener.getInstance();
			// The comparison ignores case, so "FALSE" also disables filtering; with the fixed
			// arguments the value is "true" and nothing changes.
			if (argProps.getProperty("ENABLE_ALERTFILTER") != null && argProps.getProperty("ENABLE_ALERTFILTER").equalsIgnoreCase("false")) {
				DistributedProbeUtil.setIsAlertFilterEnabled(false);
			}
			// With the fixed arguments this branch is taken and events are sent immediately.
			if (argProps.getProperty("SEND_EVENTS_IMMEDIATE") != null && argProps.getProperty("SEND_EVENTS_IMMEDIATE").equalsIgnoreCase("true")) {
				DistributedProbeUtil.sendEventsImmediate = true;
			}
			ProbeStatusUpdater.getInstance();
		}
		new ProbeHealthChecker().startProbeHealthCheckerThread();
		new SharedFolderConnectionChecker().startSharedFolderCheckerThread();
		EEDataSyncHandler.getInstance();
		initialized = true;
	}

	@Override
	public boolean isInitialized() {
		return this.initialized;
	}

	public void shutDown() {
		DataCollectionRate.getInstance().shutDown();
		if (SPPRegionalSession.ID_REQUEST_STATUS) {
			SPPRegionalHandler.getInstance().shutDown();
		}
		// Runs whether or not the regional flag is set, unlike the regional handler above.
		ProbeStatusUpdater.getInstance().shutDown();
		this.initialized = false;
		OpManagerLogger.DISTOUT.log("RemoteProbe : ShutDown called", 1);
	}

	private void readArgs(String[] args) {
		int arglength = args.length;
		// An odd count is accepted only as the single word NULL; any other odd count logs the
		// usage line and stores nothing.
		if ((arglength % 2 != 0)) {
			if ((arglength == 1) && (args[0].equalsIgnoreCase("NULL"))) {
				/*
				 * No arguments given; the default properties are kept
				 */
			} else {
				OpManagerLogger.DISTERR.fail("Usage: RemoteProbe [ENABLE_ALERTFILTER true/false] [ENABLE_SNMPHANDLER true/false] [SEND_EVENTS_IMMEDIATE true/false]", null);

			}
		} else {
			/*
			 * Command line is "RemoteProbe ENABLE_ALERTFILTER true ENABLE_SNMPHANDLER true"
			 */
			for (int i = 0; i < arglength; i = i + 2) {
				String key = args[i];
				// STATUSUPDATETIME is accepted although the usage text omits it; a repeated key
				// keeps its last value.
				if ((key.equals("ENABLE_ALERTFILTER")) || (key.equals("ENABLE_SNMPHANDLER")) || (key.equals("SEND_EVENTS_IMMEDIATE")) || (key.equals("STATUSUPDATETIME"))) {
					String value = args[i + 1];
					argProps.put(key, value);
				} else {
					// An unknown key logs the usage line, and its pair is skipped while the loop
					// goes on.
					OpManagerLogger.DISTERR.fail("Usage: RemoteProbe [ENABLE_ALERTFILTER true/false] [ENABLE_SNMPHANDLER true/false] [SEND_EVENTS_IMMEDIATE true/false]", null);
				}
			}
		}
	}
}
