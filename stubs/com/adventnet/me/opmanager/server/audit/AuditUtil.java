/* Plain stand-in for the host's audit trail: audit entries are only logged. */
package com.adventnet.me.opmanager.server.audit;

import java.util.Properties;
import java.util.logging.Logger;

public class AuditUtil
{
	private static final AuditUtil INSTANCE = new AuditUtil();
	private static final Logger LOGGER = Logger.getLogger(AuditUtil.class.getName());

	public static AuditUtil getInstance()
	{
		return INSTANCE;
	}

	public void auditEntry(Properties props)
	{
		LOGGER.info("audit " + props);
	}

	public void doAudit(Long operationID, String description, int level, String moID)
	{
		LOGGER.info("audit " + operationID + ": " + description);
	}

	public void doAudit(String operation, String description, int level, String moID)
	{
		LOGGER.info("audit " + operation + ": " + description);
	}

	public void userMgmtAuditEntry(String description, int level, String operation)
	{
		LOGGER.info("audit " + operation + ": " + description);
	}
}
