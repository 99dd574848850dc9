/*
 * Supplies the dashboard and widget-type lists used for scalability modes, and writes error rows
 * to the EEErrorTracker table. The two exclusion lists come from database queries on first use and
 * are kept in static lists, with static flags so later calls skip the query and return the same
 * list. The high-scalability list is filled from the summary dashboard names plus two more names
 * the first time it is asked for. Error rows go through addErrorEntry, whose two-argument form
 * stamps the current time.
 */
package com.me.opmanager.itomee;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class OpmeeDistributionHandler {

	/**
	 * Set after the first exclusion query succeeds; it stays false if the query throws, so a later
	 * call runs the query again.
	 */
	private static boolean dashboardFlag = false;
	private static boolean widgetFlag = false;
	public static ArrayList excludeDashboardList = new ArrayList();
	public static List<Long> excludedWidgetTypeList = new ArrayList<Long>();
	public static List<String> scaleDashboard = new ArrayList<String>();
    /**
     * The exclusion query picks every default dashboard whose name is not in this array, so these
     * are the ones left visible.
     */
    private static String dashboardToBeShown[] = new String[] { "dashboard.name.enterprisedashboard",
            "dashboard.name.systemPerformancedashboard", "dashboard.name.central.oputils",
            "dashboard.name.nfaprobestats", "dashboard.fwaee.probesummary" };
    /**
     * The widget exclusion query returns every widget type whose TYPENAME is not in this array.
     */
    private static String widgetTypeTobeShown[] = new String[] { "widget.typename.alarms", "widget.typename.ee", "widget.typename.general", "widget.typename.sysPerf", "widget.typename.summarwidgets", "widget.typename.ipamplugin", "widget.typename.ncmSummaryWidgets", "widget.typename.netflow", "widget.typename.firewallwidgets" };

	/**
	 * Returned as is by getSummaryDashboardsArray and copied into the high-scalability list.
	 */
	private static String summaryDashboards[] =
	{"opmee.summary.dashboard", "opmee.summary.inventory", "opmee.summary.servers", "opmee.summary.network", "opmee.summary.virtualization", "opmee.summary.storage", "opmee.summary.oputils", "ncmee.summary.dashboard"};

	public static final String ARCHIVE_FAILURE = "ARCHIVE_FAILURE";
    public static final String DATA_CREATION_FAILURE = "DATA_CREATION_FAILURE";
    public static final String SHARED_FOLDER_DISCONNECTION = "SHARED_FOLDER_DISCONNECTION";
    public static final String EEACK_UNKONWN_STATUS_IDS = "DATA_STATUS_UNKNOWN";

    public static final String EEACK_DB_DUMP_FAILURE = "EE Data Dump in DB ";
    public static final String EEACK_CACHE_MISSING_DATA = "EE Data missing in Cache ";

    private static final String TABLE_NAME = "EEErrorTracker";

	private static OpmeeDistributionHandler handler = null;

	/**
	 * Creates the instance on the first call; synchronized so two first calls made at once still
	 * get one object.
	 */
	public static synchronized OpmeeDistributionHandler getInstance() {
		return handler == null ? (handler = new OpmeeDistributionHandler()) : handler;
	}

	public String[] getSummaryDashboardsArray() {
		return summaryDashboards;
	}
	/**
	 * Fills only while the list is empty, so the first call gives the eight summary names followed
	 * by two extra names, ten in all, and later calls return that same list.
	 */
	public static List<String> getHighScalabilityModeDashboards() {
		if (scaleDashboard.isEmpty()){
		scaleDashboard.addAll(Arrays.asList(summaryDashboards));
		scaleDashboard.add("dashboard.name.systemPerformancedashboard"); 
		scaleDashboard.add("dashboard.fwaee.probesummary");
	
		}
		return scaleDashboard;
	}

	public static ArrayList getCentralScalabilityExcludeDashboards() {
		try{
			if (!dashboardFlag) {
				SelectQuery sq = new SelectQueryImpl(new Table("DefaultDashboards"));
				sq.addSelectColumn(new Column("DefaultDashboards", "*"));
				sq.addSelectColumn(new Column("Dashboard", "*"));
				sq.addJoin(new Join("DefaultDashboards", "Dashboard",
						new String[] { "DASHBOARDID" },new String[] { "DASHBOARDID" },Join.INNER_JOIN));
				// NOT_IN turns the query around: the rows returned are the default dashboards to
				// exclude.
				Criteria selCrit = new Criteria(new Column("Dashboard","DASHBOARDNAME"), dashboardToBeShown, QueryConstants.NOT_IN);
				sq.setCriteria(selCrit);
				DataObject dobj = DataAccess.get(sq);
				if (!dobj.isEmpty()) {
					Iterator iter = dobj.getRows("Dashboard");
					while (iter.hasNext()) {
						Row dashRow = (Row)iter.next();
						// Each joined Dashboard row adds its name to the shared static list.
						excludeDashboardList.add(((String)dashRow.get("DASHBOARDNAME")).toString());
					}
				}
			}
			// Reached only when the query did not throw; after a caught exception the method still
			// returns whatever the list holds.
			dashboardFlag = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return excludeDashboardList;
	}

	/**
	 * Unlike the dashboard method, query errors reach the caller here, and widgetFlag stays false.
	 */
	public static List<Long> getCentralScalabilityExcludeWidgets() throws Exception {
		if (!widgetFlag) {
			SelectQuery sq = new SelectQueryImpl(new Table("WidgetType"));
			sq.addSelectColumn(new Column("WidgetType", "*"));
			Criteria widgetCriteria = new Criteria(new Column("WidgetType","TYPENAME"), widgetTypeTobeShown,QueryConstants.NOT_IN);
			sq.setCriteria(widgetCriteria);
			DataObject widgetDetailsDO = DataAccess.get(sq);
			if (!widgetDetailsDO.isEmpty()) {
				Iterator iter = widgetDetailsDO.getRows("WidgetType");
				while (iter.hasNext()) {
					Row widRow = (Row)iter.next();
					// Stores each excluded TYPEID as a long.
					excludedWidgetTypeList.add(((Long)widRow.get("TYPEID")).longValue());
				}
			}
		}
		widgetFlag = true;
		return excludedWidgetTypeList;
	}

    public boolean addErrorEntry(String error , String message){
    	return addErrorEntry(error, message, System.currentTimeMillis());
    }
    /**
     * Returns true once the row is added; any failure is logged and turns into false instead of an
     * exception.
     */
    public boolean addErrorEntry(String error , String message, long occurredTime) {
        try {
            DataObject dataObj = DataAccess.constructDataObject();
            Row row = new Row("EEErrorTracker");
            // Records whether this server is the failover primary or secondary when the error
            // happened.
            row.set("SERVERMODE", (ITOMFosUtil.getInstance().isPrimary()?"PRIMARY":"SECONDARY"));
            row.set("MESSAGE", message);
            row.set("IDENTIFIER", error);
            row.set("OCCURRED_TIME", new Timestamp(occurredTime));
            dataObj.addRow(row);
            DataAccess.add(dataObj);
            return true;
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Error occurred while adding error entry in DB :: " + e.getMessage(), null);
        }
        return false;
    }
}
