/* Stand-in for the host's general helper: severities, no mail server (mails are only logged), no vendor names. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.severity.SeverityInfo;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Logger;

public class OpManagerUtil
{
	private static final OpManagerUtil INSTANCE = new OpManagerUtil();
	private static final Logger LOGGER = Logger.getLogger(OpManagerUtil.class.getName());

	public static OpManagerUtil getInstance()
	{
		return INSTANCE;
	}

	/* No mail server is configured: empty. */
	public Properties getActiveMailProps()
	{
		return new Properties();
	}

	public int getCriticalSeverity()
	{
		return 1;
	}

	public int getClearSeverity()
	{
		return SeverityInfo.getInstance().getClear();
	}

	/* No vendor table in the stand-in host: the name is unknown (empty). */
	public static String getVendorName(long vendorID)
	{
		return "";
	}

	/* Callers put the body either first or second; both are logged. Nothing is sent. */
	public void sendMail(String message, String htmlMessage, String contentType, String attachment, String subject, String[] toAddresses, String fromAddress, String ccAddress)
	{
		LOGGER.info("Mail not sent (no mail server): subject=" + subject + ", to=" + Arrays.toString(toAddresses) + ", from=" + fromAddress + ", body=" + (message != null ? message : htmlMessage));
	}
}
