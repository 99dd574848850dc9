/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.devicemgmt.compliance;

import java.util.Arrays;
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

	private static void log(Object... call)
	{
		Logger.getLogger(ComplianceUtil.class.getName()).info(Arrays.deepToString(call));
	}

	public void updateCISIosPolicyData(HashMap<String, Object> data)
	{
		log("updateCISIosPolicyData", data);
	}

	public void sendCisIOSPolicyToProbeWithDelay(String regionId, List queryIds)
	{
		log("sendCisIOSPolicyToProbeWithDelay", regionId, queryIds);
	}
}
