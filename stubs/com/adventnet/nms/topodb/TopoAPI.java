/* Stand-in for the hosting server's topology API. Managed objects are rows of table ManagedObject and of the tables named
   after the object's classes (TopoObject, Node, IpAddress, SnmpInterface, OpManagerObject, RegionalServerInfo, ...);
   properties without a column stay in memory. Objects are locked by name. Registered TopoActionListeners are told of
   adds, updates and deletes. Creating it makes it DBServer.topodb. New objects get the store's probe and site ID and,
   when they have none, the next MOID of the store's block (the probe ID's block; on the central, 1 up). */
package com.adventnet.nms.topodb;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TopoAPI
{
	private static final Logger LOGGER = Logger.getLogger(TopoAPI.class.getName());
	private static final long BLOCK = 10000000000L;
	private static final String[] PACKAGES = {"com.adventnet.nms.topodb", "com.adventnet.me.opmanager.topodb", "com.adventnet.me.opmanager.urlmonitor", "com.adventnet.nms.applnfw.discovery.server.model", "com.me.opmanager.server.loadbalancer.topoobject", "com.me.opmanager.extranet.remote.services.common.model", "test"};

	private final CopyOnWriteArrayList<TopoListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<String, Thread> locks = new HashMap<>();
	private final Map<String, Properties> extras = new ConcurrentHashMap<>();
	private final Map<String, Class<?>> classes = new ConcurrentHashMap<>();
	private volatile long probeID;
	private volatile long siteID;

	public TopoAPI()
	{
		DBServer.topodb = this;
	}

	public void setProbeID(long probeID)
	{
		this.probeID = probeID;
	}

	public long getProbeID()
	{
		return probeID;
	}

	public void setSiteID(long siteID)
	{
		this.siteID = siteID;
	}

	/* seconds */
	public int getLockTimeout()
	{
		return 30;
	}

	public void addTopoListener(TopoListener listener)
	{
		listeners.addIfAbsent(listener);
	}

	public void unregister(TopoListener listener)
	{
		listeners.remove(listener);
	}

	/* False when an object of that name exists. */
	public boolean addObject(ManagedObject mo) throws RemoteException
	{
		String name = mo.getName();
		if (name == null)
		{
			return false;
		}
		synchronized (this)
		{
			try (Connection c = PropertyRows.connect())
			{
				if (row(c, name) != null)
				{
					return false;
				}
				try
				{
					if (mo.getProbeID() <= 0 && probeID > 0)
					{
						mo.setProbeID(probeID);
					}
					if (mo.getSiteID() <= 0 && siteID > 0)
					{
						mo.setSiteID(siteID);
					}
					if (mo.getMoID() <= 0)
					{
						String max = PropertyRows.select(c, "SELECT MAX(MOID) AS M FROM ManagedObject WHERE MOID >= ? AND MOID < ?", probeID, probeID + BLOCK).get(0).getProperty("m");
						mo.setMoID(max == null ? probeID + 1 : Long.parseLong(max) + 1);
					}
					store(c, mo, true);
				}
				catch (SQLException e)
				{
					remove(c, mo.getClass(), name);
					throw e;
				}
			}
			catch (SQLException e)
			{
				throw new RemoteException("object not added: " + name, e);
			}
		}
		tell("Added", mo, null, new Vector<>(mo.getProperties().stringPropertyNames()));
		return true;
	}

	public ManagedObject getByName(String name) throws RemoteException
	{
		try (Connection c = PropertyRows.connect())
		{
			Properties row = row(c, name);
			return row == null ? null : load(c, row);
		}
		catch (SQLException e)
		{
			throw new RemoteException("object not read: " + name, e);
		}
	}

	/* Objects of the class (simple class name, classname or type; null: all) whose properties equal the criteria. */
	public Vector getObjects(String classname, Properties criteria) throws RemoteException
	{
		Vector<ManagedObject> found = new Vector<>();
		try (Connection c = PropertyRows.connect())
		{
			List<Object> args = new ArrayList<>();
			Properties rest = new Properties();
			String where = PropertyRows.where(PropertyRows.columns(c, "ManagedObject"), criteria == null ? new Properties() : criteria, args, rest);
			for (Properties row : PropertyRows.select(c, "SELECT * FROM ManagedObject" + where, args.toArray()))
			{
				ManagedObject mo = load(c, row);
				if ((classname == null || isA(mo, classname)) && PropertyRows.matches(mo.getProperties(), rest))
				{
					found.add(mo);
				}
			}
		}
		catch (SQLException e)
		{
			throw new RemoteException("objects not read", e);
		}
		return found;
	}

	public Vector getObjectNamesWithProps(Properties criteria, boolean unused) throws RemoteException
	{
		return names(getObjects(null, criteria));
	}

	public Vector getNodesOfNetwork(String network) throws RemoteException
	{
		return names(getObjects("Node", parentNet(network)));
	}

	public Vector getInterfacesOfNetwork(String network) throws RemoteException
	{
		return names(getObjects("IpAddress", parentNet(network)));
	}

	/* The given names (may be null) and the objects matching the criteria (may be null). */
	public void deleteObjects(Vector names, Properties criteria) throws RemoteException
	{
		List<ManagedObject> doomed = new ArrayList<>(criteria == null ? new Vector<ManagedObject>() : getObjects(null, criteria));
		for (Object n : names == null ? new Vector<>() : names)
		{
			ManagedObject mo = getByName((String) n);
			if (mo != null)
			{
				doomed.add(mo);
			}
		}
		for (ManagedObject mo : doomed)
		{
			deleteObject(mo, false, false);
		}
	}

	/* Deletes the object and its lock; false when it does not exist. */
	public boolean deleteObject(ManagedObject mo, boolean unused1, boolean unused2) throws RemoteException
	{
		String name = mo.getName();
		ManagedObject old;
		try (Connection c = PropertyRows.connect())
		{
			Properties row = row(c, name);
			if (row == null)
			{
				return false;
			}
			old = load(c, row);
			remove(c, old.getClass(), name);
		}
		catch (SQLException e)
		{
			throw new RemoteException("object not deleted: " + name, e);
		}
		finally
		{
			release(name);
		}
		extras.remove(name);
		tell("Deleted", null, old, new Vector<>());
		return true;
	}

	/* Deletes the object and, first, the objects whose parentKey, parentNode or parentNet names it (the level is not
	   used). */
	public boolean deleteObjectAndSubElements(String name) throws RemoteException
	{
		for (ManagedObject mo : (Vector<ManagedObject>) getObjects(null, null))
		{
			Properties p = mo.getProperties();
			if (!name.equals(mo.getName()) && (name.equals(p.getProperty("parentKey")) || name.equals(p.getProperty("parentNode")) || name.equals(p.getProperty("parentNet"))))
			{
				deleteObjectAndSubElements(mo.getName());
			}
		}
		ManagedObject mo = getByName(name);
		return mo != null && deleteObject(mo, false, false);
	}

	public boolean deleteObjectAndSubElements(String name, int level) throws RemoteException
	{
		return deleteObjectAndSubElements(name);
	}

	public boolean updateObject(ManagedObject mo, boolean unused) throws RemoteException
	{
		return updateObject(mo, unused, false);
	}

	/* Stores the object's properties over the stored ones; unlock releases the object's lock. False when absent. */
	public boolean updateObject(ManagedObject mo, boolean unused, boolean unlock) throws RemoteException
	{
		String name = mo.getName();
		ManagedObject old;
		try (Connection c = PropertyRows.connect())
		{
			Properties row = row(c, name);
			if (row == null)
			{
				return false;
			}
			old = load(c, row);
			store(c, mo, false);
		}
		catch (SQLException e)
		{
			throw new RemoteException("object not updated: " + name, e);
		}
		finally
		{
			if (unlock)
			{
				release(name);
			}
		}
		Properties before = old.getProperties();
		Properties now = mo.getProperties();
		Vector<String> keys = new Vector<>();
		for (String k : now.stringPropertyNames())
		{
			if (!now.getProperty(k).equals(before.getProperty(k)))
			{
				keys.add(k);
			}
		}
		if (!keys.isEmpty())
		{
			tell(keys.contains("status") || keys.contains("state") ? "Status Update" : keys.contains("managed") ? "Manage Update" : "Property Update", mo, old, keys);
		}
		return true;
	}

	/* Stores the given properties; false when the object does not exist. */
	public boolean refreshObject(ManagedObject mo) throws RemoteException
	{
		return updateObject(mo, false, false);
	}

	public void setManaged(String name, boolean managed) throws RemoteException
	{
		ManagedObject mo = getByName(name);
		if (mo != null)
		{
			mo.setManaged(managed);
			updateObject(mo, false, false);
		}
	}

	public void setManagedAll(Network network, boolean managed) throws RemoteException
	{
		Vector all = getNodesOfNetwork(network.getName());
		all.addAll(getInterfacesOfNetwork(network.getName()));
		all.add(network.getName());
		for (Object name : all)
		{
			setManaged((String) name, managed);
		}
	}

	public void updateStatus(String name, int status) throws RemoteException
	{
		ManagedObject mo = getByName(name);
		if (mo != null && mo.getStatus() != status)
		{
			mo.setStatus(status);
			mo.setStatusChangeTime(System.currentTimeMillis());
			updateObject(mo, true, false);
		}
	}

	public void lock(ManagedObject mo, int type, int timeoutSeconds) throws RemoteException
	{
		acquire(mo.getName(), timeoutSeconds);
	}

	/* Locks the object and returns it (null, unlocked, when absent). */
	public ManagedObject checkOut(String name) throws RemoteException
	{
		return checkOut(name, getLockTimeout());
	}

	public ManagedObject checkOut(String name, int timeoutSeconds) throws RemoteException
	{
		acquire(name, timeoutSeconds);
		ManagedObject mo = null;
		try
		{
			mo = getByName(name);
		}
		finally
		{
			if (mo == null)
			{
				release(name);
			}
		}
		return mo;
	}

	public void unlock(ManagedObject mo) throws RemoteException
	{
		if (mo != null)
		{
			release(mo.getName());
		}
	}

	private void acquire(String name, int timeoutSeconds) throws RemoteException
	{
		long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
		synchronized (locks)
		{
			Thread owner;
			while ((owner = locks.get(name)) != null && owner != Thread.currentThread() && owner.isAlive())
			{
				long left = end - System.currentTimeMillis();
				if (left <= 0)
				{
					throw new RemoteException("lock timed out: " + name);
				}
				try
				{
					locks.wait(left);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					throw new RemoteException("interrupted while locking " + name, e);
				}
			}
			locks.put(name, Thread.currentThread());
		}
	}

	private void release(String name)
	{
		synchronized (locks)
		{
			locks.remove(name);
			locks.notifyAll();
		}
	}

	private Properties row(Connection c, String name) throws SQLException
	{
		List<Properties> rows = PropertyRows.select(c, "SELECT * FROM ManagedObject WHERE NAME = ?", name);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/* Writes the rows of the object's class tables (insert: new rows) and keeps the other properties in memory. */
	private void store(Connection c, ManagedObject mo, boolean insert) throws SQLException
	{
		Properties p = mo.getProperties();
		Properties rest = (Properties) p.clone();
		for (Class<?> t : chain(mo.getClass()))
		{
			rest.keySet().removeAll(PropertyRows.write(c, t.getSimpleName(), "NAME", mo.getName(), p, insert));
		}
		rest.remove("name");
		if (insert || !extras.containsKey(mo.getName()))
		{
			extras.put(mo.getName(), rest);
		}
		else
		{
			extras.get(mo.getName()).putAll(rest);
		}
		classes.put(mo.getClassname(), mo.getClass());
	}

	/* Deletes the rows of the class tables, ManagedObject last. */
	private static void remove(Connection c, Class<?> cls, String name) throws SQLException
	{
		List<Class<?>> chain = chain(cls);
		for (int i = chain.size() - 1; i >= 0; i--)
		{
			if (!PropertyRows.columns(c, chain.get(i).getSimpleName()).isEmpty())
			{
				PropertyRows.update(c, "DELETE FROM " + chain.get(i).getSimpleName() + " WHERE NAME = ?", name);
			}
		}
	}

	private ManagedObject load(Connection c, Properties moRow) throws SQLException
	{
		String name = moRow.getProperty("name");
		Class<?> cls = classFor(moRow.getProperty("classname"));
		Properties raw = (Properties) moRow.clone();
		for (Class<?> t : chain(cls))
		{
			if (t != ManagedObject.class && !PropertyRows.columns(c, t.getSimpleName()).isEmpty())
			{
				for (Properties r : PropertyRows.select(c, "SELECT * FROM " + t.getSimpleName() + " WHERE NAME = ?", name))
				{
					raw.putAll(r);
				}
			}
		}
		Properties p = new Properties();
		if (extras.containsKey(name))
		{
			p.putAll(extras.get(name));
		}
		p.putAll(PropertyRows.canon(raw, cls));
		try
		{
			ManagedObject mo = (ManagedObject) cls.getDeclaredConstructor().newInstance();
			mo.setProperties(p);
			return mo;
		}
		catch (ReflectiveOperationException e)
		{
			throw new SQLException("cannot create " + cls.getName(), e);
		}
	}

	private Class<?> classFor(String classname)
	{
		Class<?> cls = classname == null ? ManagedObject.class : classes.get(classname);
		for (int i = 0; cls == null && i < PACKAGES.length; i++)
		{
			try
			{
				cls = Class.forName(PACKAGES[i] + "." + classname);
			}
			catch (ClassNotFoundException e)
			{
				// not in this package
			}
		}
		return cls != null && ManagedObject.class.isAssignableFrom(cls) ? cls : ManagedObject.class;
	}

	/* ManagedObject first, the object's class last. */
	private static List<Class<?>> chain(Class<?> cls)
	{
		List<Class<?>> chain = new ArrayList<>();
		for (Class<?> c = cls; c != null && ManagedObject.class.isAssignableFrom(c); c = c.getSuperclass())
		{
			chain.add(0, c);
		}
		return chain;
	}

	private static boolean isA(ManagedObject mo, String classname)
	{
		for (Class<?> c : chain(mo.getClass()))
		{
			if (c.getSimpleName().equals(classname))
			{
				return true;
			}
		}
		return classname.equals(mo.getClassname()) || classname.equals(mo.getType());
	}

	private static Properties parentNet(String network)
	{
		Properties p = new Properties();
		p.setProperty("parentNet", network);
		return p;
	}

	private static Vector names(Vector objects)
	{
		Vector<String> names = new Vector<>();
		for (Object mo : objects)
		{
			names.add(((ManagedObject) mo).getName());
		}
		return names;
	}

	private void tell(String type, ManagedObject now, ManagedObject old, Vector keys)
	{
		TopoNotificationEvent evt = new TopoNotificationEvent(type, now, old, keys);
		for (TopoListener l : listeners)
		{
			if (l instanceof TopoActionListener)
			{
				try
				{
					((TopoActionListener) l).update(evt);
				}
				catch (RuntimeException e)
				{
					LOGGER.log(Level.WARNING, "topology listener failed on " + type, e);
				}
			}
		}
	}
}
