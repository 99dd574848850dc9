/*
 * Puts a router and one of its SNMP interfaces into a fresh probe database, then expands notice
 * text against alarm properties and checks the text that comes out. setUp adds the topology once
 * for the class. Each test builds its own alarm, whose source names the device and whose entity
 * begins with the interface's name. The cases cover device and interface field lookups, a device
 * field with no value, quote escaping, an alarm code whose tokens are left as written, and the
 * zone argument of $strModTime.
 */
package com.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import host.Peer;
import host.TestRoot;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A probe's notice text for an interface alarm, expanded as the notification service does it.
 */
class OpmVariablesTest
{
	@BeforeAll
	static void setUp() throws Exception
	{
		Peer.reset("p10");
		// prepare() applies the schema to the database named by opm.db.url, so this must point at
		// p10's database first.
		System.setProperty("opm.db.url", Peer.dbUrl("p10"));
		System.setProperty("opm.server.role", "2");
		TestRoot.prepare();
		TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		topo.addObject(object(new OpManagerObject(), Map.of("name", "router1", "type", "Router", "ipAddress", "10.0.0.1", "managed", "true")));
		// The ifAlias holds double quotes so that the escaping overload has something to escape.
		topo.addObject(object(new SnmpInterface(), Map.of("name", "IF-10.0.0.1-3", "parentNode", "router1", "ifIndex", "3", "ifAlias", "uplink \"A\"", "ifDescr", "eth0", "managed", "true")));
	}

	/**
	 * Sets all given properties on the object and returns the same object, so addObject can take
	 * it inline.
	 */
	private static ManagedObject object(ManagedObject mo, Map<String, String> props)
	{
		Properties p = new Properties();
		p.putAll(props);
		mo.setProperties(p);
		return mo;
	}

	@Test
	void alarmTokensAreExpandedFromTheAlarmDeviceInterfaceAndMonitor()
	{
		Properties alarm = new Properties();
		alarm.putAll(Map.of("source", "router1", "ALARMCODE", "IF_DOWN_3", "entity", "IF-10.0.0.1-3_status", "id", "42", "message", "Interface down",
				"displayName", "router1", "EVENTTYPE", "Down", "modTime", "1700000000000", "monitorDisplayName", "Interface Status"));
		String text = "$alarmid: $message on $displayName ($DeviceField(type) $DeviceField(ipAddress)), $IntfField(ifDescr) $IntfField(ifAlias), "
				+ "$MonitorField(monitorName), $eventType at $strModTime(format:yyyy-MM-dd HH:mm,UTC)";

		// modTime 1700000000000 ms is 2023-11-14 22:13:20 UTC, and the HH:mm format drops the
		// seconds, which gives 22:13.
		assertEquals("42: Interface down on router1 (Router 10.0.0.1), eth0 uplink \"A\", Interface Status, Down at 2023-11-14 22:13", new OpmVariables(alarm).replaceOpmVariables(text));
		// This overload takes the alarm as an argument, and with true the quotes in the ifAlias
		// come out with backslashes, so the result reads uplink \"A\".
		assertEquals("IF eth0 uplink \\\"A\\\"", new OpmVariables().replaceOpmVariables("IF $IntfField(ifDescr) $IntfField(ifAlias)", alarm, true));
		// A device field the device has no value for becomes empty, and later tokens are still expanded.
		assertEquals("RAM , eth0", new OpmVariables(alarm).replaceOpmVariables("RAM $DeviceField(ramSize), $IntfField(ifDescr)"));
		alarm.setProperty("ALARMCODE", "testCode");
		// With ALARMCODE set to testCode the text comes back unchanged, token included.
		assertEquals("$message", new OpmVariables(alarm).replaceOpmVariables("$message"));
	}

	/**
	 * The zone is what follows the last comma, so a format may hold commas; spaces around either are dropped.
	 */
	@Test
	void strModTimeTakesTheZoneAfterTheLastComma()
	{
		Properties alarm = new Properties();
		alarm.putAll(Map.of("source", "router1", "ALARMCODE", "x", "entity", "router1_x", "modTime", "1700000000000"));

		// 22:13 UTC plus 5:30 for Asia/Kolkata gives 03:43 on Wednesday 15 November, and z prints
		// IST; the comma after EEEE stays part of the format.
		assertEquals("at Wednesday, Nov 15 2023 03:43 IST.", new OpmVariables(alarm).replaceOpmVariables("at $strModTime(format : EEEE, MMM dd yyyy HH:mm z , Asia/Kolkata)."));
	}
}
