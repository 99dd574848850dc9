/* Plain stand-in for the host's user scope sync: the stand-in host has no business views to send. */
package com.adventnet.me.opmanager.server.util;

import java.util.HashMap;

public class UserScopeSyncUtil
{
	private static final UserScopeSyncUtil INSTANCE = new UserScopeSyncUtil();

	public static UserScopeSyncUtil getInstance()
	{
		return INSTANCE;
	}

	public HashMap<String, Object> getBVDataForProbe(String regionID, boolean isNewProbe)
	{
		return new HashMap<>();
	}
}
