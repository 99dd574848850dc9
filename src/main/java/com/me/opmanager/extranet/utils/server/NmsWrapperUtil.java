package com.me.opmanager.extranet.utils.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.store.UserStorageAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoListener;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;

import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.Vector;

/**
 * The framework's view of the hosting server: its APIs, its start-up state and the few settings
 * (conf/serverparameters.conf) the framework reads.
 */
public class NmsWrapperUtil
{
	private static boolean serverInitialized = false;
	private static boolean distributed = false;
	private static boolean isDMS = false;
	/**
	 * null means not read yet. setCentralRepairMode replaces the configured value for as long as
	 * the class is loaded.
	 */
	private static Boolean centralRepairMode = null;

	public static Object getAPI(String name)
	{
		return NmsUtil.getAPI(name);
	}

	public static TopoAPI getTopoAPI()
	{
		return (TopoAPI) NmsUtil.getAPI("TopoAPI");
	}

	public static UserStorageAPI getUserStorageAPI()
	{
		return (UserStorageAPI) NmsUtil.getAPI("UserStorageAPI");
	}

	public static ConnectionPool getConnectionPool()
	{
		return ConnectionPool.getInstance();
	}

	public static SeverityInfo getSeverityInfo()
	{
		return SeverityInfo.getInstance();
	}

	/**
	 * The severity of the entity's alert, or -1 when it has none.
	 */
	public static int getSeverityForEntity(String entity)
	{
		Alert alert = EventMgr.getFaultMgr().getAlert(entity);
		// -1 lies outside the severities that alerts carry, so callers can test for no alert.
		return alert == null ? -1 : alert.getSeverity();
	}

	public static void registerWithTopoAPI(TopoListener listener)
	{
		getTopoAPI().addTopoListener(listener);
	}

	/**
	 * The names of the objects placed in the network.
	 */
	public static Vector getContainersOfNetwork(String network) throws Exception
	{
		Properties criteria = new Properties();
		criteria.setProperty("parentNet", network);
		return getTopoAPI().getObjectNamesWithProps(criteria, false);
	}

	public static String getBuildNumber()
	{
		return NmsUtil.getParameter("BUILD_NUMBER");
	}

	/**
	 * Seconds between a probe's status updates to the central server.
	 */
	public static int getProbeStatusUpdateInterval()
	{
		String interval = NmsUtil.getParameter("PROBE_STATUS_UPDATE_INTERVAL");
		// Defaults to 60. Surrounding spaces are allowed; any other non-number throws
		// NumberFormatException.
		return interval == null ? 60 : Integer.parseInt(interval.trim());
	}

	/**
	 * The moID, siteID and startID of the probe's region object; empty when there is none.
	 */
	public static Properties getRegionIDProps(String regionID)
	{
		Properties props = new Properties();
		try
		{
			ManagedObject mo = getTopoAPI().getByName(regionID);
			// An object of another type with that name also gives empty properties.
			if(mo instanceof RegionalServerInfo)
			{
				props.setProperty("moID", String.valueOf(mo.getMoID()));
				props.setProperty("siteID", String.valueOf(mo.getSiteID()));
				props.setProperty("startID", String.valueOf(((RegionalServerInfo) mo).getStartID()));
			}
		}
		catch(Exception e)
		{
			// A read failure is logged and gives the same empty result as a missing object.
			OpManagerLogger.DISTERR.fail("Unable to read the region object " + regionID, e);
		}
		return props;
	}

	/**
	 * Adds the probe's region object, of type Region, to the topology.
	 */
	public static boolean insertRegionMo(String regionID)
	{
		try
		{
			RegionalServerInfo region = new RegionalServerInfo();
			region.setName(regionID);
			region.setType("Region");
			region.setDisplayName(regionID);
			// Gives false on failure, with the exception logged.
			return getTopoAPI().addObject(region);
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Unable to add the region object " + regionID, e);
			return false;
		}
	}

	/**
	 * Marks the probe's failover entry of the given server mode (PRIMARY or STANDBY) as the active one.
	 */
	public static void updateProbeStatus(String regionID, String serverMode) throws Exception
	{
		// One statement sets the row of the given mode ACTIVE and every other row of that probe
		// PASSIVE. An unknown name matches no row.
		try(PreparedStatement stmt = NmsUtil.relapi.getConnection().prepareStatement("UPDATE FailOverDetails SET STATUS = CASE WHEN SERVERMODE = ? THEN 'ACTIVE' ELSE 'PASSIVE' END WHERE ID = (SELECT MOID FROM ManagedObject WHERE NAME = ?)"))
		{
			stmt.setString(1, serverMode);
			stmt.setString(2, regionID);
			stmt.executeUpdate();
		}
	}

	public static synchronized boolean isCentralRepairMode()
	{
		if(centralRepairMode == null)
		{
			// Only the exact lowercase text "true" turns repair mode on.
			centralRepairMode = "true".equals(NmsUtil.getParameter("CENTRAL_REPAIR_MODE"));
		}
		return centralRepairMode;
	}

	public static synchronized void setCentralRepairMode(boolean repairMode)
	{
		centralRepairMode = repairMode;
	}

	public static boolean isServerInitialized()
	{
		return serverInitialized;
	}

	public static void setIsServerInitialized(boolean initialized)
	{
		serverInitialized = initialized;
	}

	/**
	 * Waits until the server role's start-up has finished.
	 */
	public static void waitTillWebNMSModulesAreStarted()
	{
		// Polls every 500 ms and never times out; an interrupt makes it return at once, even
		// before start-up has finished.
		while(!serverInitialized)
		{
			try
			{
				Thread.sleep(500);
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}

	public static void setDistributed(boolean value)
	{
		distributed = value;
	}

	public static void setIsDMS(boolean value)
	{
		isDMS = value;
	}

	/**
	 * A file path as the file handler takes it: forward slashes.
	 */
	public static String smbFileFormat(String path)
	{
		// For example, "C:\state\buf" gives "C:/state/buf".
		return path.replace('\\', '/');
	}

	public static String smbFileFormatForDirectory(String path)
	{
		String dir = smbFileFormat(path);
		// Ensures exactly one trailing slash is added, and only when it is missing.
		return dir.endsWith("/") ? dir : dir + "/";
	}
}
