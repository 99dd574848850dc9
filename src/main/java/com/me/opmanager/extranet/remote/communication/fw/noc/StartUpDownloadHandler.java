/*
 * Builds the startup data bundle that the central server sends to probes. The constructor reads
 * table names from download-do.conf in the conf directory, adds three file and folder monitor
 * tables on the MSP edition, and runs one trial select on the first name; any failure stores an
 * error message and reports code 1033 to FileCorruptionHandler. constructDO then collects the
 * UVHValues rows for those tables, the rows of each listed table, the settings tables when sync is
 * allowed, selected ConfFile rows and interface template rows into one persistence DataObject, and
 * converts it for transfer. When nothing is built and an error is stored, that message is returned
 * as an "Error" XML element instead.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.start.checks.FileCorruptionHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.itomee.EESettingsSyncUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Reads the DO definition name from conf file and constructs the DO from persistence and send it
 * to probe
 */
public class StartUpDownloadHandler {
    /**
     * Lazily created single instance, guarded by the synchronized getInstance.
     */
    private static StartUpDownloadHandler instance = null;
    /**
     * Table names in file order, followed by the MSP additions; stays null only when
     * download-do.conf is missing, which makes constructDO skip building.
     */
    private List<String> tableNames;
    /**
     * Last error message, set by the constructor or by constructDO and never cleared; constructDO
     * turns it into an XML error reply whenever it cannot return a built DO.
     */
    private String error = null;

