/* Plain stand-in for the host's MSP device scheduler started on a probe: only lets the project's code run. */
package com.adventnet.me.opmanager.server.scheduler;

public class MSPDeviceScheduler
{
	private static final MSPDeviceScheduler INSTANCE = new MSPDeviceScheduler();

	public static MSPDeviceScheduler getInstance()
	{
		return INSTANCE;
	}
}
