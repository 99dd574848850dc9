package com.me.opmanager.itomee.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.FileConstants;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.sync.DeviceSyncHandler;
import com.me.opmanager.itomee.fw.sync.EEDataSyncHandler;
import com.me.opmanager.itomee.fw.sync.InterfaceSyncHandler;

import host.Peer;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A central (c7) run by this JVM through the stand-in host, with a probe (p7) started against it as
 * its own process: the central's data sync (408) and EE settings (218) reach the probe, and with
 * settings sync on, the fresh probe takes the central's settings tables at its start (18).
 */
class EECentralWithProbeTest
{
	private static Peer probe;

	@BeforeAll
	static void start() throws Exception
	{
		Peer.reset("c7");
		Peer.reset("p7");
		System.setProperty("opm.http.port", "23061");
		System.setProperty("opm.https.port", "23444");
		Peer.inProcess("c7", "central");
		Properties settings = new Properties();
		settings.setProperty("syncBasicSettings", "true");
		EESettingsHandler.getInstance().updateSettingsProps(settings);
		Peer.execute("c7", "insert into MailServer (SERVERID, SERVERNAME, PORT) values (1, 'mail.example.org', 25)");
		probe = new Peer("p7", List.of("-Dopm.central.port=23061"), "probe", "p7", Peer.installationKey("c7"));
		assertTrue(Peer.await(60, () -> DistributedNocUtil.getInstance().isProbeUp("p7")));
	}

	@AfterAll
	static void stop() throws Exception
	{
		probe.close();
	}

