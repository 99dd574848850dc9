/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import java.util.Arrays;
import java.util.logging.Logger;

public class DeviceMgmtUtils
{
	private static final DeviceMgmtUtils INSTANCE = new DeviceMgmtUtils();

	public static DeviceMgmtUtils getInstance()
	{
		return INSTANCE;
	}

	private static void log(Object... call)
	{
		Logger.getLogger(DeviceMgmtUtils.class.getName()).info(Arrays.deepToString(call));
	}

	public void updateCredentialValidity(Long[] resourceIds, boolean valid)
	{
		log("updateCredentialValidity", resourceIds, valid);
	}

	/* The module's device rows: this server's NCMResource table. */
	public DataObject getSystemDetailsValues() throws DataAccessException
	{
		return DataAccess.get("NCMResource", (Criteria) null);
	}
}
