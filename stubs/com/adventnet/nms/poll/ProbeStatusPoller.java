/* Stand-in for the hosting server's probe status poller: the provider of the "PROBE_SPOLL" polled data (agent = probe
   name) in the registered PollAPI. It hands the probe names to the tester class named by each probe object's uClass. */
package com.adventnet.nms.poll;

import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

public class ProbeStatusPoller implements ProtocolProvider
{
	private static ProbeStatusPoller instance;

	private final Map<String, ProtocolProvider> testers = new HashMap<>();

	/* The first call sets it as the PollAPI's "PROBE_SPOLL" provider. */
	public static synchronized ProbeStatusPoller getInstance()
	{
		if (instance == null)
		{
			instance = new ProbeStatusPoller();
			PollAPI api = (PollAPI) NmsUtil.getAPI("PollAPI");
			if (api != null)
			{
				api.setProtocolProvider("PROBE_SPOLL", instance);
			}
		}
		return instance;
	}

	public synchronized void shutDown()
	{
		PollAPI api = (PollAPI) NmsUtil.getAPI("PollAPI");
		if (api != null)
		{
			api.setProtocolProvider("PROBE_SPOLL", null);
		}
		instance = null;
	}

	public void collectData(Vector pdatas)
	{
		Map<String, Vector<String>> byTester = new HashMap<>();
		for (Object o : pdatas)
		{
			String probe = ((PolledData) o).getAgent();
			try
			{
				ManagedObject mo = DBServer.topodb.getByName(probe);
				if (mo != null && mo.getUClass() != null)
				{
					byTester.computeIfAbsent(mo.getUClass(), k -> new Vector<>()).add(probe);
				}
			}
			catch (Exception e)
			{
				PollMgr.LOGGER.log(Level.WARNING, "probe object not read: " + probe, e);
			}
		}
		for (Map.Entry<String, Vector<String>> e : byTester.entrySet())
		{
			try
			{
				ProtocolProvider tester = testers.get(e.getKey());
				if (tester == null)
				{
					tester = (ProtocolProvider) Class.forName(e.getKey()).getDeclaredConstructor().newInstance();
					testers.put(e.getKey(), tester);
				}
				tester.collectData(e.getValue());
			}
			catch (ReflectiveOperationException | RuntimeException ex)
			{
				PollMgr.LOGGER.log(Level.WARNING, "probe tester failed: " + e.getKey(), ex);
			}
		}
	}
}
