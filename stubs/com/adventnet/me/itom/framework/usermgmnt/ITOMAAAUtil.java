/* Plain stand-in for the host's user permission check (no user holds a permission): only lets the project's code run. */
package com.adventnet.me.itom.framework.usermgmnt;

public class ITOMAAAUtil
{
	public static boolean checkUserPermission(long userId, String permission)
	{
		return false;
	}
}
