/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.client.configtemplates.custom;

import java.io.File;

public class CustomTemplateUtil
{
	private static final CustomTemplateUtil INSTANCE = new CustomTemplateUtil();

	public static CustomTemplateUtil getInstance()
	{
		return INSTANCE;
	}

	public String getTemplateFileLocation()
	{
		return System.getProperty("server.dir") + File.separator + "templates";
	}

	/* No file belongs to a schedule here. */
	public String getScheduleNameOfFile(String fileName)
	{
		return null;
	}
}
