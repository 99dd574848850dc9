/* Stand-in for the hosting server's update file utility: copies a file. */
package com.adventnet.tools.update;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class FileUtil
{
	public static boolean copyFile(String src, String dest)
	{
		try
		{
			FileUtils.copyFile(new File(src), new File(dest));
			return true;
		}
		catch (IOException e)
		{
			Logger.getLogger(FileUtil.class.getName()).log(Level.WARNING, "Copy of " + src + " to " + dest + " failed", e);
			return false;
		}
	}
}
