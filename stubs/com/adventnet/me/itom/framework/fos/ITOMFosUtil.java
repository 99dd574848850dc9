/* Plain stand-in for the host's failover utility (answers as a server with failover not configured, whose shared folder
   is the server parameter FOS_SHARED_FOLDER when set): only lets the project's code run. */
package com.adventnet.me.itom.framework.fos;

import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;

public class ITOMFosUtil
{
	private static final ITOMFosUtil INSTANCE = new ITOMFosUtil();

	public static ITOMFosUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isMickeyFosEnabled()
	{
		return false;
	}

	// Without failover the only server is the primary
	public boolean isPrimary()
	{
		return true;
	}

	public Properties getFosConfProps()
	{
		return new Properties();
	}

	public String getPrimaryHostName()
	{
		return null;
	}

	public String getSecondaryHostName()
	{
		return null;
	}

	public String getSharedFolder()
	{
		return NmsUtil.getParameter("FOS_SHARED_FOLDER");
	}

	public String getFosParamsValueFromDB(String key)
	{
		return null;
	}

	public void deleteFromFosParam(String key)
	{
	}

	public boolean handleLicenseUpdate()
	{
		return false;
	}

	public void pushLicenseToPeer()
	{
	}
}
