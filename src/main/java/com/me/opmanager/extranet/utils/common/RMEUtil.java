package com.me.opmanager.extranet.utils.common;

public class RMEUtil
{
	/**
	 * Splits a comma separated list; an empty text, as an absent attribute reads, gives no items.
	 */
	public static String[] getArray(String commaList)
	{
		// Items are not trimmed, and split drops trailing empties: "a, b," gives "a" and " b".
		return commaList.isEmpty() ? new String[0] : commaList.split(",");
	}

	/**
	 * A duration in seconds as text, e.g. 3725 gives "1 Hours 2 Minutes 5 Seconds".
	 */
	public static String getFormatedTimeString(int seconds)
	{
		// Hours do not roll into days: 90000 gives "25 Hours 0 Minutes 0 Seconds".
		return (seconds / 3600) + " Hours " + (seconds / 60 % 60) + " Minutes " + (seconds % 60) + " Seconds";
	}
}
