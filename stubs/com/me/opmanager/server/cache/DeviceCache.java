/* Plain stand-in for the hosting server's cached device entry. */
package com.me.opmanager.server.cache;

public class DeviceCache
{
	private String category;
	private long moId;

	public String getCategory()
	{
		return category;
	}

	public long getMoID()
	{
		return moId;
	}
}
