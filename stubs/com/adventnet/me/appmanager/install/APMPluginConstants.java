/* Plain stand-in for the host's APM plug-in API: only lets the project's code run. */
package com.adventnet.me.appmanager.install;

public class APMPluginConstants
{
	public enum EDITIONS
	{
	}
}
