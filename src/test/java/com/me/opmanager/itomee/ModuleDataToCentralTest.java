package com.me.opmanager.itomee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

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
	private static Peer central;

	@BeforeAll
	static void start() throws Exception
	{
		Peer.reset("c9", "NCM_EE_INSTALLED true");
		Peer.reset("p9", "NCM_EE_INSTALLED true", "PROBE_STATUS_UPDATE_INTERVAL 3600");
		central = new Peer("c9", List.of("-Dopm.http.port=39060", "-Dopm.https.port=39443"), "central");
		Peer.execute("c9", "insert into NCMTemplate (TEMPLATE_NAME, TEMPLATE_CONTENTS) values ('backup', 'copy run start')");
		System.setProperty("opm.central.port", "39060");
		Peer.inProcess("p9", "probe", "p9", Peer.installationKey("c9"));
	}

	@AfterAll
	static void stop() throws Exception
	{
		central.close();
	}

	private static void send(int module, Object... entries) throws Exception
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		for(int i = 0; i < entries.length; i += 2)
		{
			map.put((String) entries[i], entries[i + 1]);
		}
		assertTrue(ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(map), module, 1));
	}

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
		send(2602, "OperationType", 21, "DataObject", rows("NCMTagCustomColumnDetails", "COLUMNNAME1", "Owner", "COLUMNNAME2", "Site"));
		send(2600, "OperationType", 1, "ResourceObject", rows("NCMResource", "RESOURCEID", 901L, "SYSTEMLOCATION", "rack 4"));
		send(2606, "OperationType", 1, "DataObject", rows("NCMResourceCustomColumn", "RESOURCEID", 901L));
		ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(Boolean.TRUE), 2604, 1);

		assertTrue(Peer.await(30, () -> "Site".equals(Peer.value("c9", "select COLUMNNAME2 from NCMTagCustomColumnDetails where COLUMNNAME1 = 'Owner'"))));
		assertTrue(centralLogs("[setTagCustomColumnNames, Owner, Site, null]"));
		assertTrue(Peer.await(30, () -> "rack 4".equals(Peer.value("c9", "select SYSTEMLOCATION from NCMResource where RESOURCEID = 901"))));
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
		send(2610, "OperationType", 4);

		assertTrue(centralLogs("[removeDevice, {"));
		assertTrue(centralLogs("Missing Configuration , if found are added to the Central For the Probe :: p9"));
	}

	@Test
	void nfaDeviceDetailsReachTheModule() throws Exception
	{
		LinkedHashMap<String, Object> devices = new LinkedHashMap<String, Object>();
		devices.put("10.0.0.1", "edge-router");
		send(3101, "OperationType", 1, "ResourceObject", devices, "AdditionalParameters", new HashMap<String, Object>());

		assertTrue(centralLogs("[updateDeviceDetails, p9, {10.0.0.1=edge-router}, {}]"));
	}

	@Test
	void firewallInventoryAndDashboardAreStored() throws Exception
	{
		send(4100, "OperationType", 1, "ActionType", "Add", "DataObject", rows("Resources", "RESOURCEID", 77L, "RESOURCENAME", "fw-1"));
		HashMap<String, Object> vpn = new HashMap<String, Object>();
		vpn.put("tunnels", 3);
		HashMap<Integer, Map<String, Object>> dashboard = new HashMap<Integer, Map<String, Object>>();
		dashboard.put(1, vpn);
		send(4100, "OperationType", 5, "MapObject", dashboard);

		assertTrue(Peer.await(30, () -> "p9".equals(Peer.value("c9", "select PROBENAME from FWADeviceToProbeMapping where RESOURCEID = 77"))));
		assertEquals("fw-1", Peer.value("c9", "select RESOURCENAME from Resources where RESOURCEID = 77"));
		assertTrue(Peer.await(30, () -> "{\"tunnels\":3}".equals(Peer.value("c9", "select VPN from FwaProbeSummary where PROBE_NAME = 'p9'"))));
	}

	@Test
	void opUtilsSwitchesAndSubnetsAreStored() throws Exception
	{
		DataObject spm = rows("OpUtilsResources", "RESOURCEID", 55L);
		spm.append(rows("IPResources", "RESOURCEID", 55L, "IPADDRESS", "10.1.1.1"));
		spm.append(rows("SPMInputConfig", "CONFIG_ID", 5L, "SWITCH_ID", 55L, "SWITCHNAME", "sw-1", "STATUS", 1, "LAST_SCAN_TIME", 99L));
		send(1501, "OperationType", 2, "DataObject", spm);
		DataObject subnet = rows("SubNetwork", "NETID", 8L, "NETWORKADDRESS", "10.1.1.0");
		subnet.append(rows("IPAMSummary", "NETID", 8L));
		send(1502, "OperationType", 4, "DataObject", subnet);
		Document doc = XmlParseUtil.createNewDocument();
		Element subnets = doc.createElement("Root");
		Element subnetElement = doc.createElement("SubNetwork");
		subnetElement.setAttribute("netid", "9");
		subnetElement.setAttribute("networkaddress", "10.2.0.0");
		subnets.appendChild(subnetElement);
		send(1502, "OperationType", 7, "DataObject", subnets);

		assertTrue(Peer.await(30, () -> Integer.valueOf(2).equals(Peer.value("c9", "select STATUS from SPMInputConfig where SWITCHNAME = 'sw-1'"))));
		assertEquals("10.1.1.1", Peer.value("c9", "select IPADDRESS from IPResources where RESOURCEID = 55"));
		assertTrue(Peer.await(30, () -> "10.1.1.0".equals(Peer.value("c9", "select NETWORKADDRESS from SubNetwork where NETID = 8"))));
		assertEquals(Long.valueOf(1), Peer.value("c9", "select count(*) from IPAMSummary where NETID = 8"));
		assertTrue(Peer.await(30, () -> "10.2.0.0".equals(Peer.value("c9", "select NETWORKADDRESS from SubNetwork where NETID = 9"))));
	}
}
