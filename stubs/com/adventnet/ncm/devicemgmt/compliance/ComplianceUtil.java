/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.devicemgmt.compliance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class ComplianceUtil
{
	private static final ComplianceUtil INSTANCE = new ComplianceUtil();

	public static ComplianceUtil getInstance()
	{
		return INSTANCE;
	}

	/* Calls handed to this module, kept so a run can show they arrived. */
	public static final List<Object[]> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	private static void keep(Object... call)
	{
		RECEIVED.add(call);
		Logger.getLogger(ComplianceUtil.class.getName()).info(Arrays.deepToString(call));
	}

	public void updateCISIosPolicyData(HashMap<String, Object> data)
	{
		keep("updateCISIosPolicyData", data);
	}

	public void sendCisIOSPolicyToProbeWithDelay(String regionId, List queryIds)
	{
		keep("sendCisIOSPolicyToProbeWithDelay", regionId, queryIds);
	}
}
