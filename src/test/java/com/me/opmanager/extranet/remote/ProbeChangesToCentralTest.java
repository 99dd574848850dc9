/*
 * Makes topology, event and polling changes through the probe's APIs in this JVM, then polls the
 * central's database or log until each change shows there. start resets c5 and p5 and starts the
 * central process with probe p5 inside this JVM. All tests share those peers and run in @Order.
 * The polling test adds its own device, switch5, because the first test deletes router5.
 */
package com.me.opmanager.extranet.remote;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import host.Peer;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A probe (p5) run by this JVM through the stand-in host, with a central (c5) started as its own
 * process: what changes in the probe's topology, events and polling reaches the central.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProbeChangesToCentralTest
{
	/**
	 * Handle on the central's process. The alarm test reads its log, and it is closed after all
	 * tests.
	 */
	private static Peer central;

	@BeforeAll
	static void start() throws Exception
	{
		Peer.reset("c5");
		Peer.reset("p5", "PROBE_STATUS_UPDATE_INTERVAL 3600");
		central = Peer.centralWithProbeInProcess("c5", 21060, 21443, "p5");
	}

	@AfterAll
	static void stop() throws Exception
	{
		central.close();
	}

	/**
	 * Returns a single value from the central's database. The deletion check expects null when no
	 * row matches.
	 */
	private static Object central(String sql) throws Exception
	{
		return Peer.value("c5", sql);
	}

	@Test
	@Order(1)
	void deviceAddedChangedAndDeletedOnTheProbeFollowsOnTheCentral() throws Exception
	{
		TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		OpManagerObject device = new OpManagerObject();
		device.setName("router5");
		device.setType("Router");
		device.setDisplayName("router5");
		// The device goes in before its interface, whose parentNode names it.
		topo.addObject(device);
		SnmpInterface port = new SnmpInterface();
		Properties p = new Properties();
		p.setProperty("name", "IF-router5-1");
		p.setProperty("type", "Interface");
		p.setProperty("parentNode", "router5");
		p.setProperty("ifDescr", "eth0");
		port.setProperties(p);
		topo.addObject(port);

		// The interface is looked for in the central's IpAddress table with PARENTNODE router5.
		// Once it is there, the device row gets only 5 more seconds.
		assertTrue(Peer.await(30, () -> "router5".equals(central("select PARENTNODE from IpAddress where NAME = 'IF-router5-1'"))));
		assertTrue(Peer.await(5, () -> "Router".equals(central("select TYPE from ManagedObject where NAME = 'router5'"))));

		device = (OpManagerObject) topo.getByName("router5");
		device.setDisplayName("core-router");
		topo.updateObject(device, false, false);
		assertTrue(Peer.await(30, () -> "core-router".equals(central("select DISPLAYNAME from ManagedObject where NAME = 'router5'"))));

		topo.deleteObject(device, false, false);
		// Deletion is shown by the query returning null for the removed row.
		assertTrue(Peer.await(30, () -> central("select NAME from ManagedObject where NAME = 'router5'") == null));
	}

	@Test
	@Order(2)
	void alarmRaisedOnTheProbeReachesTheCentralsEventAPI() throws Exception
	{
		InputEvent event = new InputEvent();
		Properties p = new Properties();
		p.setProperty("entity", "server5_CPU");
		p.setProperty("source", "server5");
		p.setProperty("category", "Server");
		p.setProperty("ALARMCODE", "CPU_UTIL");
		p.setProperty("severity", "1");
		p.setProperty("text", "CPU at 97%");
		event.setProperties(p);

		((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(event);

		// A line must hold both "event added" and the entity, so the two alarms are told apart by
		// entity alone.
		assertTrue(Peer.await(30, () -> central.log().lines().anyMatch(line -> line.contains("event added") && line.contains("entity=server5_CPU"))));

		// An alarm without an alarm code is forwarded too.
		InputEvent noCode = new InputEvent();
		// The same Properties are reused, so the second alarm keeps the first one's source,
		// category, severity and text, with a new entity and no ALARMCODE.
		p.remove("ALARMCODE");
		p.setProperty("entity", "server5_Disk");
		noCode.setProperties(p);
		((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(noCode);

		assertTrue(Peer.await(30, () -> central.log().lines().anyMatch(line -> line.contains("event added") && line.contains("entity=server5_Disk"))));
	}

	@Test
	@Order(3)
	void polledDataAndPolicyChangeOnTheProbeReachTheCentral() throws Exception
	{
		TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		OpManagerObject device = new OpManagerObject();
		device.setName("switch5");
		device.setType("Switch");
		topo.addObject(device);
		// Polled data is added only after switch5 exists on the central.
		assertTrue(Peer.await(30, () -> central("select NAME from ManagedObject where NAME = 'switch5'") != null));
		PolledData pd = new PolledData();
		Properties p = new Properties();
		p.setProperty("name", "CPUUtilization");
		p.setProperty("agent", "switch5");
		p.setProperty("oid", ".1.3.6.1.4.1.9.2.1.58.0");
		p.setProperty("policyName", "CPUUtilization");
		p.setProperty("period", "300");
		pd.setProperties(p);
		PollAPI poll = (PollAPI) NmsUtil.getAPI("PollAPI");

		poll.addPoll(pd);

		// This is the longest wait in the class, 90 seconds, for PERIOD 300 on the central's row
		// for switch5.
		assertTrue(Peer.await(90, () -> Integer.valueOf(300).equals(central("select PERIOD from PolledData where AGENT = 'switch5'"))));
		PollingObject policy = new PollingObject();
		policy.setName("CPUUtilization");
		Properties criteria = new Properties();
		criteria.setProperty("pollingPeriod", "600");
		// The new period goes in the policy's CommonCriteria as pollingPeriod. Modifying policy
		// CPUUtilization must move the period of the polled data that names it from 300 to 600 on
		// the central.
		policy.getProperties().put("CommonCriteria", criteria);

		poll.modifyPollingObject(policy);

		assertTrue(Peer.await(30, () -> Integer.valueOf(600).equals(central("select PERIOD from PolledData where AGENT = 'switch5'"))));
	}
}
