/* Plain stand-in for the host's Exchange/AD monitoring add-on switch: only logs the requested state. */
package com.adventnet.me.opmanager.exchange;

import java.util.logging.Logger;

public class ExchangeMonitoringUtil
{
	private static final Logger LOGGER = Logger.getLogger(ExchangeMonitoringUtil.class.getName());

	public static void enableExchangeMonitors(boolean enable)
	{
		LOGGER.info("Exchange monitors enabled: " + enable);
	}

	public static void enableADMonitors(boolean enable)
	{
		LOGGER.info("AD monitors enabled: " + enable);
	}
}
