/*
 * Manages how this probe connects to its primary and standby central servers, and builds the mails
 * sent when probe communication changes state. Reachability is checked by reading a
 * connection-check servlet over HTTP or HTTPS. A data-transfer test follows, and only then are the
 * CentralDetails table, the server file and the live session rewritten, in that order.
 * updateCentralServerDetails coordinates with SPPRegionalSession through its static centralStatus
 * and haltCommunication flags, pausing traffic while the switch happens. sendMail picks recipients
 * and text by status; on a probe it also reads the upgrade precheck marker file and fetches the
 * central build number over HTTP(S). Static fields hold a cached region update time and the alert
 * filter switch for the whole JVM.
 */
package com.me.opmanager.extranet.remote.services.probe;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.util.DBQueryUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.communication.http.probe.SPPHttpRequest;
import com.me.opmanager.extranet.remote.communication.https.probe.SPPHttpsRequest;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.itomee.fw.EEWhitelistHNVUtil;
import com.me.opmanager.server.util.DefaultURLStreamHandlerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DistributedProbeUtil
{
    /**
     * Per-instance flag, unlike the static fields below, so each new DistributedProbeUtil starts
     * as not initialized; it is only read and written through the accessor pair.
     */
    private boolean                  initialized           = false;
    private static int               idToStoreAuthKey      = -1;
    private static ConnectionPool    pool                  = null;
    /**
     * JVM-wide switch that starts enabled and is changed only through setIsAlertFilterEnabled.
     */
    private static boolean           enableAlertFilter     = true;
    public static boolean            sendEventsImmediate   = false;
    public static boolean            isStandbyCentral      = false;
    /**
     * -1 is the "not loaded yet" marker that makes getLastUpdateTimeOfRegion query the database;
     * setLastUpdateTimeOfRegion replaces it with real epoch milliseconds.
     */
    public static long               lastUpdateTimeOfRegion = -1;
    //Intervals and Connection lost Status List.....
    public static final int MAX_CONNECTION_DAYS = 7;
    public static final int ATTENTION_DAYS = 1;
    public static final int TROUBLE_DAYS   = 4;
    /**
     * Status codes that sendMail switches on. RUNNING, DOWN, CONNECTIONLOST_ATTENTION and
     * CONNECTIONLOST_TROUBLE each have their own case; CONNECTIONLOST_CRITICAL and any other value
     * take the default final-day branch.
     */
    public static final int RUNNING =  0;
    public static final int DOWN = 1;
    public static final int CONNECTIONLOST_ATTENTION = 3;
    public static final int CONNECTIONLOST_TROUBLE = 5;
    public static final int CONNECTIONLOST_CRITICAL = 7;
    
    public boolean isProbeInitialized() {
        return initialized;
    }

    public void setIsProbeInitialized(boolean init) {
        this.initialized = init;
    }

    public static boolean isAlertFilterEnabled()
    {
        return enableAlertFilter;
    }
    
    /**
     * Loads the value lazily from RegionalServerInfo for this probe's region ID the first time it
     * is needed. After that it returns the cached value until setLastUpdateTimeOfRegion replaces
     * it.
     */
    public static long getLastUpdateTimeOfRegion()
    {
        if(lastUpdateTimeOfRegion==-1){
            lastUpdateTimeOfRegion = DBQueryUtil.getDataAsLong("SELECT LASTUPDATETIME FROM RegionalServerInfo WHERE NAME='"+NOCServerCommAPI.getInstance().getRegionID()+"'");
        }        
        return lastUpdateTimeOfRegion;
    }
    
    /**
     * Stores the current wall-clock time in milliseconds as the region's LASTUPDATETIME and
     * mirrors it into the static cache. Failures are printed, not thrown, so callers cannot tell
     * whether the write happened.
     */
    public static void setLastUpdateTimeOfRegion()
    {
         PreparedStatement preparedStmt = null;
         try
         {             
           preparedStmt = NmsUtil.relapi.getConnection().prepareStatement("UPDATE RegionalServerInfo SET LASTUPDATETIME=? WHERE NAME=?");

           long lastUpdateTime    = new Date().getTime();
           preparedStmt.setLong(1, lastUpdateTime);
           preparedStmt.setString(2, NOCServerCommAPI.getInstance().getRegionID());

           NmsUtil.relapi.executeUpdate(preparedStmt);
           // The cache is updated only after executeUpdate returns, so a failed write leaves the
           // cache at its previous value.
           lastUpdateTimeOfRegion = lastUpdateTime;
         }
         catch(Exception e)
         {
             e.printStackTrace();
         }
         finally
         {
             try
             {
                 if(preparedStmt!=null){
                     // Closed in finally so the statement is released whether or not the update
                     // threw.
                     preparedStmt.close();
                 }                   
             }
             catch(SQLException se)
             {
                 se.printStackTrace();
             }
         }                   
    }   
    
    public static void setIsAlertFilterEnabled(boolean enable)
    {
        enableAlertFilter = enable;
    }
    /**
     * Returns an empty Properties when the pair is acceptable, or one holding key errMsg1 for the
     * first conflict found. The caller tests for that key. Three conflicts are checked: the new
     * primary and new standby are the same name and port; the new primary resolves to the old
     * standby's address with the old standby's port; the new standby resolves to the old primary's
     * address with the old primary's port.
     */
    private Properties checkSameServerDetails(String primaryServerPort, String primaryServerName, String standbyServerPort, String standbyServerName, Properties primary, Properties standby) throws Exception 
    {
        Properties toRet = new Properties();
        /*
         * Checking whether the standby central server and the primary central server are same one.
         */
        if(primaryServerName.equals(standbyServerName) && primaryServerPort.equals(standbyServerPort)){
            toRet.put("errMsg1", "primary server and standby server cannot be the same server");
            return toRet;
        }
        /*
         * Resolving all primary and secondary servers to IP address for further verification
         */
        String oldPrimaryServerIP = getServerIPAddress((String) primary.get("ServerName"));
        String newPrimaryServerIP = getServerIPAddress(primaryServerName);
        String oldStandbyServerIP = getServerIPAddress((String) standby.get("ServerName"));
        String newStandbyServerIP = getServerIPAddress(standbyServerName);

        // Example: if the stored standby is host "b" on port "8060" and the new primary is another
        // name for b, also on "8060", this rejects it. The same alias on port "8061" passes.
        if(newPrimaryServerIP!=null && (!"".equals(newPrimaryServerIP)) && (oldStandbyServerIP!=null) && (!"".equals(oldStandbyServerIP)) && newPrimaryServerIP.equals(oldStandbyServerIP) && primaryServerPort.equals((String)standby.get("ServerPort"))){
            toRet.put("errMsg1", NmsUtil.GetString("webclient.settings.probe.primary.standby"));
            return toRet;
        }

        if(newStandbyServerIP!=null && (!"".equals(newStandbyServerIP)) && (oldPrimaryServerIP!=null) && (!"".equals(oldPrimaryServerIP)) && newStandbyServerIP.equals(oldPrimaryServerIP) && standbyServerPort.equals((String)primary.get("ServerPort"))){
            toRet.put("errMsg1", NmsUtil.GetString("webclient.settings.probe.standby.primary"));
            return toRet;
        }
        return toRet;
    }
    /**
     * Get the server IP Address from the hostName
     * @param serverName
     * @return String  With the retrieved IPAddress, else null.
     **/    
    private String getServerIPAddress(String serverName) {
        try{
            return InetAddress.getByName(serverName).getHostAddress();
        }
        catch(Exception e)
        {
            OpManagerLogger.DISTOUT.log("DistributedProbeUtil :: getServerIPAddress :: UnknownHostException occurred for "+serverName+" :: "+e,3);
        }
        return null;
    }
    
    
    /**
     * Validates and applies new central server settings and returns Properties with successMsg, or
     * with errMsg or errMsg1 on failure. The primary is tried first. Only when it is unreachable
     * are the standby arguments used, and then only if a standby is already stored. Whichever side
     * passes both the servlet check and the data-transfer test becomes the live session target.
     * The other side keeps its stored name and port, so only one side changes per call.
     */
    public Properties updateCentralServerDetails(String primaryServerPort, String primaryProtocol, String primaryServerName, String standbyServerPort, String standbyProtocol, String standbyServerName)  {
        Properties toRet = new Properties();
        try {
            // getCentralDetails returns an empty map when CentralDetails has no row.
            // centralDetails is then null, the next line throws, and the outer catch reports the
            // generic unable-to-update message.
            Properties centralDetails = ((Properties)getCentralDetails().get("CentralDetails"));
            Properties primary = ((Properties) centralDetails.get("PRIMARY"));
            Properties standby = ((Properties)centralDetails.get("STANDBY"));
            
            if (standby != null) {
                
                // The conflict check needs the stored entries, so it runs only when a standby is
                // already configured.
                toRet =checkSameServerDetails(primaryServerPort, primaryServerName, standbyServerPort, standbyServerName, primary, standby);
                if(toRet.containsKey("errMsg1")){
                    return toRet;
                }
            }
            
            // A plain servlet reachability check; any exception inside it counts as unreachable.
            boolean connStatus = checkConnection(primaryProtocol, primaryServerName, primaryServerPort);
            String protocol;
            String serverName;
            String serverPort;
            
            if(connStatus){ //checking primary connection
                // A second, stronger check that sends a connection-check data object; a returned
                // errMsg key stops the update before anything is written.
                toRet = testConnection(primaryProtocol, primaryServerName, primaryServerPort, "Primary");
                if(toRet.containsKey("errMsg")){
                    return toRet;
                }
                
                // keep the old standby details
                if(standby != null) 
                {
                // The primary passed, so the standby keeps its stored name and port and the
                // standby arguments are discarded. Only the standby protocol follows the primary.
                standbyProtocol = primaryProtocol;
                standbyServerName = (String) standby.get("ServerName");
                standbyServerPort = (String) standby.get("ServerPort");
                }
                // These three values decide which server updateCentralSession connects to at the
                // end.
                serverName = primaryServerName;
                serverPort = primaryServerPort;
                protocol = primaryProtocol;
                
                OpManagerLogger.DISTOUT.log("Details that are tested & updated Primary : "+primaryProtocol + "//:" +primaryServerName + ":" + primaryServerPort, 3);
                // Records the verified primary under CENTRAL_PRIMARY for hostname whitelisting
                // before any table or file is changed.
                EEWhitelistHNVUtil.getInstance().updateHVNForWhitelisting("central", "CENTRAL_PRIMARY", primaryProtocol, primaryServerName, primaryServerPort);
            }
            else //checking standby connection.
            {
                // With no standby stored, an unreachable primary ends the call here with nothing
                // changed.
                if(standby == null)
                {
                    toRet.put("errMsg",NmsUtil.GetString("webclient.settings.probe.unreachable"));
                    return toRet;
                }
                connStatus = checkConnection(standbyProtocol, standbyServerName, standbyServerPort);
                if(connStatus){
                    toRet = testConnection(standbyProtocol, standbyServerName, standbyServerPort, "Standby");
                    if(toRet.containsKey("errMsg")){
                        return toRet;
                    }
                
                    // keep the old primary details
                    primaryProtocol = standbyProtocol;
                    // Mirror of the primary branch: the primary keeps its stored name and port,
                    // and the protocol chosen for the standby is copied onto it just above.
                    primaryServerName = (String) primary.get("ServerName");
                    primaryServerPort = (String) primary.get("ServerPort");
                    
                    serverName = standbyServerName;
                    serverPort = standbyServerPort;
                    protocol = standbyProtocol;
                    
                    OpManagerLogger.DISTOUT.log("Details that are tested & updated Standby : "+standbyProtocol + "//:" +standbyServerName + ":" + standbyServerPort, 3);
                    EEWhitelistHNVUtil.getInstance().updateHVNForWhitelisting("central", "CENTRAL_SECONDARY", standbyProtocol, standbyServerName, standbyServerPort);
                }
                else{
                    toRet.put("errMsg", NmsUtil.GetString("webclient.settings.probe.unreachable"));
                    return toRet;
                }     
            }
           
            // Drops whatever testConnection returned so the caller sees only successMsg, or errMsg
            // from the catch below.
            toRet = new Properties();
            // While the session is connected, communication is halted and a connection-check
            // object is sent via sendData, with notificationType 357 as the second argument and 1
            // as the third. The loop then polls centralStatus once a second, at most five times,
            // so the wait is about five seconds at worst. The update goes ahead whether or not the
            // status dropped.
            if(SPPRegionalSession.centralStatus)
            {
                SPPRegionalSession.haltCommunication = true;
                OpManagerLogger.DISTOUT.log("Communication temporarily stopped during central details updation" ,3);
                ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(formConnectionCheckDataObject()), 357,1);
                int count = 0; 
                while(SPPRegionalSession.centralStatus && count < 5) {
                    try
                    {
                        Thread.sleep(1000);
                        count++;
                    } catch(Exception ex) {  }
                }
            }
            
            // Table, server file and session are updated in this order. An exception in a later
            // step leaves the earlier writes in place, and the call still reports an error.
            updateCentralDetailsTable(primaryServerPort, primaryProtocol, primaryServerName, standbyServerPort, standbyProtocol, standbyServerName);
            NOCServerCommAPI.getInstance().updateNOCServerFile(primaryServerPort, primaryProtocol, primaryServerName, standbyServerPort, standbyProtocol, standbyServerName);
            // A non-numeric port throws NumberFormatException here, which the outer catch turns
            // into the generic error.
            boolean sessionStatus = SPPRegionalHandler.getInstance().updateCentralSession(serverName,Integer.parseInt(serverPort), protocol);
            if(!sessionStatus){
                throw new Exception("Session Updation failed");
            }
            
            // Resumes the traffic paused above once the new session is in place.
            if(SPPRegionalSession.haltCommunication) 
            {
                SPPRegionalSession.haltCommunication = false;
                OpManagerLogger.DISTOUT.log("Communication restarted after central details updation" ,3);
            }
            
            toRet.put("successMsg",NmsUtil.GetString("UpdatedSuccessFully"));
            
        }catch(Exception e){
            OpManagerLogger.DISTERR.fail("Exception occured during updating central configurations", e);
            // The failure path also clears the halt flag, so an error never leaves communication
            // paused.
            if(SPPRegionalSession.haltCommunication) 
            {
                SPPRegionalSession.haltCommunication = false;
                OpManagerLogger.DISTOUT.log("Communication restarted after central details updation" ,3);
            }
            toRet.put("errMsg", NmsUtil.GetString("webclient.admin.intf.unabletoupdate"));
        }
        return toRet;
    }
    
     /**
      * Returns a map whose "CentralDetails" entry holds PRIMARY, an optional STANDBY, and a
      * summary msg. Each entry carries name, port, protocol, type and an UP or DOWN Status. An
      * entry is UP only when the session is connected and its current server name and port match
      * that row. Only the first row is read. No row, or any exception, gives an empty map, because
      * the entry is put only at the end.
      */
     public Map getCentralDetails()
    {
        Map resultMap = new HashMap();
        boolean primaryStatus = false;
        String msg ="";
        ResultSet rs = null;
        try {
            String serverName;
            int serverPort;
            Properties p = new Properties();
            Properties temp = new Properties();
            String query = "select * from CentralDetails";
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            if (rs.next()) {
                serverName = rs.getString("NOCSERVERNAME");
                // Parsed so it can be compared with the session's integer port; a non-numeric
                // value throws and the whole result stays empty.
                serverPort = Integer.parseInt(rs.getString("NOCSERVERPORT"));
                String protocol = rs.getString("NOCSERVERPROTOCOL");
                temp.put("ServerName", rs.getString("NOCSERVERNAME"));
                temp.put("ServerPort", rs.getString("NOCSERVERPORT"));
                temp.put("Protocol", protocol);
                temp.put("Servertype", "PRIMARY");

                if (SPPRegionalSession.centralStatus 
                        && NOCServerCommAPI.getInstance().getNOCServerName().equals(serverName)
                        && NOCServerCommAPI.getInstance().getNOCServerPort() == serverPort) {
                    temp.put("Status", "UP");
                    primaryStatus = true;
                    msg = NmsUtil.GetString("webclient.settings.central.primaryUp");
                    if(protocol.equals("https")) {
                        // certError is false whenever LicenseUtil.isEvaluationUserNew() is true.
                        // Otherwise it comes from the whitelist mismatch check for
                        // CENTRAL_PRIMARY. The certificate name is added only when there is an
                        // error.
                        boolean certError = !LicenseUtil.isEvaluationUserNew() && EEWhitelistHNVUtil.getInstance().isCertMismatch("CENTRAL_PRIMARY");
                        temp.put("certError", certError);
                        if(certError){
                            temp.put("certificateName", EEWhitelistHNVUtil.getInstance().getCertName(serverName,String.valueOf(serverPort)));
                        }
                    }
                } else {
                    temp.put("Status", "DOWN");
                    msg = NmsUtil.GetString("webclient.settings.central.primaryDown");
                }
                p.put("PRIMARY", temp);

                // A standby entry is built only when the standby name column is non-null and not
                // blank.
                if (rs.getString("STANDBYNOCSERVERNAME")!=null && !rs.getString("STANDBYNOCSERVERNAME").trim().equals("")) {
                    temp = new Properties();
                    serverName = rs.getString("STANDBYNOCSERVERNAME");
                    serverPort = Integer.parseInt(rs.getString("STANDBYNOCSERVERPORT"));
                    temp.put("ServerName", rs.getString("STANDBYNOCSERVERNAME"));
                    temp.put("ServerPort", rs.getString("STANDBYNOCSERVERPORT"));
                    temp.put("Protocol", rs.getString("STANDBYNOCSERVERPROTOCOL"));
                    temp.put("Servertype", "STANDBY");

                    if (SPPRegionalSession.centralStatus && NOCServerCommAPI.getInstance().getNOCServerName().equals(serverName) 
                            && NOCServerCommAPI.getInstance().getNOCServerPort() == serverPort) {
                        temp.put("Status", "UP");
                        // The primary's message takes precedence. The standby sets msg, and gets
                        // the CENTRAL_SECONDARY certificate check, only when the primary was not
                        // UP.
                        if(!primaryStatus) {
                            msg = NmsUtil.GetString("webclient.settings.central.secondaryUp");
                            if(protocol.equals("https")) {
                                 boolean certError = !LicenseUtil.isEvaluationUserNew() && EEWhitelistHNVUtil.getInstance().isCertMismatch("CENTRAL_SECONDARY");
                                 temp.put("certError", certError);
                                 if(certError){
                                     temp.put("certificateName", EEWhitelistHNVUtil.getInstance().getCertName(serverName,String.valueOf(serverPort)));
                                 }
                            }
                        }
                    } else {
                        if(!primaryStatus) {
                            msg = NmsUtil.GetString("webclient.settings.central.secondaryDown");
                        }
                        temp.put("Status", "DOWN");
                    }
                    p.put("STANDBY", temp);
                }
                // Resulting msg: primary up gives primaryUp; primary down with standby up gives
                // secondaryUp; both down with a standby gives secondaryDown; primary down with no
                // standby keeps primaryDown.
                p.put("msg",msg);
                resultMap.put("CentralDetails", p);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            try {
                if( rs != null)
                {
                    rs.close();
                }    
            } catch (Exception e) {
            }
        }
        return resultMap;
    }

     /**
      * The UPDATE has no WHERE clause, so it applies to every row of CentralDetails.
      * STANDBYNOCSERVERPROTOCOL is bound to primaryProtocol, so both protocol columns hold the
      * same value afterwards. Errors are logged and rethrown so updateCentralServerDetails reports
      * the failure.
      */
     private void updateCentralDetailsTable(String primaryServerPort, String primaryProtocol, String primaryServerName, String standbyServerPort, String standbyProtocol, String standbyServerName) throws Exception {
        int idToUpdateCentralDetails = -1;
        PreparedStatementWrapper wrapper = null;
        try {
            String query = "UPDATE CentralDetails Set NOCSERVERPROTOCOL=? ,NOCSERVERNAME = ? , NOCSERVERPORT = ? , STANDBYNOCSERVERPROTOCOL= ?";
            // The standby name and port columns are written only when the session API currently
            // knows a non-empty standby name. The same test is repeated before binding, so the
            // placeholder count and the bound parameters always agree.
            if(NOCServerCommAPI.getInstance().getStandByNOCServerName() != null && !NOCServerCommAPI.getInstance().getStandByNOCServerName().equals("") )
            {
                query = query + " , STANDBYNOCSERVERNAME = ? , STANDBYNOCSERVERPORT = ? ";
            }           
            // The statement is looked up by ID from the relational API's cache and must be
            // returned in finally so it can be reused.
            idToUpdateCentralDetails = NmsUtil.relapi.getPreparedStatementID(query);
            wrapper = NmsUtil.relapi.fetchPreparedStatement(idToUpdateCentralDetails);
            PreparedStatement stmtToUpdateCentralDetails = wrapper.getPreparedStatement();
            stmtToUpdateCentralDetails.setString(1, primaryProtocol);
            stmtToUpdateCentralDetails.setString(2, primaryServerName);
            stmtToUpdateCentralDetails.setString(3, primaryServerPort);
            stmtToUpdateCentralDetails.setString(4, primaryProtocol);
            
            if(NOCServerCommAPI.getInstance().getStandByNOCServerName() != null && !NOCServerCommAPI.getInstance().getStandByNOCServerName().equals("")){
                stmtToUpdateCentralDetails.setString(5, standbyServerName);
                stmtToUpdateCentralDetails.setString(6, standbyServerPort);
            }
            // Runs only after all placeholders for the chosen query shape are bound.
            stmtToUpdateCentralDetails.execute();
        } catch (Exception e) {
            // Logs without the exception object, then rethrows so the caller's catch still sees
            // the original cause.
            OpManagerLogger.DISTERR.fail("Exception occured during updating central configurations in DB", null);
            throw e;
        } finally {
            // Runs on success and on failure alike, so the cached statement is always handed back.
            NmsUtil.relapi.returnPreparedStatement(wrapper);
        }
    }

    /**
     * Sends a connection-check data object to the given server and returns that transport's
     * result; callers treat an errMsg key as failure. Only the exact value "http" selects the
     * plain transport; any other protocol string uses SPPHttpsRequest. A non-numeric port throws
     * NumberFormatException to the caller.
     */
    public Properties testConnection(String protocol, String serverName, String serverPort, String serverType) {
        SPPRegionalCommIfc connObject = null;
        if ("http".equals(protocol)) {
            connObject = new SPPHttpRequest(serverName, Integer.parseInt(serverPort));
        } else {
            connObject = new SPPHttpsRequest(serverName, Integer.parseInt(serverPort), true);
        }
        Element ale = formConnectionCheckDataObject();
        DataObject dataObj = DataObjectUtil.getDataObject(ale);
        
        // Stamps the region ID on the wrapper as well as inside the XML, so the receiver can
        // identify this probe either way.
        dataObj.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
        
        return connObject.checkWebServerConnection(dataObj, serverType);
    }

    /**
     * Builds Root(regionID, priority 0), then a child CheckConnection(regionID, notificationType
     * 357), then a child Element(notificationType 357). If building fails, the trace is printed
     * and whatever root exists so far is returned, which is null if document creation failed.
     */
    private Element formConnectionCheckDataObject() {
        Element root = null;
        try {
            Document doc = XmlParseUtil.createNewDocument();
            root = (doc.createElement("Root"));
            root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
            root.setAttribute("priority", String.valueOf(0));
            Element rootlet = doc.createElement("CheckConnection");
            rootlet.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
            // Root is attached as the document element before its children are appended; the tree
            // is still complete when this method returns.
            doc.appendChild(root);
            Element request = doc.createElement("Element");
            request.setAttribute("notificationType", String.valueOf(357));
            rootlet.setAttribute("notificationType", String.valueOf(357));
            rootlet.appendChild(request);
            root.appendChild(rootlet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }
    
    /**
     * Reads the newest InstalledPatchDetails row by descending ID and returns whether its STATUS
     * is exactly "SUCCESS", case-sensitive. It defaults to true when the table is empty or the
     * query throws. A null STATUS throws inside the try and also leaves true.
     */
    public boolean isLastUpgradeSuccess() {
        boolean status = true;
        ResultSet rs = null;
        try {
            String query = "Select STATUS from InstalledPatchDetails Order by ID desc";
            rs = ConnectionPool.getInstance().executeQueryStmt(query);
            if (rs.next()) {
                status = rs.getString("STATUS").equals("SUCCESS");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            try {
                if( rs != null)
                {
                    rs.close();
                }    
            } catch (Exception e) {
            }
        }
        
        OpManagerLogger.DISTOUT.log("Probe last Upgrade Status :: "+status,1);
        return status;
    }
    
    /**
     * Sends one communication-status mail for a probe, and sends nothing if no active mail
     * configuration exists. Recipients come from the customer's ContactEmail. On a central, for
     * any status other than RUNNING or DOWN, they are replaced by the administrator's configured
     * emailid. Subject and body are picked by statusOfProbe. Any exception is printed and the mail
     * is skipped.
     */
    public static void sendMail(String probeName,String probeDisp,long lastUpdateTime,int statusOfProbe,int cLostDays,int pendingDays) {
        OpManagerLogger.DISTOUT.log("Sending mail for "+probeName,3);
        String[] toMail = null;
        Properties customerDetails;
        String mailSubject;
        String mailMessage;
        String toEmailID;
        String contactPerson = null;
        Properties p = OpManagerUtil.getInstance().getActiveMailProps();
        // The last contact time is shown in the server's default time zone with the yyyy-MM-dd
        // pattern for the connection-lost messages. DOWN instead passes a full Date to
        // MessageFormat.
        LocalDateTime probeLastContactDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastUpdateTime), ZoneId.systemDefault());
        String formattedDate = probeLastContactDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        if (!p.isEmpty()) {
            try {
                // MSP editions look up the customer by an ID mapped from the probe name. If that
                // lookup returns null, unboxing throws and the catch below skips the mail.
                if (NmsUtil.isMSPEdition) {
                    Long customerId = OpmeeHandler.getInstance().getCustomerIDVsProbeName(probeName);
                    customerDetails = CustomerHandler.getInstance().getCustomerInfo(customerId.longValue());
                } else {
                    customerDetails = CustomerHandler.getInstance().getCustomerInfo(probeName);
                }

                // The list is split on commas without trimming, so spaces after commas stay in the
                // addresses passed on.
                toMail = ((String) customerDetails.get("ContactEmail")).split(",");
                contactPerson = ((String) customerDetails.get("ContactPerson"));
                

                // Example: a central sending CONNECTIONLOST_TROUBLE mails the administrator
                // address list, while RUNNING or DOWN still goes to the customer contact.
                if ( NmsUtil.isCentral && statusOfProbe != DOWN && statusOfProbe != RUNNING) {
                    toEmailID = p.getProperty("emailid");
                    toMail = toEmailID.split(",");
                    contactPerson = NmsUtil.GetString("webclient.usermanagement.role.administrator");
                }

                switch (statusOfProbe) {

                    case RUNNING:

                        mailSubject = MessageFormat.format(NmsUtil.GetString("webclient.enterprise.probeUp"), probeDisp);
                        mailMessage = MessageFormat.format(NmsUtil.GetString("webclient.enterprise.commupmail"), contactPerson, probeDisp);
                        break;
                    case DOWN:
                        mailSubject = MessageFormat.format(NmsUtil.GetString("webclient.enterprise.probeDown"), probeDisp);
                        mailMessage = MessageFormat.format(NmsUtil.GetString("webclient.enterprise.commlostmail"), contactPerson, probeDisp, new Date(lastUpdateTime));
                        break;
                    case CONNECTIONLOST_ATTENTION:
                        // On a probe, an upgrade blocked at precheck while the central runs a
                        // newer build is checked first. A failed last upgrade is checked next.
                        // Each has its own text and breaks out early; otherwise the generic
                        // first-day mail below is used. The blocked check may fetch the central
                        // build number, and the message fetches it again.
                        if(NmsUtil.isProbe) {
                            if(isBlockedAtPreCheckWithCentralUpgraded()){
                                OpManagerLogger.DISTOUT.log("About to send attention mail for upgrade blocked at precheck for probe "+probeName , 3);
                                mailSubject = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.subject.firstday.upgrade.blocked"), probeDisp);
                                // MessageFormat arguments in order: contact person, central build
                                // number, probe display name, last contact date, canonical logs
                                // directory, pending days.
                                mailMessage = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.message.TroubleDay.upgrade.blocked"), contactPerson,getCentralBuildNumber(), probeDisp, formattedDate,new File(FileConstants.LOGS_DIR).getCanonicalPath(),pendingDays);
                                mailMessage = mailMessage + "" +MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp);
                                break;
                            } else if( !new DistributedProbeUtil().isLastUpgradeSuccess()) {
                                OpManagerLogger.DISTOUT.log("About to send attention mail for upgrade failed for probe "+probeName , 3);
                                mailSubject = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.subject.firstday.upgrade.failed"), probeDisp);
                                mailMessage = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.message.TroubleDay.upgrade.failed"), contactPerson,getCentralBuildNumber(), probeDisp, formattedDate,new File(FileConstants.LOGS_DIR).getCanonicalPath(),pendingDays);
                                mailMessage = mailMessage + "" +MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp);
                                break;
                            }
                        }   
                        
                        mailSubject = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.subject.firstday"), probeDisp);
                        mailMessage = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.message.firstday"), contactPerson, probeDisp, formattedDate);
                        // Only the footer depends on whether this JVM is the central or a probe.
                        if(NmsUtil.isCentral) {
                            mailMessage = mailMessage + "" +MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.central"), probeDisp);
                        }
                        else {
                            mailMessage = mailMessage + "" +MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp);
                        }
                        break;
                    // Same decision order as the attention case. The generic text differs from it
                    // by passing pendingDays as a fourth argument.
                    case CONNECTIONLOST_TROUBLE:
                        if(NmsUtil.isProbe) {
                            if(isBlockedAtPreCheckWithCentralUpgraded()){
                                OpManagerLogger.DISTOUT.log("About to send trouble mail for upgrade blocked at precheck for probe "+probeName , 3);
                                mailSubject = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.subject.firstday.upgrade.blocked"), probeDisp);
                                mailMessage = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.message.TroubleDay.upgrade.blocked"), contactPerson, getCentralBuildNumber(), probeDisp,formattedDate,new File(FileConstants.LOGS_DIR).getCanonicalPath(),pendingDays);
                                mailMessage = mailMessage + "" +MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp);
                                break;
                            }
                            else if( !new DistributedProbeUtil().isLastUpgradeSuccess()) {
                                OpManagerLogger.DISTOUT.log("About to send trouble mail for upgrade failed for probe "+probeName , 3);
                                mailSubject = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.subject.firstday.upgrade.failed"), probeDisp);
                                mailMessage = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.message.TroubleDay.upgrade.failed"), contactPerson, getCentralBuildNumber(), probeDisp,formattedDate,new File(FileConstants.LOGS_DIR).getCanonicalPath(),pendingDays);
                                mailMessage = mailMessage + "" +MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp);
                                break;
                            }
                        }    
                        
                        mailSubject = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.subject.firstday"), probeDisp);
                        mailMessage = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.message.TroubleDay"), contactPerson, probeDisp, formattedDate,pendingDays);
                        if(NmsUtil.isCentral) {
                            mailMessage = mailMessage + "" +MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.central"), probeDisp);
                        }
                        else {
                            mailMessage = mailMessage + "" +MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp);
                        }
                        break;
                    // Covers CONNECTIONLOST_CRITICAL and any unrecognised code. The final-day
                    // texts take contact person, probe name, central build, date and logs path, in
                    // that order, and take no pendingDays.
                    default:
                        if(NmsUtil.isProbe) {
                            if(isBlockedAtPreCheckWithCentralUpgraded()){
                                OpManagerLogger.DISTOUT.log("About to send critical mail for upgrade blocked at precheck for probe "+probeName , 3);
                                mailSubject = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.subject.finalday.upgrade.blocked"), probeDisp);
                                mailMessage = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.message.finalday.upgrade.blocked"), contactPerson, probeDisp, getCentralBuildNumber(),formattedDate,new File(FileConstants.LOGS_DIR).getCanonicalPath());
                                mailMessage = mailMessage + "" +MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp);
                                break;
                            }
                            else if( !new DistributedProbeUtil().isLastUpgradeSuccess()) {
                                OpManagerLogger.DISTOUT.log("About to send critical mail for upgrade failed for probe "+probeName , 3);
                                mailSubject = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.subject.finalday.upgrade.failed"), probeDisp);
                                mailMessage = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.message.finalday.upgrade.failed"), contactPerson, probeDisp,  getCentralBuildNumber(),formattedDate,new File(FileConstants.LOGS_DIR).getCanonicalPath());
                                mailMessage = mailMessage + "" +MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp);
                                break;
                            }
                        }  
                        mailSubject = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.subject.finalday"), probeDisp);
                        mailMessage = MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.message.finalday"), contactPerson, probeDisp);
                        if(NmsUtil.isCentral) {
                            mailMessage = mailMessage + "" +MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.central"), probeDisp);
                        }
                        else {
                            mailMessage = mailMessage + "" +MessageFormat.format(NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp);
                        }
                        
                }
                
                // Uses the configured fromemailid as sender; only message, subject and recipients
                // are filled, and the other slots are passed as null.
                OpManagerUtil.getInstance().sendMail(mailMessage, null, null, null, mailSubject, toMail, p.getProperty("fromemailid"), null);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    
    
    /**
     * Returns the JVM's proxy host and port from system properties. The http.* pair is used only
     * when both of its values are set; otherwise both are taken from https.*, and either value may
     * then be null.
     */
    public HashMap getProxyDetails() throws Exception 
    {
        HashMap toRet = new HashMap();
        
        //for HTTP Proxy
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        
        if(host==null || port==null){
            //for HTTPS Proxy
            host = System.getProperty("https.proxyHost");
            port = System.getProperty("https.proxyPort");
        }
        
        toRet.put("host", host);
        toRet.put("port", port);

        return toRet;
    }
    
    /**
     * Checks the server the session currently points at. Unlike the three-argument form,
     * exceptions reach the caller.
     */
    public boolean checkConnection() throws Exception {
        return checkConnectionDiagnose(NOCServerCommAPI.getInstance().getNOCProtocol(), NOCServerCommAPI.getInstance().getNOCServerName(), NOCServerCommAPI.getInstance().getNOCServerPort() + "");
    }

    /**
     * Same check as checkConnectionDiagnose, but any exception is logged and reported as false.
     */
    public boolean checkConnection(String protocol, String hostName, String port) {

        boolean connStatus = false;

        try {
            connStatus = checkConnectionDiagnose(protocol, hostName, port);
        } catch (Exception ex) {
            OpManagerLogger.DISTERR.fail("Exception occured when checking connection for " + protocol + "://" + hostName + ":" + port, ex);
        }
        return connStatus;
    }

    /**
     * Requests the connection-check servlet and returns true if any line of the response body
     * contains "Successfully". Connect and read timeouts are five seconds each. Failures to
     * connect or read throw to the caller instead of returning false.
     */
    public boolean checkConnectionDiagnose(String protocol, String hostName, String port) throws Exception {

        String normalUrlStr = protocol + "://" + hostName + ":" + port + "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
        boolean toRet = false;
        HttpURLConnection conn = null;
        HttpsURLConnection httpsconn = null;
        InputStream content = null;
        if (protocol.equals("https")) {
            try{
                // This first connection, to the bare server URL, only feeds the certificate
                // manager so it can trust the server's certificate. Errors here are printed and
                // the real request below still runs.
                httpsconn = (HttpsURLConnection) new URL(protocol+"://"+hostName+":"+port).openConnection(EEProxyServerUtil.getInstance().getProxy());
                EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(httpsconn);
                OPMCertificateManager.getInstance().trustCertificateFromURLConnection(httpsconn, true);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            // The handler is passed explicitly, so the URL uses DefaultURLStreamHandlerFactory's
            // handler for the scheme rather than whatever handler the JVM would pick.
            httpsconn = (HttpsURLConnection) (new URL(null, normalUrlStr, new DefaultURLStreamHandlerFactory().createURLStreamHandler("https")).openConnection(EEProxyServerUtil.getInstance().getProxy()));
            httpsconn.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            httpsconn.setConnectTimeout(5*1000);
            httpsconn.setReadTimeout(5*1000);
            EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(httpsconn);
            content = httpsconn.getInputStream();
        } else {
            conn = (HttpURLConnection) new URL(null, normalUrlStr, new DefaultURLStreamHandlerFactory().createURLStreamHandler("http")).openConnection(EEProxyServerUtil.getInstance().getProxy());
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(conn);
            // A redirect is treated as unreachable; the ConnectException makes checkConnection
            // return false.
            if(conn.getResponseCode() == 302) {
                throw new ConnectException();
            }
            content = conn.getInputStream();
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(content));
        String line = null;
        // The whole body is read even after a match, so a success line anywhere in the response
        // counts.
        while ((line = in.readLine()) != null) {
            if (line.indexOf("Successfully") != -1) {
                toRet = true;
            }
        }
        // Cleanup failures are swallowed so they cannot change the result already computed.
        try {
            if (content!=null) 
                    content.close();
            if(in!=null)
                in.close();
            if(httpsconn!=null)
            {
                    httpsconn.disconnect();
            }
            if (conn != null) 
                conn.disconnect();
        } catch (Exception e) {
        }
        return toRet;
    }

    /**
     * Runs the data-transfer test against the session's current server, always labelled "Primary".
     */
    public Properties checkDataTransfer() {
        return testConnection(NOCServerCommAPI.getInstance().getNOCProtocol(), NOCServerCommAPI.getInstance().getNOCServerName(), NOCServerCommAPI.getInstance().getNOCServerPort() + "", "Primary");
    }
    
    /**
     * POSTs to the central's SumWrapperServlet on the session's current server and reads back one
     * serialized Properties object. It returns that object's buildNumber value, or null when the
     * key is absent. Any exception is logged and "" is returned, which
     * isBlockedAtPreCheckWithCentralUpgraded treats as build 0.
     */
    public static String getCentralBuildNumber() {
        String nocServer = NOCServerCommAPI.getInstance().getNOCServerName();
        String protocol = NOCServerCommAPI.getInstance().getNOCProtocol();
        int nocPort = NOCServerCommAPI.getInstance().getNOCServerPort();
        URL url;
        ITOMObjectInputStream ois = null;
        String centralBuildNumber = "";
        HttpURLConnection urlc = null;
        try{
            OpManagerLogger.DISTOUT.log("DistributedProbeUtil.getCentralBuildNumber() :: nocServer :: "+nocServer+" protocol :: "+protocol+" nocPort :: "+nocPort , 3);
            if (protocol.equals("http")) {
                url = new URL("http", nocServer, nocPort, "/servlets/com.me.opmanager.extranet.remote.operations.server.fe.SumWrapperServlet");
                urlc = (HttpURLConnection) url.openConnection(EEProxyServerUtil.getInstance().getProxy());
            } else {
                url = new URL("https", nocServer, nocPort,
                        "/servlets/com.me.opmanager.extranet.remote.operations.server.fe.SumWrapperServlet");
                urlc = (HttpsURLConnection) url.openConnection(EEProxyServerUtil.getInstance()
                        .getProxy());
                // HTTPS connections get their hostname verifier from EEFrameworkUtil before the
                // request is sent.
                EEFrameworkUtil.setHNV(((HttpsURLConnection) urlc),
                        true);
            }
            urlc.setRequestMethod("POST");
            EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(urlc);
            ois = new ITOMObjectInputStream(urlc.getInputStream());
            // The expected class name is set on the stream before readObject, and the result is
            // cast to Properties.
            ois.setClassName("java.util.Properties");
            Properties patchProps = (Properties) ois.readObject();
            OpManagerLogger.DISTOUT.log("DistributedProbeUtil.getCentralBuildNumber() :: patchProps :: "+patchProps , 3);
            centralBuildNumber = patchProps.getProperty("buildNumber");
              OpManagerLogger.DISTOUT.log("DistributedProbeUtil.getCentralBuildNumber() :: centralBuildNumber :: "+centralBuildNumber , 3);
        } catch (Exception ex) {
               OpManagerLogger.DISTERR.fail("DistributedProbeUtil.getCentralBuildNumber() :: Exception occured when checking central build number ", ex);
        } finally {
            try {                
                if(ois != null) {
                    ois.close();
                }
            } catch (Exception ex) {
                    OpManagerLogger.DISTERR.fail("DistributedProbeUtil.getCentralBuildNumber() :: Exception occured when closing ITOMObjectInputStream ", ex);
            }
            try {                
                if(urlc != null) {
                    urlc.disconnect();
                }
            } catch (Exception ex) {
                OpManagerLogger.DISTERR.fail("DistributedProbeUtil.getCentralBuildNumber() :: Exception occured when closing HttpURLConnection ", ex);
            }
        }
        
        return centralBuildNumber;
    }
    
    /**
     * True only when the precheck marker file exists and defines PPM_BUILD_NUMBER; any value, even
     * an empty one, counts. A missing file or a read error gives false.
     */
    public static boolean isBlockedAtPreCheck()
    {
        boolean status= false;
        // The file name is appended without a separator, so the path relies on PATCH_DIR ending
        // with one.
        File upgradePreCheckBlockedFile = new File(FileConstants.PATCH_DIR+"UpgradePreCheckBlocked.properties");
        if(upgradePreCheckBlockedFile.exists())
        {
            OpManagerLogger.DISTOUT.log("DistributedProbeUtil.isBlockedAtPreCheck() :: File "+upgradePreCheckBlockedFile.getAbsolutePath()+" exists" , 1);
            Properties upgradePreCheckBlockedProps = new Properties();
            try(FileReader fileReader = new FileReader(upgradePreCheckBlockedFile))
            {
                upgradePreCheckBlockedProps.load(fileReader);
                OpManagerLogger.DISTOUT.log("DistributedProbeUtil.isBlockedAtPreCheck() :: upgradePreCheckBlockedProps :: "+upgradePreCheckBlockedProps , 1);
                if(upgradePreCheckBlockedProps.getProperty("PPM_BUILD_NUMBER")!=null)
                {
                    status= true;
                }
            }
            catch(Exception ex)
            {
                OpManagerLogger.DISTERR.fail("DistributedProbeUtil.isBlockedAtPreCheck() :: Exception while verifying UpgradePreCheckBlocked.properties" , ex);
            }
        }
        OpManagerLogger.DISTOUT.log("DistributedProbeUtil.isBlockedAtPreCheck() :: status to be returned :: "+status , 1);
        return status;
    }
    
     /**
      * True only when an upgrade was blocked at precheck and the central's build number is now
      * greater than this probe's. In that case it also sets SPPRegionalSession.isUpgradeFailed as
      * a side effect. Example: central "6420" against probe "6410" gives true. If the central
      * cannot be reached, the build number is "" and therefore 0, so the result is false. A
      * non-numeric build number throws, is logged, and also gives false.
      */
     public static boolean isBlockedAtPreCheckWithCentralUpgraded()
    {
        boolean status= false;
        try{
        if(isBlockedAtPreCheck())
        {
            OpManagerLogger.DISTOUT.log("isBlockedAtPreCheck is set. Going to validate Build Number" , 3);
            String centralBuildNumberStr = getCentralBuildNumber();
            // 0 is the fallback when the central returns no build number, so it never compares as
            // newer than a real probe build.
            int centralBuildNumber = 0;
            if(centralBuildNumberStr!=null && !centralBuildNumberStr.isEmpty())
            {
                centralBuildNumber = Integer.parseInt(centralBuildNumberStr.trim());
            }
            int probeBuildNumber = Integer.parseInt(NmsWrapperUtil.getBuildNumber().trim());
            OpManagerLogger.DISTOUT.log("probeBuildNumber :: "+probeBuildNumber+" centralBuildNumber :: "+centralBuildNumber , 3);
            if(centralBuildNumber > probeBuildNumber)
            {
                OpManagerLogger.DISTERR.fail("Central build number is greater than Probe build number and previously an upgrade has been blocked at precheck. ", null);
                SPPRegionalSession.isUpgradeFailed = true;
                status= true;
            }
        }
        }
        catch(Exception ex)
        {
            OpManagerLogger.DISTERR.fail("Exception while trying to process upgrade blocked at precheck."+ex, null);
        }
        OpManagerLogger.DISTOUT.log("DistributedProbeUtil.isBlockedAtPreCheckWithCentralUpgraded() :: status to be returned :: "+status , 1);
        return status;
    }

}
