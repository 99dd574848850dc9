/*
 * Shared names for the acknowledgement tables, the column order used for each, and the status
 * codes that a data item or file is given as it is handled.
 */
package com.me.opmanager.itomee.fw.ack;

public class EEACKConstants 
{
	
	public static final String EEDTSTATUS_TABLE ="EEDTStatus";
	public static final String EEDTAUDIT_TABLE = "EEDTAudit";
	public static final String EERFTSTATUS_TABLE = "EERFTStatus";
	public static final String EEDTFAILURES_TABLE = "EEDTFailures";

	public static final String[] EEDT_STATUS_COLUMNS = {"DATAID","STATUS", "NOTIFICATIONTYPE", "ENTITYID", "ENTITYTYPE", "REQUESTTYPE", "DATACREATEDTIME", "FILENAME"};

	public static final String[] EEDT_AUDIT_COLUMNS = {"DATAID","PROBENAME","STATUS", "NOTIFICATIONTYPE", "ENTITYID", "ENTITYTYPE", "REQUESTTYPE", "DATACREATEDTIME", "DATAPROCESSEDTIME"};

	public static final String[] EERFT_STATUS_COLUMNS = {"FILENAME","STATUS", "TIME", "PROBENAME"};

	public static final String[] EEDT_FAILURES_COLUMNS = {"DATAID","PROBENAME","STATUS", "NOTIFICATIONTYPE", "ENTITYID", "ENTITYTYPE", "REQUESTTYPE", "DATACREATEDTIME", "DATAPROCESSEDTIME", "DESCRIPTION"};
	
	/**
	 * EEACKHandler.updateStatus writes a row to EEDTFailures straight away only for status 7
	 * (DATA_FAILED_IN_CENTRAL); other codes are only stored in the cache.
	 */
	public static final int DATA_RECEIVED_FROM_MODULE 		= 0;
	public static final int DATA_MOVED_TO_FILE_SYSTEM 		= 1;
	public static final int DATA_SEND_TO_CENTRAL 			= 2;
	public static final int DATA_FILE_RECEIVED_FROM_PROBE 	= 3;
	public static final int DATA_SEND_FOR_PROCESSING 		= 4;
	public static final int DATA_PROCESSED_IN_CENTRAL 		= 5;
	public static final int FILE_PROCESSED_IN_CENTRAL 		= 6;
	public static final int DATA_FAILED_IN_CENTRAL 			= 7;
	
	/**
	 * Read once when the class loads. With no DBType property set it defaults to mysql, so this is
	 * true only when DBType is exactly "mssql".
	 */
	public static boolean isMSSQL = "mssql".equals(System.getProperty("DBType", "mysql"));

}
