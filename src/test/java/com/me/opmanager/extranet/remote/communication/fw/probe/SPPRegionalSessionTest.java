package com.me.opmanager.extranet.remote.communication.fw.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.operations.server.probe.RemoteProbe;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import host.Peer;
import host.TestRoot;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class SPPRegionalSessionTest
{
	/**
	 * Wraps the message in an element, in the form of a reply from the central.
	 */
	private static DataObject reply(String message)
	{
		Properties props = new Properties();
		props.setProperty("message", message);
		return DataObjectUtil.getDataObject(XmlParseUtil.createDocElement(XmlParseUtil.createNodeFromProperties(props, "Element")));
	}

	/**
	 * A licence type the central does not share, or a central that does not know the probe, stops
	 * the probe; a build mismatch is left to the patch check.
	 */
	@Test
	void refusingRepliesStopTheProbe() throws Exception
	{
		TestRoot.prepare();
		NmsUtil.setServerRole(2);
		SPPRegionalSession session = new SPPRegionalSession();

		// A build mismatch returns false and does not stop the probe.
		assertFalse(session.isRefused(reply("Build Mismatch")));
		assertTrue(session.isRefused(reply("LicenseType Mismatch")));
		// Code 10 is set before isRefused returns, so it is checked at once; the exit code 0 for
		// the shutdown message below arrives later, hence the wait there.
		assertEquals(10, ShutDownServer.lastExitCode);
		// A refusal is expected to clear ID_REQUEST_STATUS.
		assertFalse(SPPRegionalSession.ID_REQUEST_STATUS);

		assertTrue(session.isRefused(reply(SPPRegionalSession.SHUTDOWN_MESSAGE + " or would have been deleted from the Central Server.")));
		assertTrue(Peer.await(10, () -> Integer.valueOf(0).equals(ShutDownServer.lastExitCode)));
	}

	/**
	 * Data queued while the write thread is between finding its queues empty and waiting ends that
	 * wait at once.
	 */
	@Test
	void dataQueuedBeforeTheWaitIsSentAtOnce() throws Exception
	{
		TestRoot.prepare();
		NmsUtil.setServerRole(2);
		SPPRegionalSession session = new SPPRegionalSession();
		// One item is queued before waitForData is called.
		session.sendDataToPeer(DataObjectUtil.getDataObject(new ArrayList()), 17, 1);
		long start = System.currentTimeMillis();
		session.waitForData(20000);
		// Well under the 20000 ms limit: the queued item must end the wait, not the timeout.
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	/**
	 * The read thread takes the central's data only once the probe's listeners are registered
	 * (RemoteProbe started), so nothing is read while the probe starts.
	 */
	@Test
	void centralsDataIsReadOnceTheListenersAreRegistered() throws Exception
	{
		TestRoot.prepare();
		NmsUtil.setServerRole(2);
		SPPRegionalSession session = new SPPRegionalSession();
		AtomicInteger reads = new AtomicInteger();
		// The central's side of the link: each read counts and waits a second, as a read with nothing queued.
		session.commImpl = (SPPRegionalCommIfc) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { SPPRegionalCommIfc.class }, (proxy, method, args) ->
		{
			reads.incrementAndGet();
			Thread.sleep(1000);
			return null;
		});
		// The reader starts with the session but must not call commImpl yet.
		RegionalReadThread reader = new RegionalReadThread(session, false, false);
		// 1.5 s is longer than one 1 s read, so a read the thread had started would already have
		// been counted.
		Thread.sleep(1500);
		assertEquals(0, reads.get());
		// Creating RemoteProbe registers the listeners, after which reads may begin.
		new RemoteProbe();
		assertTrue(Peer.await(10, () -> reads.get() > 0));
		// Stops the thread so it does not keep calling the proxy.
		reader.shutDown();
	}
}
