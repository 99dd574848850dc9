/* Plain stand-in for the host's user cache: only lets the project's code run. */
package com.adventnet.me.opmanager.server.util;

public class UserCacheUtil
{
	private static final UserCacheUtil INSTANCE = new UserCacheUtil();

	public static UserCacheUtil getInstance()
	{
		return INSTANCE;
	}
}
