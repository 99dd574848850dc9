/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class DeviceMgmtUtils
{
	private static final DeviceMgmtUtils INSTANCE = new DeviceMgmtUtils();

	public static DeviceMgmtUtils getInstance()
	{
		return INSTANCE;
	}

	/* Calls handed to this module, kept so a run can show they arrived. */
	public static final List<Object[]> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	private static void keep(Object... call)
	{
		RECEIVED.add(call);
		Logger.getLogger(DeviceMgmtUtils.class.getName()).info(Arrays.deepToString(call));
	}

	public void updateCredentialValidity(Long[] resourceIds, boolean valid)
	{
		keep("updateCredentialValidity", resourceIds, valid);
	}

	/* The module's device rows: this server's NCMResource table. */
	public DataObject getSystemDetailsValues() throws DataAccessException
	{
		return DataAccess.get("NCMResource", (Criteria) null);
	}
}
