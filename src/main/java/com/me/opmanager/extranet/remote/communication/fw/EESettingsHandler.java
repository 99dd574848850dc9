/*
 * Keeps the EE settings as name/value pairs in the EESettings table, with a static in-memory map
 * that mirrors the rows and four EEFrameworkUtil flags derived from them. The singleton
 * constructor loads every row into the map and sets the flags, then seeds the installation key
 * timer entry if it is absent. When the server role is 2, the constructor also registers the
 * handler for the EE_SETTINGS module, so received settings go through updateSettingsProps. That
 * method is the main write path: it stops scalabilityMode and liteMode from going from true to
 * false, writes each key to the table and the map, refreshes the flags, audits the change and, on
 * a central, forwards the settings. getPropertyVal and getSettingsProps read the shared map.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.SystemSettingsUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class EESettingsHandler implements ModuleListener {
    private static EESettingsHandler eeSettingsHandler = null;
    /**
     * Raw map of PROPNAME to PROPVAL strings, shared by every instance method; it is filled at
     * load time and updated only after a table write succeeds.
     */
    private static final HashMap EE_SETTINGS_MAPS = new HashMap();
    private static String tableName = "EESettings";
    /**
     * Base build threshold compared in getSettingsProps; installed builds at or above it get
     * hideUnifiedConsole set to true.
     */
    private final int baseBuildForUnifiedConsole = 126322;

    /**
     * The first call runs the constructor, which reads the whole table and may write a row, so the
     * first caller pays for that database work.
     */
    public static synchronized EESettingsHandler getInstance() {
        if (eeSettingsHandler == null) {
            eeSettingsHandler = new EESettingsHandler();
        }
        return eeSettingsHandler;
    }

    private EESettingsHandler() {
        loadEESettingsProps();
        // This must run after loadEESettingsProps, because it checks the map for an existing timer
        // entry; in the other order the check would always find nothing and would add a second
        // row.
        addInstallationKeyTimer();
        if (NmsUtil.getServerRole() == 2) {
            try {
                NOCServerCommAPI.getInstance().registerForNotification(getModuleID(), this);
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Unable to register for the EE settings", e);
            }
        }
    }

    /**
     * The probe stores the settings the central broadcasts on a change.
     */
    @Override
    public Properties setRequest(DataObject dataObject) {
        // The received Properties go through the full update path (revert guard, table write,
        // flags, audit), and the acknowledgement is built only after that returns.
        updateSettingsProps((Properties) dataObject.getObjectData());
        return EEFrameworkUtil.sendACKResponse();
    }

    @Override
    public int getModuleID() {
        return DataTransferID.EE_SETTINGS;
    }

    @Override
    public void shutDown() {
    }

    private void loadEESettingsProps() {
        try {

            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(new Column(tableName,"*"));
            com.adventnet.persistence.DataObject dObj = DataAccess.get(sq);
            // A null or empty result leaves the map as it is; setStaticProps below then sees no
            // keys and leaves every flag unchanged.
            if (dObj != null && !dObj.isEmpty()) {
                Iterator itr = dObj.getRows(tableName);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    EE_SETTINGS_MAPS.put((String) row.get("PROPNAME"), (String) row.get("PROPVAL"));
                }
            }
            Properties tempProp = new Properties();
            tempProp.putAll(EE_SETTINGS_MAPS);
            setStaticProps(tempProp);

            OpManagerLogger.DISTOUT.log("Loaded ::  eeSettingsProps = " + EE_SETTINGS_MAPS, 3);
        } catch (Exception ex) {
            // Any failure is only printed, so construction still finishes with whatever rows were
            // loaded before the exception.
            ex.printStackTrace();
        }
    }


    public void setStartUpProps() {
        if (NmsUtil.isOPMCentral_OR_OPMPlusCentral && NmsUtil.isFreshStart()) {
            //On a fresh central start the unified console view and basic settings sync default to true; liteMode only for OPM Plus central.
            Properties props = new Properties();
            props.setProperty("unifiedConsoleView", "true");
            props.setProperty("syncBasicSettings", "true");
            if (NmsUtil.isOPMPlusCentral) {
                props.setProperty("liteMode", "true");
            }
            updateSettingsProps(props);
        }
    }

    private void addInstallationKeyTimer() {
        // Only seeds the entry when no row was loaded; an existing value, even a different one, is
        // kept.
        if (EE_SETTINGS_MAPS.get("EE_INSTALLATION_KEY_TIMER") == null) {
            addProperty("EE_INSTALLATION_KEY_TIMER", "900000");
        }
    }

    private void addProperty(String propKey, String propVal) {
        try {
            com.adventnet.persistence.DataObject dObj = new WritableDataObject();
            Row row = new Row(tableName);
            row.set("PROPNAME", propKey);
            row.set("PROPVAL", propVal);
            dObj.addRow(row);
            DataAccess.add(dObj);
            // The map is updated only after DataAccess.add succeeds, so a failed insert leaves no
            // entry in the map.
            EE_SETTINGS_MAPS.put(propKey, propVal);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkIfPropReverted(String oldProp, String newProp) {
        // Case-sensitive and null-tolerant: old "true" with new "false" gives true, while old
        // "true" with new "FALSE" or null gives false.
        if ("true".equals(oldProp) && "false".equals(newProp)) {
            return true;
        }
        return false;
    }

    public void updateSettingsProps(Properties props) {
        // The caller's Properties are changed in place. For example, with the map holding
        // scalabilityMode=true and the input holding scalabilityMode=false, both scalabilityMode
        // and liteMode are rewritten to "true" before anything is stored; otherwise a liteMode
        // change from true to false is reset to true.
        if (checkIfPropReverted((String) EE_SETTINGS_MAPS.get("scalabilityMode"), props.getProperty("scalabilityMode"))) {
            props.setProperty("scalabilityMode", "true");
            props.setProperty("liteMode", "true");
        }
        else if (checkIfPropReverted((String) EE_SETTINGS_MAPS.get("liteMode"), props.getProperty("liteMode"))) {
            props.setProperty("liteMode", "true");
        }
        String properties = "";
        Set<String> keys = props.stringPropertyNames();
        for (String propertyName : keys) {
            String val = props.getProperty(propertyName);
            // Builds one "\nname=value" line per key for the audit text; stringPropertyNames gives
            // no fixed order.
            properties = properties + "\n" + propertyName + "=" + val;
            updateProperty(propertyName, val);

        }
        // Only the four flags whose keys appear in props are changed; flags for keys not in this
        // update keep their current values.
        setStaticProps(props);

                /*Audit the properties*/
        try {
            // The audit operation id is parsed from auditOperations; a missing or non-numeric
            // entry throws, and the exception is only logged, so the steps below still run.
            AuditUtil.getInstance().doAudit(Long.valueOf(Long.parseLong((OpManagerServerUtil.auditOperations.get("webclient.audit.updateEESettings.success")).toString())), NmsUtil.GetString("webclient.audit.updateEESettings") + properties, 3, null);
        }
        catch (Exception ex) {
            OpManagerLogger.DISTOUT.logException(ex, 3);
        }
        if (NmsUtil.isCentral) {
            try {
                // Sends the settings with operation "update" and no probe name, so the forwarding
                // code reaches all probe names it can list; a send failure is only logged.
                ITOMEEDataTransfer.getInstance().sendData("update", DataObjectUtil.getDataObject(props), DataTransferID.EE_SETTINGS, null); //NO I18N
            } catch (Exception e) {
                OpManagerLogger.DISTOUT.logException(e, 3);
            }
        }

        if (NmsUtil.isOPMCentral_OR_OPMPlusCentral) {
            // Unlike the revert check, this test ignores case, so "TRUE" for either mode also
            // reloads the user and system settings data.
            if ("true".equalsIgnoreCase(props.getProperty("scalabilityMode")) || "true".equalsIgnoreCase(props.getProperty("liteMode"))) {
                UserApiUtil.getInstance().reloadInstanceData();
                SystemSettingsUtil.getInstance().reloadInstanceData();
            }
        }

        OpManagerLogger.DISTOUT.log("Update ::  eeSettingsProps has been updated in DB with following details... " + props, 3);
    }

    private void updateProperty(String propKey, String propVal) {
        try {

            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(new Column(tableName,"*"));
            sq.setCriteria(new Criteria(new Column(tableName, "PROPNAME"), propKey, QueryConstants.EQUAL));
            com.adventnet.persistence.DataObject dObj = DataAccess.get(sq);
            // The select uses only the key, and getRow returns one row; that row's PROPVAL is
            // overwritten, and a missing key is inserted instead.
            if (!dObj.isEmpty()) {
                Row eeSettingsRow = dObj.getRow(tableName);
                eeSettingsRow.set("PROPVAL", propVal);
                dObj.updateRow(eeSettingsRow);
                com.adventnet.persistence.DataObject objClone = (com.adventnet.persistence.DataObject) dObj.clone();
                DataAccess.update(dObj);
            } else {
                addProperty(propKey, propVal);
            }
            // Runs only when the table write did not throw; any exception skips it, so the map and
            // the table stay in step.
            EE_SETTINGS_MAPS.put(propKey, propVal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteProperty(String propKey) {
        try {
            // Removes matching rows from the table only; EE_SETTINGS_MAPS keeps its entry for the
            // key.
            Criteria crit = new Criteria(new Column(tableName, "PROPNAME"), propKey, QueryConstants.EQUAL);
            DataAccess.delete(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStaticProps(Properties props) {
        if (props.containsKey("liteMode")) {
            // Boolean.valueOf treats only "true" (any case) as true, so a value such as "yes" or
            // "1" turns the flag off.
            EEFrameworkUtil.isOPMEELiteMode = Boolean.valueOf(props.getProperty("liteMode"));
        }
        if (props.containsKey("scalabilityMode")) {
            EEFrameworkUtil.isOPMEEScalabilityMode = Boolean.valueOf(props.getProperty("scalabilityMode"));
        }
        if (props.containsKey("unifiedConsoleView")) {
            EEFrameworkUtil.isOPMEEUnifiedConsoleView = Boolean.valueOf(props.getProperty("unifiedConsoleView"));
        }
        if (props.containsKey("syncBasicSettings")) {
            EEFrameworkUtil.isOPMEEBasicSyncEnabled = Boolean.valueOf(props.getProperty("syncBasicSettings"));
        }
        OpManagerLogger.DISTOUT.log("Update ::  eeSettings has been updated globally ", 3);
    }

    public String getPropertyVal(String propkey) {
        return (String) EE_SETTINGS_MAPS.get(propkey);
    }

    public HashMap getSettingsProps() {
        int installedOPMBaseBuild = APIUtil.getInstance().getBaseBuildNo();
        if (installedOPMBaseBuild >= baseBuildForUnifiedConsole) {
            // The key is written into the shared map, and the map itself is returned, so later
            // getPropertyVal calls and other holders of the map also see hideUnifiedConsole.
            EE_SETTINGS_MAPS.put("hideUnifiedConsole", "true");
        }
        return EE_SETTINGS_MAPS;
    }
}
