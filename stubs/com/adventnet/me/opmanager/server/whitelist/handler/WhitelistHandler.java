/* Plain stand-in for the host's file integrity whitelist: changes are only logged. */
package com.adventnet.me.opmanager.server.whitelist.handler;

import java.util.logging.Logger;

public class WhitelistHandler
{
	private static final WhitelistHandler INSTANCE = new WhitelistHandler();
	private static final Logger LOGGER = Logger.getLogger(WhitelistHandler.class.getName());

	public static WhitelistHandler getInstance()
	{
		return INSTANCE;
	}

	public void updateWhitelistedFileChecksum(String folder, String fileName)
	{
		LOGGER.info("whitelist checksum " + folder + "/" + fileName);
	}

	public void addNewWhitelistedFile(String folder, String fileName, String status)
	{
		LOGGER.info("whitelist add " + folder + "/" + fileName + " " + status);
	}
}
