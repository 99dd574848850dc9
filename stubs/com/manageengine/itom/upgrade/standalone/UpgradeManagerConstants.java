/* Plain stand-in for the hosting server's upgrade-manager paths, under the server root. */
package com.manageengine.itom.upgrade.standalone;

import java.io.File;

public class UpgradeManagerConstants
{
	public static final String rootDir = System.getProperty("server.dir", ".");
	public static final String UM_DIR = rootDir + File.separator + "SUM" + File.separator + "upgrade";
	public static final String UM_UPGRADE_FAILED = UM_DIR + File.separator + "upgrade.failed";
}
