package com.me.opmanager.extranet.remote.communication.fw.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import host.Peer;
import host.TestRoot;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class SPPRegionalSessionTest
{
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

		assertFalse(session.isRefused(reply("Build Mismatch")));
		assertTrue(session.isRefused(reply("LicenseType Mismatch")));
		assertEquals(10, ShutDownServer.lastExitCode);
		assertFalse(SPPRegionalSession.ID_REQUEST_STATUS);

		assertTrue(session.isRefused(reply(SPPRegionalSession.SHUTDOWN_MESSAGE + " or would have been deleted from the Central Server.")));
		assertTrue(Peer.await(10, () -> Integer.valueOf(0).equals(ShutDownServer.lastExitCode)));
	}
}
