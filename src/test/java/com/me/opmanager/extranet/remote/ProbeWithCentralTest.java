/*
 * Starts central centralb as a process and probe probeb in this JVM, linked over HTTPS on port
 * 28443, then checks the link, queued data, archive export and configuration download. Before the
 * start, the probe's SPPCommunication.xml gets a download entry that copies the central's
 * conf/SPPCommunication.xml to conf/central-communication.xml, which the last test reads. The
 * central's installation key is passed to the probe's start. The protocol and port are set as
 * system properties first, because the probe runs in this JVM.
 */
package com.me.opmanager.extranet.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.NotifyMonitorEvents;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import host.Peer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Element;

/**
 * A probe run by this JVM through the stand-in host, registered over HTTPS with a central (centralb)
 * started as its own process.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProbeWithCentralTest
{
	private static Peer central;

	@BeforeAll
	static void start() throws Exception
	{
		Peer.reset("centralb");
		Peer.reset("probeb", "PROBE_STATUS_UPDATE_INTERVAL 3600");
		String download = "<FILE nocDir=\"conf/\" regionDir=\"conf/\" fileName=\"SPPCommunication.xml\" destFileName=\"central-communication.xml\"/>";
		File settings = new File(Peer.root("probeb"), "conf/SPPCommunication.xml");
		// Fills the empty <Download/> element. If the file has no such element, replace finds
		// nothing and the file is written back unchanged.
		Files.writeString(settings.toPath(), Files.readString(settings.toPath()).replace("<Download/>", "<Download>" + download + "</Download>"));
		// HTTP on 28060 and HTTPS on 28443; the probe is pointed at the HTTPS port.
		central = new Peer("centralb", List.of("-Dopm.http.port=28060", "-Dopm.https.port=28443"), "central");
		String key = Peer.installationKey("centralb");
		System.setProperty("opm.central.port", "28443");
		System.setProperty("opm.central.protocol", "https");
		Peer.inProcess("probeb", "probe", "probeb", key);
	}

	@AfterAll
	static void stop() throws Exception
	{
		central.close();
	}

	@Test
	@Order(1)
	void probeTalksToTheCentralOverHttps() throws Exception
	{
		assertEquals("https", NOCServerCommAPI.getInstance().getNOCProtocol());
		// The AUTHKEY stored on the probe must match the central's row for region probeb.
		assertEquals(Peer.value("probeb", "select AUTHKEY from EEPIKDetails"), Peer.value("centralb", "select AUTHKEY from EEPIKDetails where REGIONID = 'probeb'"));
	}

	/**
	 * Queued (priority 1) data goes in a batch to the central, where the module's listener takes it:
	 * here the status listener (16) stores the probe's poll interval.
	 */
	@Test
	@Order(2)
	void queuedProbeDataReachesTheCentral() throws Exception
	{
		// First waits for the 3600 from the probe's own status, so the later 77 can only come from
		// the data sent here.
		assertTrue(Peer.await(30, () -> Integer.valueOf(3600).equals(Peer.value("centralb", "select POLLINTERVAL from ManagedObject where NAME = 'probeb'"))));
		Properties status = new Properties();
		status.setProperty("RegionID", "probeb");
		status.setProperty("ProbeStatusUpdate", "true");
		status.setProperty("UpdatePollInterval", "77");
		Element elt = XmlParseUtil.createDocElement(XmlParseUtil.createNodeFromProperties(status, "Status"));

		// A true return does not mean the central stored the data; the lost-share case in the
		// proxy test returns true while the central refuses. Hence the wait below.
		assertTrue(ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(elt), DataTransferID.PROBE_STATUS, 1));

		assertTrue(Peer.await(30, () -> Integer.valueOf(77).equals(Peer.value("centralb", "select POLLINTERVAL from ManagedObject where NAME = 'probeb'"))));
	}

	/**
	 * An archived table window is exported on the probe, posted as a zip to the central's file
	 * collector and loaded into the archive table the central's MetaTable names for it.
	 */
	@Test
	@Order(3)
	void archivedRowsReachTheCentralsTable() throws Exception
	{
		for(String server : new String[] {"probeb", "centralb"})
		{
			// The table exists on both sides: the probe exports from it and the central loads into
			// it.
			Peer.execute(server, "create table ArchStats_1 (ID bigint primary key, VAL varchar(50), TS bigint)");
		}
		// Maps lookup name ArchStats to archive table ArchStats_1 on the central.
		Peer.execute("centralb", "insert into MetaTable (ID, LOOKUPTABLENAME, ARCHIVETABLENAME, FROMTIME, ENDTIME) values (1, 'ArchStats', 'ArchStats_1', 0, -1)");
		// Rows at TS 15 and 16 fall inside the window 10 to 20, while row 3 at 99 does not, so two
		// rows are expected. Row 2 checks that a null VAL arrives as null.
		Peer.execute("probeb", "insert into ArchStats_1 values (1, 'first', 15), (2, null, 16), (3, 'outside', 99)");

		NotifyMonitorEvents.getInstance().notifyArchiveEventWithLock("ArchStats_1", "TS between 10 and 20", "ArchStats", "10", "20");

		assertTrue(Peer.await(60, () -> Long.valueOf(2).equals(Peer.value("centralb", "select count(*) from ArchStats_1"))));
		assertEquals("first", Peer.value("centralb", "select VAL from ArchStats_1 where ID = 1"));
		assertEquals(null, Peer.value("centralb", "select VAL from ArchStats_1 where ID = 2"));
	}

	@Test
	@Order(4)
	void freshProbeDownloadsItsConfFilesFromTheCentral() throws Exception
	{
		// The file exists only through the download entry written in start, and its contents must
		// include HTTPProbeCommInit.
		File downloaded = new File(Peer.root("probeb"), "conf/central-communication.xml");
		assertTrue(downloaded.exists());
		assertTrue(Files.readString(downloaded.toPath()).contains("HTTPProbeCommInit"));
	}
}
