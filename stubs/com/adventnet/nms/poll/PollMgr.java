/* Stand-in for the hosting server's poll manager. Polled data are rows of table PolledData (ID is the key; properties
   without a column stay in memory). addPoll, modifyPoll(pd, true) and removePoll(pd, true) tell the registered
   PollUnitObservers (22 added, 21 changed, 26 removed); the "Blindly" forms and the false flag do not. New IDs are
   the next of the store's block (the TopoAPI's probe ID's block; on the central, 1 up). Collected values are rows of
   CollectedData. */
package com.adventnet.nms.poll;

import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.PropertyRows;
import com.adventnet.nms.util.XMLNode;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PollMgr
{
	static final Logger LOGGER = Logger.getLogger(PollMgr.class.getName());
	private static final long BLOCK = 10000000000L;
	private static long lastId;

	protected final CopyOnWriteArrayList<PollUnitObserver> observers = new CopyOnWriteArrayList<>();
	private final Map<String, Properties> extras = new ConcurrentHashMap<>();

	public static synchronized long getNextPollId()
	{
		long base = DBServer.topodb == null ? 0 : DBServer.topodb.getProbeID();
		long next = base + 1;
		try (Connection c = PropertyRows.connect())
		{
			String max = PropertyRows.select(c, "SELECT MAX(ID) AS M FROM PolledData WHERE ID >= ? AND ID < ?", base, base + BLOCK).get(0).getProperty("m");
			next = max == null ? base + 1 : Long.parseLong(max) + 1;
		}
		catch (SQLException e)
		{
			LOGGER.log(Level.WARNING, "polled data IDs not read", e);
		}
		lastId = Math.max(next, lastId + 1);
		return lastId;
	}

	void store(CollectedInfo info)
	{
		try (Connection c = PropertyRows.connect())
		{
			PropertyRows.update(c, "INSERT INTO CollectedData (POLLID, INSTANCE, TTIME, VAL) VALUES (?, ?, ?, ?)", info.pd == null ? null : info.pd.getId(), info.instance, info.time, info.value);
		}
		catch (SQLException e)
		{
			LOGGER.log(Level.WARNING, "collected value not stored", e);
		}
	}

	public void addPoll(PolledData pd) throws NmsPollException
	{
		add(pd);
		tell(22, pd);
	}

	/* Fails with a "duplicate key" message when the ID is taken. */
	public void addPDBlindly(PolledData pd) throws NmsPollException
	{
		add(pd);
	}

	public boolean modifyPoll(PolledData pd, boolean notify) throws NmsPollException
	{
		PolledData old = getPolledData(pd.getKey());
		if (old == null)
		{
			return false;
		}
		if (pd.getId() <= 0)
		{
			pd.setId(old.getId());
		}
		write(pd, false);
		if (notify)
		{
			tell(21, pd);
		}
		return true;
	}

	public boolean modifyPDBlindly(PolledData pd) throws NmsPollException
	{
		return modifyPoll(pd, false);
	}

	/* Removes the polled data of the same key, else of the same ID. */
	public boolean removePoll(PolledData pd, boolean notify) throws NmsPollException
	{
		PolledData old = getPolledData(pd.getKey());
		long id = old != null ? old.getId() : pd.getId();
		try (Connection c = PropertyRows.connect())
		{
			if (PropertyRows.update(c, "DELETE FROM PolledData WHERE ID = ?", id) == 0)
			{
				return false;
			}
		}
		catch (SQLException e)
		{
			throw new NmsPollException(e.getMessage(), e);
		}
		extras.remove(String.valueOf(id));
		if (notify)
		{
			tell(26, old != null ? old : pd);
		}
		return true;
	}

	/* The polled data with this key (name, agent and OID joined by tabs), or null. */
	public PolledData getPolledData(String key) throws NmsPollException
	{
		String[] parts = key.split("\t", -1);
		if (parts.length != 3)
		{
			return null;
		}
		Properties match = new Properties();
		match.setProperty("name", parts[0]);
		match.setProperty("agent", parts[1]);
		match.setProperty("oid", parts[2]);
		Vector<PolledData> found = getObjects("PolledData", match);
		return found.isEmpty() ? null : found.get(0);
	}

	/* The polled data whose properties equal the criteria. */
	public Vector<PolledData> getObjects(String type, Properties criteria) throws NmsPollException
	{
		Vector<PolledData> found = new Vector<>();
		try (Connection c = PropertyRows.connect())
		{
			List<Object> args = new ArrayList<>();
			Properties rest = new Properties();
			String where = PropertyRows.where(PropertyRows.columns(c, "PolledData"), criteria == null ? new Properties() : criteria, args, rest);
			for (Properties row : PropertyRows.select(c, "SELECT * FROM PolledData" + where, args.toArray()))
			{
				Properties p = new Properties();
				if (extras.containsKey(row.getProperty("id")))
				{
					p.putAll(extras.get(row.getProperty("id")));
				}
				p.putAll(PropertyRows.canon(row, MultiplePolledData.class));
				PolledData pd = Boolean.parseBoolean(p.getProperty("isMultiplePolledData")) ? new MultiplePolledData() : new PolledData();
				pd.setProperties(p);
				if (PropertyRows.matches(p, rest))
				{
					found.add(pd);
				}
			}
		}
		catch (SQLException e)
		{
			throw new NmsPollException(e.getMessage(), e);
		}
		return found;
	}

	public void execute(String sql) throws SQLException
	{
		try (Connection c = PropertyRows.connect(); Statement st = c.createStatement())
		{
			st.execute(sql);
		}
	}

	/* The host's bulk-delete callback; the stand-in TopoAPI tells of each delete instead, so nothing is done here. */
	public boolean deleteObject(XMLNode node) throws NmsPollException
	{
		return false;
	}

	private void add(PolledData pd) throws NmsPollException
	{
		if (pd.getId() <= 0)
		{
			pd.setId(getNextPollId());
		}
		write(pd, true);
	}

	void write(PolledData pd, boolean insert) throws NmsPollException
	{
		Properties p = pd.getProperties();
		try (Connection c = PropertyRows.connect())
		{
			p.keySet().removeAll(PropertyRows.write(c, "PolledData", "ID", String.valueOf(pd.getId()), p, insert));
		}
		catch (SQLException e)
		{
			throw new NmsPollException(e.getMessage(), e);
		}
		p.remove("id");
		extras.put(String.valueOf(pd.getId()), p);
	}

	private void tell(int type, PolledData pd)
	{
		for (PollUnitObserver o : observers)
		{
			try
			{
				o.update(type, pd);
			}
			catch (RuntimeException e)
			{
				LOGGER.log(Level.WARNING, "poll observer failed", e);
			}
		}
	}
}
