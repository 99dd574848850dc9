/* Plain stand-in for the host's Xen virtualisation utility (no Xen pools known): only lets the project's code run. */
package com.manageengine.opmanager.virtual.xen.util;

public class XenUtil
{
	private static final XenUtil INSTANCE = new XenUtil();

	public static XenUtil getInstance()
	{
		return INSTANCE;
	}

	public String getXenMaster(long entityID)
	{
		return null;
	}
}
