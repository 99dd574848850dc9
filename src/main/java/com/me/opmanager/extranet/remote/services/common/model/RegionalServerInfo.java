/*
 * Typed accessors over the managed object's named properties. Each setter stores its value with
 * the inherited set under a fixed key, and each long getter reads it back through getLong with 0
 * as the default argument. setProperties adds one key mapping on top of the inherited property
 * load, so the registration flag arrives under a different name than the one stored.
 */
package com.me.opmanager.extranet.remote.services.common.model;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

/**
 * The managed object of a probe (type "Region"): its link settings and its last contact with the
 * central server. Kept by the topology in the RegionalServerInfo table.
 */
public class RegionalServerInfo extends ManagedObject
{
	/**
	 * A fixed stream version, so serialized instances stay readable while the class changes in
	 * compatible ways.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The registration flag "isInstallation" is kept in the FRESHINST column.
	 */
	public void setProperties(Properties p)
	{
		// The inherited load runs first, so the freshInst value set below wins over anything it
		// wrote.
		super.setProperties(p);
		// Only a flag that is present is copied; without it, freshInst keeps whatever value it had
		// before.
		if(p.getProperty("isInstallation") != null)
		{
			set("freshInst", p.getProperty("isInstallation"));
		}
	}

	public long getStartID()
	{
		return getLong("startID", 0);
	}

	public void setStartID(long startID)
	{
		set("startID", startID);
	}

	public long getTimeDiff()
	{
		return getLong("timeDiff", 0);
	}

	public void setTimeDiff(long timeDiff)
	{
		set("timeDiff", timeDiff);
	}

	public long getLastUpdateTime()
	{
		return getLong("lastUpdateTime", 0);
	}

	public void setLastUpdateTime(long lastUpdateTime)
	{
		set("lastUpdateTime", lastUpdateTime);
	}

	public long getReadInterval()
	{
		return getLong("readInterval", 0);
	}

	public void setReadInterval(long readInterval)
	{
		set("readInterval", readInterval);
	}

	public long getWriteInterval()
	{
		return getLong("writeInterval", 0);
	}

	public void setWriteInterval(long writeInterval)
	{
		set("writeInterval", writeInterval);
	}

	public void setTimeZone(String timeZone)
	{
		set("timeZone", timeZone);
	}

	public void setIpAddress(String ipAddress)
	{
		set("ipAddress", ipAddress);
	}

	public void setDnsName(String dnsName)
	{
		set("dnsName", dnsName);
	}

	public void setOsName(String osName)
	{
		set("osName", osName);
	}

	public String getNatName()
	{
		return get("natName");
	}

	public void setNatName(String natName)
	{
		set("natName", natName);
	}

	/**
	 * The NAT port is kept as a long, the same way as the interval and time fields.
	 */
	public long getNatPort()
	{
		return getLong("natPort", 0);
	}

	public void setNatPort(long natPort)
	{
		set("natPort", natPort);
	}

	public String getNatProtocol()
	{
		return get("natProtocol");
	}

	public void setNatProtocol(String natProtocol)
	{
		set("natProtocol", natProtocol);
	}
}
