/* Stand-in for the hosting server's upgrade logger, on java.util.logging. */
package com.manageengine.itom.upgrade.standalone;

import java.util.logging.Logger;

public class UpgradeManagerLogger
{
	public static Logger getLogger()
	{
		return Logger.getLogger("UpgradeManager");
	}
}
