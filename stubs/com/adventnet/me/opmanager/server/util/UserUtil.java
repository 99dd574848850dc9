/* Plain stand-in for the host's user helper: no MSP user type, no module visible, UI notices only logged. */
package com.adventnet.me.opmanager.server.util;

import java.util.logging.Logger;

public class UserUtil
{
	private static final UserUtil INSTANCE = new UserUtil();
	private static final Logger LOGGER = Logger.getLogger(UserUtil.class.getName());

	public static UserUtil getInstance()
	{
		return INSTANCE;
	}

	public String getMSPUserType(long userID)
	{
		return null;
	}

	public boolean isModuleVisible(String key)
	{
		return false;
	}

	public void sendExternalKeysDO()
	{
		LOGGER.fine("sendExternalKeysDO");
	}

	public void showLicenseHTTPSRestartPopup()
	{
		LOGGER.info("HTTPS restart notice (not shown: no UI)");
	}

	public void updateVisibleModulesForSuperAdmin()
	{
		LOGGER.fine("updateVisibleModulesForSuperAdmin");
	}
}
