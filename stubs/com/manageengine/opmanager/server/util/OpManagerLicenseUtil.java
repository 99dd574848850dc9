/* Stand-in for the hosting server's module licence utility: answers as an unlicensed copy; activates nothing. */
package com.manageengine.opmanager.server.util;

public class OpManagerLicenseUtil
{
	private static final OpManagerLicenseUtil INSTANCE = new OpManagerLicenseUtil();

	public static OpManagerLicenseUtil getInstance()
	{
		return INSTANCE;
	}

	public void activateVIPolledData(Object a, Object b, Object c, boolean activate)
	{
	}
}
