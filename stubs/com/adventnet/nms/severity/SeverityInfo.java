/* Stand-in for the hosting server's severity table. Scale: 1 critical, 2 major, 3 minor, 4 warning, 5 clear. */
package com.adventnet.nms.severity;

public class SeverityInfo
{
	private static final SeverityInfo INSTANCE = new SeverityInfo();

	public static SeverityInfo getInstance()
	{
		return INSTANCE;
	}

	public int getClear()
	{
		return 5;
	}

	public boolean isClear(int severity)
	{
		return severity == 5;
	}
}
