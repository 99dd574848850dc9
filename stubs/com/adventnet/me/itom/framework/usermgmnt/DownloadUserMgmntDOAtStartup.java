/* Plain stand-in for the host's user-management startup download (no user data to hand on): only lets the project's code run. */
package com.adventnet.me.itom.framework.usermgmnt;

import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;

import java.io.NotSerializableException;

public class DownloadUserMgmntDOAtStartup
{
	private static final DownloadUserMgmntDOAtStartup INSTANCE = new DownloadUserMgmntDOAtStartup();

	public static DownloadUserMgmntDOAtStartup getInstance()
	{
		return INSTANCE;
	}

	// An empty set of user rows for the probe
	public static DataObject getDataForProbe(String regionID)
	{
		try
		{
			return DataObjectUtil.getDataObject(new WritableDataObject());
		}
		catch (NotSerializableException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
