package com.me.opmanager.itomee.fw;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;

import host.Peer;

import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A probe (p7b) run by this JVM through the stand-in host, registered with a central (c7b) started
 * as its own process: the central acknowledges the data IDs of the probe's queued data (17).
 */
class EEProbeWithCentralTest
{
	private static Peer central;

	@BeforeAll
	static void start() throws Exception
	{
		Peer.reset("c7b");
		Peer.reset("p7b");
		central = Peer.centralWithProbeInProcess("c7b", 37061, 37444, "p7b");
	}

	@AfterAll
	static void stop() throws Exception
	{
		central.close();
	}

	private static void queue(String entity) throws Exception
	{
		assertTrue(ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(new ArrayList()), 17, 1, entity, null, null));
	}

	/**
	 * Queued data is pending (EEDTStatus) until the central's acknowledgement of a later data ID
	 * moves it to the audit table; the probe's pending data IDs are sent to the central again.
	 */
	@Test
	void acknowledgedDataIsRecordedAndPendingDataResent() throws Exception
	{
		queue("first");
		assertTrue(Peer.await(30, () -> Peer.value("p7b", "select DATAID from EEDTStatus where ENTITYID = 'first' and FILENAME like 'BUF%.dmp'") != null));
		String first = (String) Peer.value("p7b", "select DATAID from EEDTStatus where ENTITYID = 'first'");

		queue("second");

		assertTrue(Peer.await(30, () -> Integer.valueOf(2).equals(Peer.value("p7b", "select STATUS from EEDTAudit where DATAID = ?", first))));
		assertNull(Peer.value("p7b", "select DATAID from EEDTStatus where DATAID = ?", first));
		assertTrue(Peer.await(90, () -> Peer.value("p7b", "select DATAID from EEDTStatus where ENTITYTYPE = 'Pending ACK Data' union select DATAID from EEDTAudit where ENTITYTYPE = 'Pending ACK Data'") != null));
	}
}
