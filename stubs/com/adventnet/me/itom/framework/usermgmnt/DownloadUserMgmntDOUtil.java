/* Plain stand-in for the host's user-management resync (no user data to hand on): only lets the project's code run. */
package com.adventnet.me.itom.framework.usermgmnt;

import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;

import java.io.NotSerializableException;

public class DownloadUserMgmntDOUtil
{
	private static final DownloadUserMgmntDOUtil INSTANCE = new DownloadUserMgmntDOUtil();

	public static DownloadUserMgmntDOUtil getInstance()
	{
		return INSTANCE;
	}

	public DataObject getResyncDOforProbes(String regionID)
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
