/* Stand-in for the hosting server's log manager: named loggers on java.util.logging. */
package com.adventnet.nms.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

public class NmsLogMgr
{
	public static final OpManagerLogger MISCERR = new OpManagerLogger("MISCERR");
	public static final OpManagerLogger MISCUSER = new OpManagerLogger("MISCUSER");
	public static final OpManagerLogger NOTIFICATION = new OpManagerLogger("NOTIFICATION");
	public static final OpManagerLogger ALERT_AUDITUSER = new OpManagerLogger("ALERT_AUDITUSER");
	public static final OpManagerLogger eventAudit = new OpManagerLogger("EVENT_AUDIT");
}
