/* Stand-in for the hosting server's poll API (see PollMgr for the store). Creating it makes it Collector.pollmgr.
   Every 10 seconds it hands the active polled data that are due (timeVal reached) to the ProtocolProvider set for their
   protocol, then sets their next time from the period (60 seconds when none). Observers are told of polled data (see
   PollMgr) and of changed polling policies. */
package com.adventnet.nms.poll;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class PollAPI extends PollMgr
{
	private final Map<String, ProtocolProvider> providers = new ConcurrentHashMap<>();
	private ScheduledExecutorService poller;

	public PollAPI()
	{
		Collector.pollmgr = this;
	}

	public void register(PollUnitObserver observer)
	{
		observers.addIfAbsent(observer);
	}

	public void deRegister(PollUnitObserver observer)
	{
		observers.remove(observer);
	}

	/* Tells the observers of a changed polling policy (32); the store keeps no policies. */
	public void modifyPollingObject(PollingObject po)
	{
		for (PollUnitObserver o : observers)
		{
			o.update(32, po);
		}
	}

	public boolean isInitialized()
	{
		return true;
	}

	public boolean removePoll(String key) throws NmsPollException
	{
		PolledData pd = getPolledData(key);
		return pd != null && removePoll(pd, true);
	}

	/* Removes, untold, the polled data of the object: those whose parentObj is the name and, unless it is an interface,
	   those whose agent is the name. */
	public void deletePoll(String name, boolean isInterface) throws NmsPollException
	{
		Properties match = new Properties();
		match.setProperty("parentObj", name);
		Vector<PolledData> doomed = getObjects("PolledData", match);
		if (!isInterface)
		{
			match.clear();
			match.setProperty("agent", name);
			doomed.addAll(getObjects("PolledData", match));
		}
		for (PolledData pd : doomed)
		{
			removePoll(pd, false);
		}
	}

	/* The provider for the protocol (null removes it). */
	public synchronized void setProtocolProvider(String protocol, ProtocolProvider provider)
	{
		if (provider == null)
		{
			providers.remove(protocol);
		}
		else
		{
			providers.put(protocol, provider);
		}
		if (poller == null)
		{
			poller = Executors.newSingleThreadScheduledExecutor(r ->
			{
				Thread t = new Thread(r, "PollAPI-poller");
				t.setDaemon(true);
				return t;
			});
			poller.scheduleWithFixedDelay(this::pollDue, 10, 10, TimeUnit.SECONDS);
		}
	}

	private void pollDue()
	{
		for (Map.Entry<String, ProtocolProvider> e : providers.entrySet())
		{
			try
			{
				long now = System.currentTimeMillis();
				Properties match = new Properties();
				match.setProperty("protocol", e.getKey());
				match.setProperty("active", "true");
				Vector<PolledData> due = new Vector<>();
				for (PolledData pd : getObjects("PolledData", match))
				{
					if (pd.getTimeVal() <= now)
					{
						due.add(pd);
					}
				}
				if (!due.isEmpty())
				{
					e.getValue().collectData(due);
				}
				for (PolledData pd : due)
				{
					pd.setTimeVal(now + 1000L * (pd.getPeriod() > 0 ? pd.getPeriod() : 60));
					write(pd, false);
				}
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.WARNING, "polling " + e.getKey() + " failed", ex);
			}
		}
	}
}
