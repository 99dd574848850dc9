/*
 * Checks which probe each alarm of a request goes to when eeProbeID is -1. Two events are raised
 * through EventAPI in this JVM. A threshold alarm on a device assigned to probe 2 maps to "2". A
 * probe-communication alarm maps to "-1", the central.
 */
package com.me.opmanager.itomee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import host.TestRoot;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The probes an alarm request with eeProbeID=-1 goes to, from the central's alarms.
 */
class EERequestUtilTest
{
	/**
	 * The event is built from a properties map with severity 1 and added through EventAPI; the ID
	 * that the add assigns is read back from the user property "id".
	 */
	private static String raise(String source, String entity, String eventType)
	{
		Properties p = new Properties();
		p.putAll(Map.of("source", source, "entity", entity, "EVENTTYPE", eventType, "severity", "1"));
		Event event = new Event();
		event.setProperties(p);
		EventAPI events = (EventAPI) NmsUtil.getAPI("EventAPI");
		events.addEvent(event);
		return event.getUserProperty("id");
	}

	/**
	 * A probe-communication alarm is the central's own, also when it follows a probe's device alarm.
	 */
	@Test
	void probeCommunicationAlarmStaysOnTheCentral() throws Exception
	{
		System.setProperty("opm.server.role", "1");
		TestRoot.prepare();
		// nanoTime makes the device name unique, so objects left over from other runs cannot match
		// it.
		String device = "dev-fwd-" + System.nanoTime();
		OpManagerObject mo = new OpManagerObject();
		mo.setName(device);
		mo.setProbeID(2);
		((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(mo);
		// The two IDs are joined with a comma, in the form getProbeIDWithParams takes. Its result
		// maps each probe ID as a string to the alarm's entity.
		String ids = raise(device, device + "_cpu", "Threshold") + "," + raise("probe-fwd", "probe-fwd", "Probe Communication Lost");

		assertEquals(Map.of("2", device + "_cpu", "-1", "probe-fwd"), new EERequestUtil().getProbeIDWithParams(ids, "alarm"));
	}
}
