/* Stand-in for the hosting server's timeout exception. */
package com.adventnet.nms.util;

public class TimeoutException extends Exception
{
	public TimeoutException(String message)
	{
		super(message);
	}
}
