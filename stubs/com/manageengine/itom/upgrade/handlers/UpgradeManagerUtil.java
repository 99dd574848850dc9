/* Plain stand-in for the hosting server's upgrade manager: no service pack stored, no upgrade run. */
package com.manageengine.itom.upgrade.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class UpgradeManagerUtil
{
	private static final UpgradeManagerUtil INSTANCE = new UpgradeManagerUtil();

	public static UpgradeManagerUtil getInstance()
	{
		return INSTANCE;
	}

	public void updateFailoverPropertiesCache()
	{
	}

	public boolean isFosService()
	{
		return false;
	}

	public void startUpgrade(String ppmName, boolean a, boolean fos, boolean b, boolean c, Object extra)
	{
	}

	public void updateStatus(int status, String messageKey)
	{
	}

	public void deleteFiles(File dir)
	{
	}

	public void checkAndClearUpgradeStatus(long serverId, String mode, String build, boolean flag)
	{
	}

	public boolean checkAndSendHealthCheckRequestToProbes(long serverId, String mode)
	{
		return false;
	}

	public void sendPPMDownloadRequestToProbe(long serverId)
	{
	}

	public boolean isUpgradeSkipEnabledForProbe(String regionId)
	{
		return false;
	}

	public Properties getStoredPPMProps()
	{
		return new Properties();
	}

	public int getProbeBuild(boolean flag)
	{
		return 0;
	}

	public String[] getUpgradeStatus()
	{
		return new String[0];
	}

	public List<String> getMasterStatus()
	{
		return new ArrayList<>();
	}
}
