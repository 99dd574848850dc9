/* Stand-in for the hosting server's console output. */
package com.adventnet.mfw;

public class ConsoleOut
{
	public static void println(String message)
	{
		System.out.println(message);
	}
}
