/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.api.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

public class SettingsRESTApiModule
{
	private static void log(Object... call)
	{
		Logger.getLogger(SettingsRESTApiModule.class.getName()).info(Arrays.deepToString(call));
	}

	public void disableSchedulesUsingCT(String templateId, HashMap<String, Object> params)
	{
		log("disableSchedulesUsingCT", templateId, params);
	}
}
