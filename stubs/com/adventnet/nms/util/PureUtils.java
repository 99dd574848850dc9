/* Stand-in for the hosting server's root-path holder: the server root (system property server.dir) with a trailing separator. */
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils
{
	public static String rootDir = root();

	private static String root()
	{
		String dir = new File(System.getProperty("server.dir", System.getProperty("user.dir"))).getAbsolutePath();
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}
}
