/*
 * Tests in which a probe in this JVM sends module data to a central started as a separate process
 * on ports 25060 and 25443, with NCM installed on both. Setup inserts an NCM template into the
 * central before the probe starts, so the probe's first settings pull can carry it. The probe then
 * starts in process with the central's installation key. Each test sends maps through
 * ITOMEEDataTransfer and, because delivery is asynchronous, polls the central's database or log
 * for up to 30 seconds.
 */
package com.me.opmanager.itomee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fwa.FWADataListener;
import com.me.opmanager.itomee.ncm.common.NCMEESettingsListener;
import com.me.opmanager.itomee.ncm.noc.NCMEEDeviceDetailsListener;
import com.me.opmanager.itomee.ncm.noc.NCMEEDeviceSyncListener;
import com.me.opmanager.itomee.ncm.probe.NCMEEReportsListener;
import com.me.opmanager.itomee.nfa.noc.OPMEENFADeviceDetailsListener;
import com.me.opmanager.itomee.oputils.probe.OpUtilsIPAMListener;
import com.me.opmanager.itomee.oputils.probe.OpUtilsSPMListener;

import host.Peer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A probe with NCM installed, run by this JVM through the stand-in host, sends its modules' data
 * (NCM, NFA, firewall, OpUtils) to a central (c9) started as its own process.
 */
class ModuleDataToCentralTest
{
	/**
	 * Handle on the central process; it is also used to read the central's log.
	 */
	private static Peer central;

	@BeforeAll
	static void start() throws Exception
	{
		Peer.reset("c9", "NCM_EE_INSTALLED true");
		// A status interval of 3600 is set for the probe.
		Peer.reset("p9", "NCM_EE_INSTALLED true", "PROBE_STATUS_UPDATE_INTERVAL 3600");
		central = new Peer("c9", List.of("-Dopm.http.port=25060", "-Dopm.https.port=25443"), "central");
		// The row is inserted before the probe starts, so the probe's start-up settings pull
		// already finds it.
		Peer.execute("c9", "insert into NCMTemplate (TEMPLATE_NAME, TEMPLATE_CONTENTS) values ('backup', 'copy run start')");
		// This property must be set before Peer.inProcess starts the probe, so that the probe uses
		// the central's HTTP port.
		System.setProperty("opm.central.port", "25060");
		Peer.inProcess("p9", "probe", "p9", Peer.installationKey("c9"));
	}

	@AfterAll
	static void stop() throws Exception
	{
		central.close();
	}

