package com.me.opmanager.itomee.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import host.Peer;

import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A probe (p7b) run by this JVM through the stand-in host, registered with a central (c7b) started
 * as its own process: the central acknowledges the data IDs of the probe's queued data (17) and
 * answers their outcome.
 */
class EEProbeWithCentralTest
{
	private static Peer central;

	@BeforeAll
	static void start() throws Exception
	{
		Peer.reset("c7b");
		Peer.reset("p7b");
		// The central runs as its own process; the probe runs in this JVM.
		central = Peer.centralWithProbeInProcess("c7b", 27061, 27444, "p7b");
	}

	@AfterAll
	static void stop() throws Exception
	{
		central.close();
	}

	private static void queue(int moduleID, String entity) throws Exception
	{
		// Queues an empty list for moduleID under the given entity, which the assertions use as
		// ENTITYID to find it.
		assertTrue(ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(new ArrayList()), moduleID, 1, entity, null, null));
	}

	/**
	 * The central answers the probe's pending data IDs (sent 60 s after the start) with the outcome
	 * of each: data its listener took is acknowledged (EEDTAudit, with the probe's name), data it
	 * lost (no listener for 28) failed (EEDTFailures); data never sent stays pending (EEDTStatus).
	 */
	@Test
	void centralsOutcomeOfEachDataIDReachesTheProbe() throws Exception
	{
		String region = NOCServerCommAPI.getInstance().getRegionID();
		// A row put straight into EEDTStatus, with the DATAID "<region>_0", has no sent data
		// behind it and stays pending.
		String unsent = (String) Peer.value("p7b", "insert into EEDTStatus (DATAID, STATUS, NOTIFICATIONTYPE, ENTITYID, DATACREATEDTIME, FILENAME) values (?, 1, 17, 'unsent', 0, 'BUF1.dmp') returning DATAID", region + "_0");
		queue(17, "taken");
		queue(28, "lost");

		// The 150 s leave room for the 60 s wait before the pending IDs are sent.
		assertTrue(Peer.await(150, () -> region.equals(Peer.value("p7b", "select PROBENAME from EEDTAudit where ENTITYID = 'taken'"))
				&& Peer.value("p7b", "select DATAID from EEDTFailures where ENTITYID = 'lost'") != null));
		assertNull(Peer.value("p7b", "select DATAID from EEDTAudit where ENTITYID = 'lost'"));
		assertEquals(unsent, Peer.value("p7b", "select DATAID from EEDTStatus where DATAID = ?", unsent));
	}
}