    private StartUpDownloadHandler() {
        String fileLoc = FileConstants.CONF_DIR + "download-do.conf";
        File file = new File(fileLoc);
        if (!file.exists()) {
            error =
                "Error : The file download-do.conf file is not present under "
                + "conf directory. Fix this and restart the Central Server.";
            OpManagerLogger.DISTERR.log(error, 1);
        } else {
            tableNames = new ArrayList<String>();
            String line;
            BufferedReader br;

            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

                while ((line = br.readLine()) != null) {
                    // The line is trimmed before the '#' test, so an indented comment such as "
                    // # x" is skipped as well as blank lines.
                    line = line.trim();

                    if ((!line.trim().equals("")) && (!line.startsWith("#"))) {
                        tableNames.add(line);
                    }
                }

                // The MSP tables are appended after the conf entries and no duplicate check is
                // made, so a name also listed in the conf file is fetched twice.
                if (NmsUtil.isMSPEdition) {
                    tableNames.add("filemonitors");
                    tableNames.add("filemonitortemplates");
                    tableNames.add("foldermonitors");
                }

                // The trial select on the first table makes a bad first name fail here, at
                // startup; an empty conf file makes get(0) throw, which also lands in the catch
                // and sets error.
                SelectQuery sq = new SelectQueryImpl(new Table(tableNames.get(0)));
                sq.addSelectColumn(new Column(tableNames.get(0), "*"));
                DataAccess.get(sq);

                OpManagerLogger.DISTERR.log("DOs to be transfered to probe : " + tableNames,
                    4);
            } catch (Exception e) {
                error = "Error while parsing download-do.conf file : " + e.getMessage();
                OpManagerLogger.DISTERR.fail(error, e);
                // tableNames keeps whatever was read before the failure, so constructDO still
                // tries to build from it.
                FileCorruptionHandler.getInstance().handleError(1033);
            }
        }
    }

    /**
     * Synchronized so two concurrent first calls cannot both construct and each read the conf
     * file.
     */
    public static synchronized StartUpDownloadHandler getInstance() {
        if (instance == null) {
            instance = new StartUpDownloadHandler();
        }

        return instance;
    }

    public DataObject constructDO() {
        try {
            if (tableNames != null) {
                com.adventnet.persistence.DataObject dObj = new WritableDataObject();
                // IN criteria over all configured names fetches only the UVHValues rows whose
                // TABLE_NAME is one of those tables, for example rows for "filemonitors" only on
                // MSP.
                Criteria uvhCriteria = new Criteria(new Column("UVHValues", "TABLE_NAME"), tableNames.toArray(), QueryConstants.IN);
                com.adventnet.persistence.DataObject uvhDO = DataAccess.get("UVHValues", uvhCriteria);
                dObj.append(uvhDO);

                for (String tableName : tableNames) {

                    // No Row is passed, so no row filter is applied to the table fetch.
                    com.adventnet.persistence.DataObject temp =
                        DataAccess.get(tableName, (Row) null);
                    dObj.append(temp);
                }

                // The settings tables are added only when sync is allowed; otherwise the probe
                // receives none of them.
                if (EESettingsSyncUtil.isSettingsSyncAllowedForCentral()) {
                    OpManagerLogger.DISTOUT.log("StartUpDownloadHandler.StartUpDownloadHandler() :: Adding MailServer, SMSServer and ProxyServer tables to be send as a DO to probe(s), since Settings Sync is enabled in central.", 3);
                    List<String> settingsTableToBeSynced = new ArrayList<String>();
                    settingsTableToBeSynced.add("MailServer");
                    settingsTableToBeSynced.add("ProxyServerConfig");
                    settingsTableToBeSynced.add("SMPPSettings");
                    settingsTableToBeSynced.add("SMSParams");
                    settingsTableToBeSynced.add("GatewaySMSSettings");
                    settingsTableToBeSynced.add("OAuthProviderDetails");
                    settingsTableToBeSynced.add("MailServerVsOAuthProviderMapping");

                    for (String settingsTableName : settingsTableToBeSynced) {
                        com.adventnet.persistence.DataObject settingsTableListDO = DataAccess.get(settingsTableName, (Row) null);
                        dObj.append(settingsTableListDO);
                    }
                }

                // These two appends run last, and an exception from either abandons the whole DO
                // and falls through to the error reply.
                appendConfFileDO(dObj);
                appendInterfaceTemplateDO(dObj);

                OpManagerLogger.DISTOUT.log("StartUPDownloadHandler.constructDO() -- dObj ---> " + dObj, 4);
                return DataObjectUtil.getDataObject(dObj);
            }
        } catch (Exception e) {
            // Overwrites any message stored by the constructor, so the reply carries the most
            // recent failure.
            error =
                "Error while Creating DO from the tables defined in download-do.conf file.: "
                + e.getMessage();
            OpManagerLogger.DISTERR.fail(error, e);
        }

        // Reached when tableNames is null or building threw. Example: a missing conf file leaves
        // tableNames null with error already set, so the probe gets an "Error" element; with no
        // stored error the result is null.
        if (error != null) {
            Properties toRet = new Properties();
            toRet.setProperty("Error", error);

            Element elt =
                com.me.opmanager.extranet.utils.common.XmlParseUtil.createNodeFromProperties(toRet,
                    "Error");
            Element e = com.me.opmanager.extranet.utils.common.XmlParseUtil.createDocElement(elt);

            return DataObjectUtil.getDataObject(e);
        }

        return null;
    }

    /**
     * Selects ConfFile rows whose URL matches any of thirteen fixed paths under conf/OpManager/do
     * through OR-ed LIKE criteria, sorted on FILEID, and appends them to the given object.
     */
    private void appendConfFileDO(com.adventnet.persistence.DataObject obj)throws DataAccessException,QueryConstructionException
    {

        SelectQuery query;
        query = new SelectQueryImpl(new Table("ConfFile"));
        query.addSelectColumn(new Column("ConfFile","*"));
        Criteria crit= new Criteria(new Column("ConfFile","URL"),"conf/OpManager/do/CustomFieldType.xml",QueryConstants.LIKE);
        crit = crit.or(new Criteria(new Column("ConfFile","URL"),"conf/OpManager/do/GraphInfoData.xml",QueryConstants.LIKE));
        crit = crit.or(new Criteria(new Column("ConfFile","URL"),"conf/OpManager/do/criteriaoptions.xml",QueryConstants.LIKE));
        crit = crit.or(new Criteria(new Column("ConfFile","URL"),"conf/OpManager/do/WMIData.xml",QueryConstants.LIKE));
        crit = crit.or(new Criteria(new Column("ConfFile","URL"),"conf/OpManager/do/ApplicationServices.xml",QueryConstants.LIKE));
        crit = crit.or(new Criteria(new Column("ConfFile","URL"),"conf/OpManager/do/IntfTemplateDefinition.xml",QueryConstants.LIKE));
        crit = crit.or(new Criteria(new Column("ConfFile","URL"),"conf/OpManager/do/SysLogRules.xml",QueryConstants.LIKE));
        crit = crit.or(new Criteria(new Column("ConfFile","URL"),"conf/OpManager/do/ScriptMonitor.xml",QueryConstants.LIKE));
        crit = crit.or(new Criteria(new Column("ConfFile","URL"),"conf/OpManager/do/ProcessTemplates.xml",QueryConstants.LIKE));
        crit = crit.or(new Criteria(new Column("ConfFile","URL"),"conf/OpManager/do/TrapProcessorDetails.xml",QueryConstants.LIKE));
        crit = crit.or(new Criteria(new Column("ConfFile","URL"),"conf/OpManager/do/GraphInfoData_Storage.xml",QueryConstants.LIKE));
        crit = crit.or(new Criteria(new Column("ConfFile","URL"),"conf/OpManager/do/GraphAlternativeOIDs.xml",QueryConstants.LIKE));
        crit = crit.or(new Criteria(new Column("ConfFile","URL"),"conf/OpManager/do/IPMIMonitoring.xml",QueryConstants.LIKE));
        query.setCriteria(crit);
        SortColumn sort = new SortColumn(new Column("ConfFile","FILEID"), true);
        query.addSortColumn(sort);

        com.adventnet.persistence.DataObject dataObject = DataAccess.get(query);
        obj.append(dataObject);

    }

    /**
     * Starts from InterfaceIDMapper and left joins the template, monitor value and three threshold
     * tables, on TYPEID for the template and on ID for the others. The TYPEID filter keeps 1–272
     * and 277–296, both ends included, so type 274 is left out, and mapper rows without a template
     * drop out because their null TYPEID matches neither range.
     */
    private void appendInterfaceTemplateDO(com.adventnet.persistence.DataObject obj) throws DataAccessException{
        SelectQuery query;
        query = new SelectQueryImpl(new Table("InterfaceIDMapper", "InterfaceIDMapper"));
        query.addSelectColumn(new Column("InterfaceIDMapper", "*"));
        query.addSelectColumn(new Column("InterfaceDefinitionTemplate", "*"));
        query.addSelectColumn(new Column("IntfMonitorValues", "*"));
        query.addSelectColumn(new Column("IntfTempUtilThreshold", "*"));
        query.addSelectColumn(new Column("IntfTempErrorThreshold", "*"));
        query.addSelectColumn(new Column("IntfTempDiscThreshold", "*"));
        Join join_InterfaceDefinitionTemplate = new Join("InterfaceIDMapper", "InterfaceDefinitionTemplate", new String[]{"ID"}, new String[]{"TYPEID"}, Join.LEFT_JOIN);
        Join join_IntfMonitorValues = new Join("InterfaceIDMapper", "IntfMonitorValues", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN);
        Join join_IntfTempUtilThreshold = new Join("InterfaceIDMapper", "IntfTempUtilThreshold", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN);
        Join join_IntfTempErrorThreshold = new Join("InterfaceIDMapper", "IntfTempErrorThreshold", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN);
        Join join_IntfTempDiscThreshold = new Join("InterfaceIDMapper", "IntfTempDiscThreshold", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN);
        query.addJoin(join_InterfaceDefinitionTemplate);
        query.addJoin(join_IntfMonitorValues);
        query.addJoin(join_IntfTempUtilThreshold);
        query.addJoin(join_IntfTempErrorThreshold);
        query.addJoin(join_IntfTempDiscThreshold);
        Criteria crit = new Criteria(new Column("InterfaceDefinitionTemplate", "TYPEID"), new Long[]{1L, 272L},QueryConstants.BETWEEN);
        crit = crit.or(new Criteria(new Column("InterfaceDefinitionTemplate", "TYPEID"), new Long[]{277L, 296L},QueryConstants.BETWEEN));
        query.setCriteria(crit);

        try {
            // Rendering the SQL for the log sits in its own try, so a failure there does not stop
            // the fetch below.
            OpManagerLogger.DISTOUT.log("StartUPDownloadHandler.appendInterfaceTemplateDO() -- query ---> "+RelationalAPI.getInstance().getSelectSQL((Query)query), 4);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        obj.append(DataAccess.get(query));
    }
}
