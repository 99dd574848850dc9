/* Plain stand-in for the host's OpUtils module API: only lets the project's code run. */
package com.adventnet.netutils.spm.util;

public class SPMUtil
{
	public static long addedPortCount()
	{
		return 0;
	}
}
