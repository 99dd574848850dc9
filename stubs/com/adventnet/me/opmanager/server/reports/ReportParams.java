/* Plain stand-in for the host's report parameters (named in the project's list of classes allowed in transfers). */
package com.adventnet.me.opmanager.server.reports;

import java.io.Serializable;

public class ReportParams implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static class TimeObject implements Serializable
	{
		private static final long serialVersionUID = 1L;
	}

	public static class RangeObject implements Serializable
	{
		private static final long serialVersionUID = 1L;
	}
}
