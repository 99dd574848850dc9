/* Plain stand-in for the host's interface-group user check: no interface-group user is logged in. */
package com.adventnet.me.opmanager.server.util;

public class GroupUserUtil
{
	private static final GroupUserUtil INSTANCE = new GroupUserUtil();

	public static GroupUserUtil getInstance()
	{
		return INSTANCE;
	}

	public Long getIntfGroupUserLoginID()
	{
		return null;
	}

	public boolean isIntfGroupUser()
	{
		return false;
	}
}
