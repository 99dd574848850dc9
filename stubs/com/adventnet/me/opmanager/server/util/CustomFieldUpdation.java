/* Plain stand-in for the host's custom field updater started on a fresh probe: only lets the project's code run. */
package com.adventnet.me.opmanager.server.util;

public class CustomFieldUpdation
{
	private static final CustomFieldUpdation INSTANCE = new CustomFieldUpdation();

	public static CustomFieldUpdation getInstance()
	{
		return INSTANCE;
	}
}
