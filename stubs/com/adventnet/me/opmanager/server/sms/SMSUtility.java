/* Plain stand-in for the host's SMS settings cache: only lets the project's code run. */
package com.adventnet.me.opmanager.server.sms;

public class SMSUtility
{
	private static final SMSUtility INSTANCE = new SMSUtility();

	public static SMSUtility getInstance()
	{
		return INSTANCE;
	}

	public void loadSMSCache()
	{
	}
}