	/**
	 * A device the central keeps for the probe but the probe lacks is found by the probe's
	 * comparison and deleted on the central, a device whose debounce count differs is reported;
	 * the result is stored and written to the workbook.
	 */
	@Test
	void syncStartedOnTheCentralCorrectsItAndReports() throws Exception
	{
		long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName("p7");
		addNode("c7", "stale-node", probeID + 5, probeID, 2);
		addNode("c7", "shared-node", probeID + 6, probeID, 2);
		addNode("p7", "shared-node", probeID + 6, probeID, 3);

		EEDataSyncHandler.getInstance().startSync(String.valueOf(probeID));

		assertTrue(Peer.await(60, () -> "Data received from Probe ".equals(Peer.value("c7", "select STATUS from EEDiagnosticsReport where REGIONID = 'p7'"))));
		assertTrue(Peer.await(10, () -> Peer.value("c7", "select NAME from ManagedObject where NAME = 'stale-node'") == null));

		EEDataSyncHandler.getInstance().generateReport(String.valueOf(probeID), null, null);
		File[] reports = new File(FileConstants.OPM_TEMP_DIR).listFiles((dir, name) -> name.startsWith("DiagnosticsReport_"));
		assertEquals(1, reports.length);
		try(XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(reports[0])))
		{
			XSSFSheet devices = book.getSheet("Devices");
			assertEquals("Devices missing in Probe", devices.getRow(0).getCell(0).getStringCellValue());
			assertEquals("stale-node", devices.getRow(1).getCell(0).getStringCellValue());
			assertEquals("shared-node", devices.getRow(1).getCell(2).getStringCellValue());
		}
	}

	/**
	 * The probe's comparison takes a device whose state, debounce count and vendor were never set,
	 * and sends the central a device with its interface, and a polled data, that it lacks; table rows
	 * it sends (module 318) are applied to the central's database: a row the central lacks is added,
	 * a row the probe no longer has is deleted, a row that differs is updated; so are a device's
	 * custom-field rows (module 337). A device without a DNS name and an interface without an alias
	 * are compared too.
	 */
	@Test
	void syncSendsTheCentralWhatItLacks() throws Exception
	{
		long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName("p7");
		for(String server : new String[] {"c7", "p7"})
		{
			addNode(server, "rows-a", probeID + 13, probeID, 2);
			addNode(server, "rows-b", probeID + 14, probeID, 2);
			addNode(server, "rows-c", probeID + 15, probeID, 2);
			Peer.execute(server, "alter table CustomFieldsForDevices add column RACK varchar(50)");
			Peer.execute(server, "insert into ManagedObject (NAME, MOID, TYPE, CLASSNAME, DISPLAYNAME, STATUS, MANAGED, PROBEID) values ('bare-node', " + (probeID + 8) + ", 'Node', 'Node', 'bare-node', 5, true, " + probeID + ")");
			Peer.execute(server, "insert into OpManagerObject (NAME, CATEGORY) values ('bare-node', 'Server')");
			Peer.execute(server, "insert into TopoObject (NAME, IPADDRESS) values ('bare-node', '10.7.7.8')");
			Peer.execute(server, "insert into Node (NAME, DNSNAME) values ('bare-node', 'bare-node')");
			Peer.execute(server, "insert into PolledData (ID, NAME, AGENT, OID, PROTOCOL, PARENTOBJ) values (" + (probeID + 9) + ", 'CPU', 'bare-node', '" + server + "', 'SNMP', 'bare-node')");
			Peer.execute(server, "update Node set DNSNAME = null where NAME = 'rows-c'");
			Peer.execute(server, "insert into ManagedObject (NAME, MOID, TYPE, CLASSNAME, DISPLAYNAME, STATUS, PROBEID) values ('IF-rows-c-1', " + (probeID + 16) + ", 'Interface', 'SnmpInterface', 'eth1', 5, " + probeID + ")");
			Peer.execute(server, "insert into IpAddress (NAME, PARENTNODE) values ('IF-rows-c-1', 'rows-c')");
			Peer.execute(server, "insert into SnmpInterface (NAME, IFINDEX, IFDESCR) values ('IF-rows-c-1', 1, 'eth1')");
		}
		addNode("p7", "dev-g", probeID + 10, probeID, 2);
		Peer.execute("p7", "insert into ManagedObject (NAME, MOID, TYPE, CLASSNAME, DISPLAYNAME, STATUS, PROBEID) values ('IF-dev-g-1', " + (probeID + 11) + ", 'Interface', 'SnmpInterface', 'eth0', 5, " + probeID + ")");
		Peer.execute("p7", "insert into IpAddress (NAME, PARENTNODE) values ('IF-dev-g-1', 'dev-g')");
		Peer.execute("p7", "insert into SnmpInterface values ('IF-dev-g-1', 1, 'eth0', 'eth0', 'lan', 'ethernet', '00:07', 'up', 'up')");
		Peer.execute("p7", "insert into OPMDEVICEDETAILS (MOID, ADDED_TIME) values (" + (probeID + 13) + ", 111)");
		Peer.execute("c7", "insert into OPMDEVICEDETAILS (MOID, ADDED_TIME) values (" + (probeID + 14) + ", 222)");
		Peer.execute("p7", "insert into OPMDEVICEDETAILS (MOID, ADDED_TIME) values (" + (probeID + 15) + ", 333)");
		Peer.execute("c7", "insert into OPMDEVICEDETAILS (MOID, ADDED_TIME) values (" + (probeID + 15) + ", 444)");
		Peer.execute("p7", "insert into CustomFieldsDefinition (CUSTOMFIELDID, OBJECTTYPE) values (1, 1)");
		Peer.execute("p7", "insert into RelationshipTable (ID, CUSTOMFIELDID) values (1, 1)");
		Peer.execute("p7", "insert into FieldsMetaData (ID, ALIASNAME, FIELDNAME) values (1, 'RACK', 'Rack')");
		Peer.execute("p7", "insert into CustomFieldsForDevices (DEVICENAME, RACK) values ('rows-a', 'r1'), ('rows-b', 'r2')");
		Peer.execute("c7", "insert into CustomFieldsForDevices (DEVICENAME, RACK) values ('rows-b', 'r9')");

		EEDataSyncHandler.getInstance().startSync(String.valueOf(probeID));

		assertTrue(Peer.await(60, () -> "Data received from Probe ".equals(Peer.value("c7", "select STATUS from EEDiagnosticsReport where REGIONID = 'p7'"))));
		assertTrue(Peer.await(60, () -> Long.valueOf(111).equals(Peer.value("c7", "select ADDED_TIME from OPMDEVICEDETAILS where MOID = ?", probeID + 13))));
		assertTrue(Peer.await(30, () -> Peer.value("c7", "select ADDED_TIME from OPMDEVICEDETAILS where MOID = ?", probeID + 14) == null));
		assertTrue(Peer.await(30, () -> Long.valueOf(333).equals(Peer.value("c7", "select ADDED_TIME from OPMDEVICEDETAILS where MOID = ?", probeID + 15))));
		assertTrue(Peer.await(30, () -> "r1".equals(Peer.value("c7", "select RACK from CustomFieldsForDevices where DEVICENAME = 'rows-a'"))));
		assertTrue(Peer.await(30, () -> "r2".equals(Peer.value("c7", "select RACK from CustomFieldsForDevices where DEVICENAME = 'rows-b'"))));
		assertTrue(Peer.await(30, () -> "dev-g".equals(Peer.value("c7", "select PARENTNODE from IpAddress where NAME = 'IF-dev-g-1'"))));
		assertTrue(Peer.await(90, () -> "p7".equals(Peer.value("c7", "select OID from PolledData where ID = ?", probeID + 9))));
	}

	/**
	 * A side whose devices or interfaces cannot be read fails the sync instead of handing on an
	 * empty map, which the comparison would take for all of them gone.
	 */
	@Test
	void unreadableSyncDataFailsTheSync() throws Exception
	{
		Peer.execute("c7", "alter table Node rename to NodeAway; alter table SnmpInterface rename to SnmpInterfaceAway");
		try
		{
			assertThrows(IllegalStateException.class, () -> new DeviceSyncHandler().getData(1));
			assertThrows(IllegalStateException.class, () -> new InterfaceSyncHandler().getData(1));
		}
		finally
		{
			Peer.execute("c7", "alter table NodeAway rename to Node; alter table SnmpInterfaceAway rename to SnmpInterface");
		}
	}

	private static void addNode(String server, String name, long moID, long probeID, int debounceCount) throws Exception
	{
		Peer.execute(server, "insert into ManagedObject (NAME, MOID, TYPE, CLASSNAME, DISPLAYNAME, STATUS, STATE, MANAGED, PROBEID) values ('" + name + "', " + moID + ", 'Node', 'Node', '" + name + "', 5, 1, true, " + probeID + ")");
		Peer.execute(server, "insert into OpManagerObject (NAME, CATEGORY, VENDORID, DEBOUNCECOUNT) values ('" + name + "', 'Server', 1, " + debounceCount + ")");
		Peer.execute(server, "insert into TopoObject (NAME, IPADDRESS) values ('" + name + "', '10.7.7." + (moID - probeID) + "')");
		Peer.execute(server, "insert into Node (NAME, DNSNAME) values ('" + name + "', '" + name + "')");
	}

	/**
	 * With settings sync on, the fresh probe took the central's settings tables at its start.
	 */
	@Test
	void freshProbeTookTheCentralsSettings() throws Exception
	{
		assertEquals("mail.example.org", Peer.value("p7", "select SERVERNAME from MailServer"));
	}

	@Test
	void settingsChangedOnTheCentralAreStoredOnTheProbe() throws Exception
	{
		assertNull(Peer.value("p7", "select PROPVAL from EESettings where PROPNAME = 'unifiedConsoleView'"));
		Properties settings = new Properties();
		settings.setProperty("unifiedConsoleView", "true");

		EESettingsHandler.getInstance().updateSettingsProps(settings);

		assertTrue(Peer.await(30, () -> "true".equals(Peer.value("p7", "select PROPVAL from EESettings where PROPNAME = 'unifiedConsoleView'"))));
		assertNotNull(Peer.value("c7", "select PROPVAL from EESettings where PROPNAME = 'unifiedConsoleView'"));
	}
}
