/* Plain stand-in for the hosting server's product identification: no product ID or context is set. */
package com.adventnet.me.itom.framework;

public class FrameworkUtil
{
	public static int getProductId()
	{
		return 0;
	}

	public static int getProductContext()
	{
		return 0;
	}
}
