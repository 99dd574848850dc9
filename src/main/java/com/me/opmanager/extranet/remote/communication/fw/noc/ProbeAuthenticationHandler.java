/*
 * Keeps one probe authentication key per region in memory and in the EEPIKDetails table, along
 * with one shared installation key stored in that table under the REGIONID value
 * "installationKey". Only one instance is created, and its constructor must run in a fixed order:
 * prepare the delete statement, load the stored region keys, write a fresh installation key, and
 * on some server roles start a timer that replaces that key once per configured period. Each
 * replacement saves the key, moves the next due time forward, and sends a live-update notice to
 * the web sockets of users with write permission on enterprise settings. Region keys are added
 * through generateProbeAuthKey and updateAuthCache and removed through deleteRegion, and each of
 * these touches both lookup maps.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;

import java.io.File;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONObject;

public class ProbeAuthenticationHandler {

    /**
     * Keyed by region ID; probeIDauthKeys below holds the same ProbeAuthenticator objects keyed by
     * the region's MOID, so every add or remove has to update both maps.
     */
    private Map<String,ProbeAuthenticator> authKeys;
    private Map<Long,ProbeAuthenticator> probeIDauthKeys;

    /**
     * The single instance, created on first call to getInstance.
     */
    private static ProbeAuthenticationHandler authObject = null;

    /**
     * A cancelled Timer cannot be scheduled again, so startPIKeyTimer always builds a new timer
     * and a new task, and stopInstallationKeyTimer cancels both.
     */
    private Timer installationKeyTimer = null;
    private TimerTask installationKeyRegeneration = null;
    /**
     * The regeneration period in milliseconds, read from EE_INSTALLATION_KEY_TIMER; it stays -1
     * until the constructor parses it.
     */
    private long installationKeyTimePeriod = -1;
    /**
     * An absolute epoch-millisecond due time, not a duration; setInstallationKey sets it to now
     * plus the period, and startPIKeyTimer uses it as the first run time.
     */
    private long timeLeftForRegeneration = -1;
    /**
     * The prepared-statement ID registered in the constructor and used by deleteRegion; it stays
     * -1 if registration fails.
     */
    private int idToDeleteAuthKey = -1;
    private static String tableName = "EEPIKDetails";

    

    /**
     * The maps must exist before intializeAuthKey fills them, and the period must be read before
     * setInstallationKey computes the due time from it. Any exception stops the remaining steps:
     * for example, an unparsable period leaves the stored keys unloaded and no timer started.
     */
    private ProbeAuthenticationHandler() {
        try {
            idToDeleteAuthKey = NmsUtil.relapi.getPreparedStatementID("Delete From " + tableName + " where REGIONID = ?");
            authKeys = new HashMap<String,ProbeAuthenticator>();
            probeIDauthKeys = new HashMap<Long,ProbeAuthenticator>();
            installationKeyTimePeriod = Long.parseLong(EESettingsHandler.getInstance().getPropertyVal("EE_INSTALLATION_KEY_TIMER"));
            intializeAuthKey();
            setInstallationKey();
            // On other roles or editions the installation key is written once at startup and never
            // replaced automatically.
            if(NmsUtil.getServerRole() == 1 && (NmsUtil.isOPMEE_OR_OPMPlusEE || NmsUtil.isNCMEE)){
                startPIKeyTimer();
            }
            deleteMigrationPropertyFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ProbeAuthenticationHandler getInstance() {
        if (authObject == null) {
            authObject = new ProbeAuthenticationHandler();
        }
        return authObject;
    }
    
    private void stopInstallationKeyTimer(){
        installationKeyRegeneration.cancel();
        installationKeyTimer.cancel();
    }
    
    /**
     * The new period applies at once. With 3600000, the next key is due one hour after this call
     * and every hour after that.
     */
    public void setInstallationKeyTimer(long timeInMillis) throws Exception{
        installationKeyTimePeriod = timeInMillis;
        regenerateProbeInstallationKey();
    }
    
    /**
     * The old timer is stopped first so it cannot fire while the key is being replaced.
     * setInstallationKey then resets the due time, and the new timer takes its first run from that
     * due time.
     */
    public String regenerateProbeInstallationKey() throws Exception{
        stopInstallationKeyTimer();
        String apiKey = setInstallationKey();
        startPIKeyTimer();
        OpManagerLogger.DISTOUT.log("Probe Installation Key Regenerated Successfully", 3);
        return apiKey;        
    }

    /**
     * Overwrites AUTHKEY on the existing installation-key row, or inserts one when the row is
     * missing. If the lookup throws, the generated key is returned without being saved, and the
     * due time and notice are skipped. With a period of 86400000, the next due time is 24 hours
     * after this call.
     */
    private String setInstallationKey() {
        String installationKey = "";
        try{
            installationKey = ITOMSecurityUtil.getInstance().getSecureRandomKey();
            DataObject installationKeyDO = getInstallationKeyFromDB();
            if(installationKeyDO != null){
                if(installationKeyDO.isEmpty()){
                    updateAuthDB("installationKey",installationKey);
                }
                else{
                    Row installationKeyRow = installationKeyDO.getRow(tableName);
                    installationKeyRow.set("AUTHKEY", installationKey);
                    installationKeyDO.updateRow(installationKeyRow);
                    DataAccess.update(installationKeyDO);
                }
            }
            timeLeftForRegeneration = System.currentTimeMillis()+installationKeyTimePeriod;     
            updateApiKeyInUI();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return installationKey;
    }
    
    /**
     * Uses schedule, not scheduleAtFixedRate, so the runs are spaced one period apart. A due time
     * already in the past runs the task straight away.
     */
    private void startPIKeyTimer(){
        installationKeyTimer = new Timer("Opmee_PIKeyGenerator");
             installationKeyRegeneration = new TimerTask() {
                @Override
                public void run() {
                    setInstallationKey();
                    OpManagerLogger.DISTOUT.log("New Probe Installation Key Generated",4);	
                }
            };
        installationKeyTimer.schedule(installationKeyRegeneration, new Date(timeLeftForRegeneration), installationKeyTimePeriod);
    }
    
    /**
     * Returns the time left as HH:MM:SS, or null when no due time is set or it has passed. For
     * example, 3725000 ms gives 1 hour, 62-60=2 minutes and 3725-3720=5 seconds, so "01:02:05".
     * Hours are not capped, so 90000000 ms gives "25:00:00".
     */
    public String getProbeKeyTimer(){
            if(timeLeftForRegeneration != -1 && timeLeftForRegeneration >= System.currentTimeMillis()){
                long difference =  timeLeftForRegeneration - System.currentTimeMillis();
                long hours = TimeUnit.MILLISECONDS.toHours(difference);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(difference) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(difference));
                long seconds = TimeUnit.MILLISECONDS.toSeconds(difference) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference));

                return  timerFormat(hours)+ ":" + timerFormat(minutes) + ":" + timerFormat(seconds);
            }
            else {
                return null;
            }
    }

    /**
     * Pads only single digits, so 7 becomes "07" while 100 stays "100".
     */
    private static String timerFormat(long value){
        return value >= 10 ? value+"" : "0"+value;
    }
    /**
     * The message carries only the flag {"isRegenerated":true} under
     * liveUpdateProbeInstallationKey, never the key. The userId attribute is stored as a String
     * and parsed to a long before the permission check.
     */
    private void updateApiKeyInUI() {
        JSONObject json = new JSONObject();
        json.put("isRegenerated",true);
        for (Map.Entry<String, Session> entry : PNSProvider.getAllSessions().entrySet()) {
            Session session = entry.getValue();
            HttpSession httpSession = (HttpSession) entry.getValue().getUserProperties().get("httpSession");
            if(httpSession.getAttribute("userId") != null && ITOMAAAUtil.checkUserPermission(Long.parseLong((String)httpSession.getAttribute("userId")), "enterpriseSettingsWrite")) {
                JSONObject notifObj = new JSONObject();
                notifObj.put("liveUpdateProbeInstallationKey",json);
                PNSProvider.sendToSession(session, notifObj.toString());
            }
        }
    }

    /**
     * Whole minutes, truncated: 90000 ms gives "1 mins".
     */
    public String getInstallationKeyTimePeriod() {
        return (installationKeyTimePeriod/(1000 * 60))+" mins";
    }
        
    /**
     * Removes MigrationKey.properties from the conf directory at startup; a failure is only
     * printed.
     */
    private void deleteMigrationPropertyFile(){
        try {
            File file = new File(FileConstants.CONF_DIR + "MigrationKey.properties");
            if(file.exists()){
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
       
    /**
     * Reads the database on every call instead of caching. Returns "" when there is no row or the
     * read fails.
     */
    public String getInstallationKey() {
        String installationKey = "";
        try {
            DataObject installationKeyDO = getInstallationKeyFromDB();
            if(installationKeyDO != null && !installationKeyDO.isEmpty()){
                Row installationKeyRow = installationKeyDO.getRow(tableName);
                installationKey = (String)installationKeyRow.get("AUTHKEY");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return installationKey;
    }
    
    /**
     * The inner join on REGIONID = NAME supplies each region's MOID, so key rows with no matching
     * managed object are never loaded. Rows with null fields, repeats of a region already loaded
     * (the first one wins) and the installation-key row are skipped.
     */
    private void intializeAuthKey(){
        String regionName = null;
        String authKey = null;
        Row eePIKRow = null;
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("EEPIKDetails"));
            sq.addSelectColumn(new Column("EEPIKDetails", "*"));
            sq.addSelectColumn(new Column("MANAGEDOBJECT", "*"));
            sq.addJoin(new Join("EEPIKDetails", "MANAGEDOBJECT", new String[]{"REGIONID"}, new String[]{"NAME"},Join.INNER_JOIN));
            DataObject dataObj = DataAccess.get(sq);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("EEPIKDetails");
                while(it.hasNext()){
                    eePIKRow = (Row) it.next();
                    regionName =(String)eePIKRow.get("REGIONID");
                    authKey =(String)eePIKRow.get("AUTHKEY");
                    if(regionName!=null && authKey != null && !authKeys.containsKey(regionName) && !regionName.equals("installationKey"))
                    {
                        // Fetches the MANAGEDOBJECT row joined to this key row, which holds the
                        // probe's MOID.
                        Row moidRow = dataObj.getRow("MANAGEDOBJECT", eePIKRow);
                        long probeID = (Long)moidRow.get("MOID");
                        ProbeAuthenticator pav = new ProbeAuthenticator(regionName,probeID,authKey);
                        authKeys.put(regionName, pav);
                        probeIDauthKeys.put(probeID,pav);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when the region already has a cached key, so an existing key is never replaced
     * here. Only the cache is checked, not the table. For an essential migration the new key is
     * returned without being cached or stored.
     */
    public String generateProbeAuthKey(String regionId, boolean isEssentialMigration) {
        
        if(authKeys.containsKey(regionId)) {
            return null;
        }

        String key = ITOMSecurityUtil.getInstance().getSecureRandomKey();
        
        if(isEssentialMigration){
            return key;
        }

        updateAuthCache(regionId,key);
        updateAuthDB(regionId,key);
        return key;
    }
    
    /**
     * Adds an entry only when the region is absent; an existing entry is kept even if authKey
     * differs. The probe ID comes from MODBUtil by region name.
     */
    public void updateAuthCache(String regionId,String authKey){
        if(!authKeys.containsKey(regionId)){
            long probeID = MODBUtil.getInstance().getMoID(regionId);
            ProbeAuthenticator pav = new ProbeAuthenticator(regionId,probeID,authKey);
            authKeys.put(regionId, pav);
            probeIDauthKeys.put(MODBUtil.getInstance().getMoID(regionId),pav);
        }
    }
    
    /**
     * Returns an empty DataObject, not null, when no installation-key row exists;
     * setInstallationKey relies on that to choose insert over update.
     */
    private DataObject getInstallationKeyFromDB() throws DataAccessException{
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(new Column(tableName, "*"));
        sq.setCriteria(new Criteria(new Column(tableName, "REGIONID"),"installationKey", QueryConstants.EQUAL));
        return DataAccess.get(sq);
    }

    /**
     * Always adds a new row and never updates one; errors are printed and swallowed, and the
     * in-memory maps are left unchanged.
     */
    public void updateAuthDB(String regionId,String authKey){
        
        try {
            DataObject dataObj = DataAccess.constructDataObject();
            Row row = new Row("EEPIKDetails");
            row.set("REGIONID", regionId);
            row.set("AUTHKEY",authKey);
            dataObj.addRow(row);
            DataAccess.add(dataObj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * A region without a cached key is accepted when it presents the current installation key from
     * the database. For a cached region with a different key, the inner check yields null, not
     * false.
     */
    public Boolean validateAuthKey(String regionID, String authKey){
        if(authKeys.containsKey(regionID)){
            return authKeys.get(regionID).validateAuthKey(authKey);
        }
        else if(getInstallationKey().equals(authKey)){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Returns false when no entry exists for the probe ID; otherwise both the stored probe ID and
     * the key must match.
     */
    public boolean validateAuthKey(long probeID,String authKey){
            ProbeAuthenticator pav = probeIDauthKeys.get(probeID);
            return pav != null && pav.validateAuthKey(probeID,authKey);
    }

    public boolean isRegionExists(String regionID){
        return authKeys.containsKey(regionID);
    }

    /**
     * Both maps are cleared before the table delete, so the cache no longer holds the key even if
     * the SQL fails. Every row whose REGIONID equals regionID is deleted, and the wrapper goes
     * back to the pool in finally.
     */
    public void deleteRegion(String regionID){
        authKeys.remove(regionID);
        probeIDauthKeys.remove(MODBUtil.getInstance().getMoID(regionID));
        PreparedStatementWrapper wrapper = null;
        try{
            wrapper = NmsUtil.relapi.fetchPreparedStatement(idToDeleteAuthKey);
            PreparedStatement stmtToDeleteRegion = wrapper.getPreparedStatement();
            stmtToDeleteRegion.setString(1, regionID);
            stmtToDeleteRegion.execute();
            OpManagerLogger.DISTOUT.log("Central server Authentication key for " + regionID + " was deleted",3);
        }catch(Exception exp){
            OpManagerLogger.DISTOUT.log("Central server Authentication key for " + regionID + " was not deleted",3);
            exp.printStackTrace();
        }finally{
            NmsUtil.relapi.returnPreparedStatement(wrapper);
        }
    }

    /**
     * Reads the cache only; returns null for an unknown region.
     */
    public String getAuthKeyForRegion(String regionID){
        if(isRegionExists(regionID)){
            return authKeys.get(regionID).authKey;
        }
        else{
            return null;
        }
    }

    /**
     * Ties a region ID, its MOID and its key together. One instance is shared by both lookup maps.
     */
    private class ProbeAuthenticator{

        private String regionID;
        private long probeID;
        private String authKey;

        public ProbeAuthenticator(String regionID,long probeID,String authKey) {
            this.regionID = regionID;
            this.probeID = probeID;
            this.authKey = authKey;
        }
                /**
                 * Returns true on a match and null on a mismatch.
                 */
                public Boolean validateAuthKey(String authKey){
                    if(this.authKey.equals(authKey)){
                        return true;
                    }
                    else{
                        return null;
                    }
                }

                /**
                 * Checks the probe ID as well as the key.
                 */
                public boolean validateAuthKey(long probeID, String authKey){
                    if(this.probeID == probeID && this.authKey.equals(authKey)){
                        return true;
                    }
                    else{
                        return false;
                    }
                }

                @Override
                public String toString() {
                    // masks the key so it never appears in logs
                    return "******";
                }

    }

}