	/**
	 * Builds a map from alternating key and value arguments and sends it under the given module
	 * with 1 as the third argument. An odd argument count makes entries[i + 1] throw.
	 */
	private static void send(int module, Object... entries) throws Exception
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		for(int i = 0; i < entries.length; i += 2)
		{
			map.put((String) entries[i], entries[i + 1]);
		}
		assertTrue(ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(map), module, 1));
	}

	/**
	 * Builds a DataObject holding a single row of the table from alternating column and value
	 * arguments.
	 */
	private static DataObject rows(String table, Object... columnValues)
	{
		DataObject dobj = new WritableDataObject();
		Row row = new Row(table);
		for(int i = 0; i < columnValues.length; i += 2)
		{
			row.set((String) columnValues[i], columnValues[i + 1]);
		}
		dobj.addRow(row);
		return dobj;
	}

	/**
	 * The central's whole log is searched again on each poll, for up to 30 seconds.
	 */
	private static boolean centralLogs(String text) throws Exception
	{
		return Peer.await(30, () -> central.log().contains(text));
	}

	/**
	 * The central's NCM settings tables reach a fresh probe at start; the tables the central's
	 * database lacks are left out.
	 */
	@Test
	void freshProbeTakesTheCentralsNcmSettings() throws Exception
	{
		assertTrue(Peer.await(30, () -> "copy run start".equals(Peer.value("p9", "select TEMPLATE_CONTENTS from NCMTemplate where TEMPLATE_NAME = 'backup'"))));
	}

	/**
	 * NCM settings, device details, reports and probe status reach the central's NCM listeners.
	 */
	@Test
	void ncmDataCrossesToTheCentral() throws Exception
	{
		send(DataTransferID.NCM_SETTINGS_DATA_TOPROBES, "OperationType", NCMEESettingsListener.OPERATION_ADD_TAG_CUST_COLUMN, "DataObject", rows("NCMTagCustomColumnDetails", "COLUMNNAME1", "Owner", "COLUMNNAME2", "Site"));
		send(DataTransferID.NCM_DEVICE_DETAILS, "OperationType", NCMEEDeviceDetailsListener.OPERATION_ADD_DEVICE, "ResourceObject", rows("NCMResource", "RESOURCEID", 901L, "SYSTEMLOCATION", "rack 4"));
		send(DataTransferID.NCM_REPORTS_DATA_DISTRIBUTION, "OperationType", NCMEEReportsListener.OPERATION_ADD_CUST_REPORTS, "DataObject", rows("NCMResourceCustomColumn", "RESOURCEID", 901L));
		// The return of this call is not checked; the log line for updateProbeStatus below shows
		// that it arrived.
		ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(Boolean.TRUE), DataTransferID.NCM_PROBE_STATUS_UPDATE, 1);

		assertTrue(Peer.await(30, () -> "Site".equals(Peer.value("c9", "select COLUMNNAME2 from NCMTagCustomColumnDetails where COLUMNNAME1 = 'Owner'"))));
		// The central logs the listener call as a bracketed list of method name and arguments, so
		// these strings must match that format exactly.
		assertTrue(centralLogs("[setTagCustomColumnNames, Owner, Site, null]"));
		assertTrue(Peer.await(30, () -> "rack 4".equals(Peer.value("c9", "select SYSTEMLOCATION from NCMResource where RESOURCEID = 901"))));
		// The central records the probe's name, p9, as the owner of resource 901.
		assertTrue(centralLogs("[addDeviceToProbeMap, 901, p9]"));
		assertTrue(Peer.await(30, () -> Long.valueOf(1).equals(Peer.value("c9", "select count(*) from NCMResourceCustomColumn where RESOURCEID = 901"))));
		assertTrue(centralLogs("[updateProbeStatus, p9, true]"));
	}

	/**
	 * The device sync handshake: the probe asks, the central sends its id lists, the probe answers
	 * with what the central must drop, the central asks for the configurations and the probe sends
	 * them and records the schedule status.
	 */
	@Test
	void ncmDeviceSyncRunsBothWays() throws Exception
	{
		// Only the opening request is sent from here. The rest of the handshake runs between the
		// two sides, and the two log lines are the central's trace of it.
		send(DataTransferID.NCM_DEVICE_SYNC, "OperationType", NCMEEDeviceSyncListener.OPERATION_SYNC_DEVICES);

		assertTrue(centralLogs("[removeDevice, {"));
		assertTrue(centralLogs("Missing Configuration , if found are added to the Central For the Probe :: p9"));
	}

	@Test
	void nfaDeviceDetailsReachTheModule() throws Exception
	{
		// A LinkedHashMap keeps a fixed entry order, and the logged form below depends on that
		// order.
		LinkedHashMap<String, Object> devices = new LinkedHashMap<String, Object>();
		devices.put("10.0.0.1", "edge-router");
		send(DataTransferID.NFA_DEVICE_DETAILS, "OperationType", OPMEENFADeviceDetailsListener.OPERATION_10MIN_NEW_DEVICE_DETAILS, "ResourceObject", devices, "AdditionalParameters", new HashMap<String, Object>());

		assertTrue(centralLogs("[updateDeviceDetails, p9, {10.0.0.1=edge-router}, {}]"));
	}

	@Test
	void firewallInventoryAndDashboardAreStored() throws Exception
	{
		send(DataTransferID.FWA_INVENTORY, "OperationType", FWADataListener.ADD_UPDATE_DEVICE, "ActionType", "Add", "DataObject", rows("Resources", "RESOURCEID", 77L, "RESOURCENAME", "fw-1"));
		HashMap<String, Object> vpn = new HashMap<String, Object>();
		vpn.put("tunnels", 3);
		HashMap<Integer, Map<String, Object>> dashboard = new HashMap<Integer, Map<String, Object>>();
		dashboard.put(1, vpn);
		// The dashboard is keyed by an integer, and the central stores entry 1's map as JSON in
		// FwaProbeSummary.VPN.
		send(DataTransferID.FWA_INVENTORY, "OperationType", FWADataListener.DASHBOARD_DATA, "MapObject", dashboard);

		assertTrue(Peer.await(30, () -> "p9".equals(Peer.value("c9", "select PROBENAME from FWADeviceToProbeMapping where RESOURCEID = 77"))));
		assertEquals("fw-1", Peer.value("c9", "select RESOURCENAME from Resources where RESOURCEID = 77"));
		assertTrue(Peer.await(30, () -> "{\"tunnels\":3}".equals(Peer.value("c9", "select VPN from FwaProbeSummary where PROBE_NAME = 'p9'"))));
	}

	@Test
	void opUtilsSwitchesAndSubnetsAreStored() throws Exception
	{
		DataObject spm = rows("OpUtilsResources", "RESOURCEID", 55L);
		spm.append(rows("IPResources", "RESOURCEID", 55L, "IPADDRESS", "10.1.1.1"));
		// STATUS is sent as 1, yet the central ends up with 2, as the assertion below expects.
		spm.append(rows("SPMInputConfig", "CONFIG_ID", 5L, "SWITCH_ID", 55L, "SWITCHNAME", "sw-1", "STATUS", 1, "LAST_SCAN_TIME", 99L));
		send(DataTransferID.OPUTILS_SPM_SYNC, "OperationType", OpUtilsSPMListener.OPERATION_UPDATE, "DataObject", spm);
		DataObject subnet = rows("SubNetwork", "NETID", 8L, "NETWORKADDRESS", "10.1.1.0");
		subnet.append(rows("IPAMSummary", "NETID", 8L));
		send(DataTransferID.OPUTILS_IPAM_SYNC, "OperationType", OpUtilsIPAMListener.OPERATION_ADD_UPDATE, "DataObject", subnet);
		// OPERATION_ADD1 carries an XML element whose child elements hold the subnet as
		// attributes, instead of a DataObject.
		Document doc = XmlParseUtil.createNewDocument();
		Element subnets = doc.createElement("Root");
		Element subnetElement = doc.createElement("SubNetwork");
		subnetElement.setAttribute("netid", "9");
		subnetElement.setAttribute("networkaddress", "10.2.0.0");
		subnets.appendChild(subnetElement);
		send(DataTransferID.OPUTILS_IPAM_SYNC, "OperationType", OpUtilsIPAMListener.OPERATION_ADD1, "DataObject", subnets);

		assertTrue(Peer.await(30, () -> Integer.valueOf(2).equals(Peer.value("c9", "select STATUS from SPMInputConfig where SWITCHNAME = 'sw-1'"))));
		assertEquals("10.1.1.1", Peer.value("c9", "select IPADDRESS from IPResources where RESOURCEID = 55"));
		assertTrue(Peer.await(30, () -> "10.1.1.0".equals(Peer.value("c9", "select NETWORKADDRESS from SubNetwork where NETID = 8"))));
		assertEquals(Long.valueOf(1), Peer.value("c9", "select count(*) from IPAMSummary where NETID = 8"));
		assertTrue(Peer.await(30, () -> "10.2.0.0".equals(Peer.value("c9", "select NETWORKADDRESS from SubNetwork where NETID = 9"))));
	}
}
