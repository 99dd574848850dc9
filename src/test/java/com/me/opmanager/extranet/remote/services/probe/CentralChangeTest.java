/*
 * One test that moves a probe, run in this JVM, to a new central address. The central runs as a
 * separate process on port 31061, and the probe's status interval is set to 3600 at reset. A port
 * where nothing was started is refused and leaves the stored name unchanged. The central's own
 * port is stored in the database, in the probe's XML configuration and in the live communication
 * API. A status message sent afterwards, whose poll interval shows up on the central, proves the
 * probe reaches it at the new address.
 */
package com.me.opmanager.extranet.remote.services.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import host.Peer;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A probe (p10b) run by this JVM through the stand-in host, registered over HTTP with a central
 * (c10b) started as its own process.
 */
class CentralChangeTest
{
	/**
	 * Handle on the central process; the after-all hook closes it.
	 */
	private static Peer central;

	@BeforeAll
	static void start() throws Exception
	{
		Peer.reset("c10b");
		Peer.reset("p10b", "PROBE_STATUS_UPDATE_INTERVAL 3600");
		central = Peer.centralWithProbeInProcess("c10b", 31061, 31444, "p10b");
	}

	@AfterAll
	static void stop() throws Exception
	{
		central.close();
	}

	/**
	 * The admin gives the probe a new central address: an address that fails the connection test
	 * is refused; one that passes is stored and the probe goes on with it.
	 */
	@Test
	void probeMovesToTheNewCentralAddressAfterATest() throws Exception
	{
		DistributedProbeUtil util = new DistributedProbeUtil();
		// Nothing in this test listens on 31069, so the connection test fails, the result carries
		// errMsg and the stored name stays localhost.
		assertTrue(util.updateCentralServerDetails("31069", "http", "127.0.0.1", "", "http", "").containsKey("errMsg"));
		assertEquals("localhost", Peer.value("p10b", "select NOCSERVERNAME from CentralDetails"));

		// 31061 is the port the central was started on in setup.
		Properties result = util.updateCentralServerDetails("31061", "http", "127.0.0.1", "", "http", "");

		assertTrue(result.containsKey("successMsg"), result.toString());
		assertEquals("127.0.0.1", Peer.value("p10b", "select NOCSERVERNAME from CentralDetails"));
		// The new name is also persisted to conf/NOCServerDetails.xml under the probe's root, not
		// only to CentralDetails.
		assertTrue(Files.readString(new File(Peer.root("p10b"), "conf/NOCServerDetails.xml").toPath()).contains("NOCServerName=\"127.0.0.1\""));
		assertEquals("127.0.0.1", NOCServerCommAPI.getInstance().getNOCServerName());
		// Communication must not be left halted after the move, or the status message below would
		// not go out.
		assertFalse(SPPRegionalSession.haltCommunication);
		Properties status = new Properties();
		status.setProperty("RegionID", "p10b");
		status.setProperty("ProbeStatusUpdate", "true");
		status.setProperty("UpdatePollInterval", "77");
		// The properties become a "Status" XML element, wrapped in a DataObject and sent under
		// PROBE_STATUS. The central then sets the probe's POLLINTERVAL to 77, read back as an
		// Integer.
		assertTrue(ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(XmlParseUtil.createDocElement(XmlParseUtil.createNodeFromProperties(status, "Status"))), DataTransferID.PROBE_STATUS, 1));
		assertTrue(Peer.await(60, () -> Integer.valueOf(77).equals(Peer.value("c10b", "select POLLINTERVAL from ManagedObject where NAME = 'p10b'"))));
	}
}
