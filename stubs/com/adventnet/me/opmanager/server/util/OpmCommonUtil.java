/* Plain stand-in for the host's common helper: no FIPS mode; APM licence files are not handled (no APM add-on). */
package com.adventnet.me.opmanager.server.util;

import java.util.logging.Logger;

public class OpmCommonUtil
{
	private static final Logger LOGGER = Logger.getLogger(OpmCommonUtil.class.getName());

	public static boolean isFIPSModeEnabled()
	{
		return false;
	}

	public static void copyAPMLicense(String from, String to)
	{
		LOGGER.info("APM licence not copied (no APM add-on): " + from);
	}

	public static void deleteTempAPMLicense(String file, boolean delete)
	{
		LOGGER.fine("deleteTempAPMLicense " + file + " " + delete);
	}
}
