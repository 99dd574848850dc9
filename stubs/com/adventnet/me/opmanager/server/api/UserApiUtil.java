/* Plain stand-in for the host's user API cache: only lets the project's code run. */
package com.adventnet.me.opmanager.server.api;

public class UserApiUtil
{
	private static final UserApiUtil INSTANCE = new UserApiUtil();

	public static UserApiUtil getInstance()
	{
		return INSTANCE;
	}

	public void reloadInstanceData()
	{
	}
}
