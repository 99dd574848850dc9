/* Plain stand-in for the host's user utility: only lets the project's code run. */
package com.adventnet.me.itom.framework.usermgmnt;

public class ITOMUserUtil
{
	public static boolean isSuperAdminPWDChanged = false;

	public static void updateSuperAdminPwdStatus()
	{
	}
}
