/*
 * Keeps the host-name verification records of the "Enterprise_Communication" module in step with
 * the HTTPS endpoints this server reaches, and tests those endpoints to flag certificate name
 * mismatches. getProbeURL (server role 1, not MSP central) and getCentralURL (server role 2) read
 * the endpoints into a nested map: a name maps to Properties keyed by target identifier, and each
 * of those holds a NATNAME and a NATPORT. addHostListTOHNV writes that map into HNVDBUtil. The
 * checkAndWhiteList methods hand it to a five-thread pool, where WhiteListTask runs testConnection
 * to set or clear each target's mismatch flag. showBannerForHNV and isCertMismatch read those
 * flags back.
 */
package com.me.opmanager.itomee.fw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.hnv.HNVDBUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

public class EEWhitelistHNVUtil {
    
    /**
     * Created lazily under the class lock in getInstance, so every caller shares one instance and
     * one thread pool.
     */
    private static EEWhitelistHNVUtil singletonInstance = null;
    private ExecutorService executor;
    
    private EEWhitelistHNVUtil(){
         // At most five whitelist tasks run at once. Further tasks wait in the pool's queue.
         executor = Executors.newFixedThreadPool(5);
    }
    
    public static synchronized EEWhitelistHNVUtil getInstance(){
        if(singletonInstance == null){
            singletonInstance = new EEWhitelistHNVUtil();
        }
        return singletonInstance;
    }
    
    /**
     * hostName is used as a region name, so only that probe's FailOverDetails rows are tested. On
     * any other role the map stays null and nothing is queued, yet the method still returns true.
     */
    public boolean checkAndWhiteListHostNameForProbe(String hostName) {
        Map<String,String> hostURL = null;
        try {
            if((NmsUtil.getServerRole() == 1) && (!NmsUtil.isMSPCentral)){
                hostURL = getProbeURL(hostName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed lookup is only printed. getProbeURL catches its own errors and returns an empty
        // map, so a task may still be queued; testConnection then returns null and the task ends
        // at once.
        return checkAndWhiteListHostName(hostURL);
    }
    
    
    public boolean checkAndWhiteListHostNameForCentral() {
        Map<String,String> hostURL = null;
        try {
            if((NmsUtil.getServerRole() == 2)){
                hostURL = getCentralURL();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return checkAndWhiteListHostName(hostURL);
    }
    /**
     * Returns true when the task was queued or the map was null, not when the test passed. The
     * test runs later on a pool thread.
     */
    public boolean checkAndWhiteListHostName(Map<String,String> hostURL) {
        try{
           if(hostURL != null){
               Runnable task = new WhiteListTask(hostURL);
               executor.execute(task);
           }
       }catch(Exception e){
           e.printStackTrace();
           return false;
       }
        return true;
    }
    
    
    /**
     * Wraps one target into the nested shape testConnection expects. For example,
     * ("central","CENTRAL_PRIMARY","h1","8061") becomes {central={CENTRAL_PRIMARY={NATNAME=h1,
     * NATPORT=8061}}}. Runs synchronously on the caller's thread.
     */
    public  Properties testConnection(String name,String targetIdentifier,String  hostName,String port){
            Map urlList = new LinkedHashMap();
            Properties props                        = new Properties();
            Properties natDetails                  = new Properties();
            natDetails.put("NATNAME",hostName);
            natDetails.put("NATPORT",port);
            props.put(targetIdentifier,natDetails);
            urlList.put(name, props);
            return testConnection(urlList);
    }
    
    /**
     * Result Properties are rebuilt for each target, so the caller sees the outcome of the last
     * target tried. That can be certError, connectException, or null when the map is null or has
     * no targets.
     */
    private Properties testConnection(Map url){
        Properties resultProps=null;
        try {
            if (url != null) {
                String targetIdentifier="";
                for(Object name1 : url.keySet()){
                    Properties hostDetails=(Properties) url.get(name1);
                    for(Object k : hostDetails.keySet()){
                        try{
                            resultProps = new Properties();
                            targetIdentifier=(String)k;
                            Properties props=(Properties)hostDetails.get(targetIdentifier);
                            URL testURl = new URL(getURL((String) props.get("NATNAME"), (String) props.get("NATPORT")));
                            HttpsURLConnection uc = (HttpsURLConnection) testURl.openConnection(EEProxyServerUtil.getInstance().getProxy()); /* No I18N*/
                            EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(uc);
                            // The certificate manager receives the first connection with the flag
                            // true. A fresh connection is opened below for the real request, so
                            // the one handed over is not reused.
                            OPMCertificateManager.getInstance().trustCertificateFromURLConnection(uc, true);
                            uc = (HttpsURLConnection) testURl.openConnection(EEProxyServerUtil.getInstance().getProxy()); /* No I18N*/
                            // With this verifier, a certificate whose names do not match the host
                            // fails the handshake instead of being accepted.
                            uc.setHostnameVerifier(new HostVerifier());
                            uc.setConnectTimeout(60000);
                            uc.setReadTimeout(60000);
                            EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(uc);
                            int responseCode = uc.getResponseCode();
                            // A 200 response clears the mismatch flag and leaves this name's
                            // target loop, so the other targets of that name are skipped. Any
                            // other code falls through to the certError=false line below and the
                            // next target is tried.
                            if (responseCode == 200) {
                                HNVDBUtil.getInstance().updateIsMismatch("Enterprise_Communication", targetIdentifier, false);/* No I18N*/
                                resultProps.setProperty("certError", "false");
                                break;
                            } 
                        }
                        catch (ConnectException ex) {
                            resultProps.setProperty("connectException","true"); /* No I18N*/
                            ex.printStackTrace();
                            continue;
                        }
                        catch(javax.net.ssl.SSLHandshakeException ex){
                            ex.printStackTrace();
                            // Only handshake failures whose message names a missing subject
                            // alternative or a non-matching name count as a mismatch. Other
                            // handshake failures just move on to the next target.
                            if(ex.getMessage().contains("No subject alternative")|| ex.getMessage().contains("No name matching")){
                                HNVDBUtil.getInstance().updateIsMismatch("Enterprise_Communication", targetIdentifier, true);/* No I18N*/
                                resultProps.setProperty("certError", "true"); /* No I18N*/
                            }
                            continue;
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            // An IOException carrying this message is also treated as a host name
                            // mismatch and flagged.
                            if(ex.getMessage().contains("HTTPS hostname wrong")){ /* No I18N*/
                                HNVDBUtil.getInstance().updateIsMismatch("Enterprise_Communication", targetIdentifier, true); /* No I18N*/
                                resultProps.setProperty("certError", "true"); /* No I18N*/
                            }
                            continue;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            break;
                        }
                        resultProps.setProperty("certError", "false");/* No I18N*/
                    }                    
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultProps;
    }
     
    /**
     * Asks the certificate manager with the flag false and returns the CertificateName entry. Any
     * failure, or a null result, yields an empty string.
     */
    public String getCertName(String serverName,String serverPort) {
        String certficateName="";
        try{
            HttpsURLConnection uc = (HttpsURLConnection) new URL(getURL(serverName, serverPort)).openConnection(EEProxyServerUtil.getInstance().getProxy()); /* No I18N*/
            EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(uc);
            Map certInfo = OPMCertificateManager.getInstance().trustCertificateFromURLConnection(uc, false);
            if (certInfo != null) {
                certficateName=(String)certInfo.get("CertificateName");
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return certficateName;
    }
    
    // Rejects any host name the default check does not accept, so mismatches surface as errors
    class HostVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return false;
        }
    }
    
    private  Map getProbeURL() {
        return getProbeURL(null);
    }
    
    /**
     * A null regionName selects every probe that has a Region managed object. A name selects only
     * the probe whose ID OpmeeHandler maps to it.
     */
    private  Map getProbeURL(String regionName) {
        Map urlList=new LinkedHashMap();
        ResultSet rs = null;
        Connection con=null;
        PreparedStatement pstmt=null;
        try {
            // ${PROBEID} is a placeholder that is replaced below with the ID filter before the
            // statement is prepared.
            String query    =   "select  * from FailOverDetails where PROTOCOL='https' ${PROBEID} order by SERVERMODE";
            con = RelationalAPI.getInstance().getConnection();
            if(regionName != null){
                long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(regionName);
                query = query.replace("${PROBEID}", "AND ID=?");
                pstmt = con.prepareStatement(query);
                pstmt.setLong(1, probeID);
            }    
            else{
                query = query.replace("${PROBEID}", "AND ID in (Select PROBEID from ManagedObject where TYPE='Region')");
                pstmt = con.prepareStatement(query);
            } 
            rs = pstmt.executeQuery();
            // Rows of the same probe are merged under one probe name. For example, probe Asia with
            // rows h1:443 PRIMARY and h2:443 BACKUP gives {Asia={Asia_PRIMARY={h1,443},
            // Asia_SECONDARY={h2,443}}}.
            while (rs.next()) {
                String probeName=OpmeeHandler.getInstance().getProbeName(String.valueOf(rs.getLong("ID")));//No I18N
                Properties serverProps = new Properties();
                if (urlList.get(probeName) != null) {
                    serverProps = (Properties)urlList.get(probeName);
                }                
                // Any mode other than exactly PRIMARY is keyed as SECONDARY. A second non-primary
                // row for a probe therefore replaces the first.
                String serverMode=rs.getString("SERVERMODE").equals("PRIMARY")?"PRIMARY":"SECONDARY";//No I18N
                Properties props = new Properties();
                props.put("NATNAME",rs.getString("HOSTNAME"));//No I18N
                props.put("NATPORT",rs.getString("PORTNUMBER"));//No I18N
                serverProps.put(probeName+"_"+serverMode,props);//No I18N
                urlList.put(probeName, serverProps);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (rs != null) 
                {
                    rs.close();
                }
                if (pstmt != null) 
                {
                pstmt.close(); }
                if (con != null) 
                {
                    con.close();
                }
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
        return urlList;
    }
    
    /**
     * Only the first CentralDetails row is read, and only when its protocol is https. Otherwise
     * the map stays empty.
     */
    private Map getCentralURL() throws Exception{
        Map urlList=new LinkedHashMap();
        ResultSet rs = null;
        Connection con=null;
        PreparedStatement pstmt=null;
        try {
            String query    =   "select  * from CentralDetails";
            con = RelationalAPI.getInstance().getConnection();
            pstmt = con.prepareStatement(query);
            rs = pstmt.executeQuery();
            if(rs.next())
            {   
                if(rs.getString("NOCSERVERPROTOCOL").equals("https")){
                    Properties props = new Properties();
                    Properties primaryProps = new Properties();
                    primaryProps.put("NATNAME",rs.getString("NOCSERVERNAME"));
                    primaryProps.put("NATPORT",rs.getString("NOCSERVERPORT"));
                    props.put("CENTRAL_PRIMARY", primaryProps);
                    // The standby is added only when its name is a non-empty string.
                    if(!(rs.getString("STANDBYNOCSERVERNAME").equals(""))){
                        Properties secondaryProps = new Properties();
                        secondaryProps.put("NATNAME",rs.getString("STANDBYNOCSERVERNAME"));
                        secondaryProps.put("NATPORT",rs.getString("STANDBYNOCSERVERPORT"));
                        props.put("CENTRAL_SECONDARY",secondaryProps);
                     }
                    urlList.put("central", props);
                }
                
            }
            else{
                // Table is empty: take the central details from memory
                if(NOCServerCommAPI.getInstance().getNOCProtocol().equals("https")){
                    Properties props = new Properties();
                    Properties primaryProps = new Properties();
                    primaryProps.put("NATNAME",NOCServerCommAPI.getInstance().getNOCServerName());
                    primaryProps.put("NATPORT",String.valueOf(NOCServerCommAPI.getInstance().getNOCServerPort()));
                    props.put("CENTRAL_PRIMARY", primaryProps);
                    if(!(NOCServerCommAPI.getInstance().getStandByNOCServerName().equals(""))){
                        Properties secondaryProps = new Properties();
                        secondaryProps.put("NATNAME",NOCServerCommAPI.getInstance().getStandByNOCServerName());
                        secondaryProps.put("NATPORT",String.valueOf(NOCServerCommAPI.getInstance().getStandByNOCServerPort()));
                        props.put("CENTRAL_SECONDARY",secondaryProps);
                     }
                    urlList.put("central", props);
                }
            }
        } catch (Exception ex) {
            
            ex.printStackTrace();
        }
        finally {
            try {
                if (rs != null) 
                {
                    rs.close();
                }
                if (pstmt != null) 
                {
                pstmt.close(); }
                if (con != null) 
                {
                    con.close();
                }
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
        return urlList;
    }
    
    private String getURL(String hostName,String port){
        return "https://"+hostName+":"+port;/* No I18N*/
    }
    
    /**
     * Holds one nested map and retries testConnection on it while the connection is refused.
     */
    class WhiteListTask implements Runnable{ 
        private Map urlList;
        private int count=0;
        private WhiteListTask(Map urlList){
            this.urlList=urlList;
        }
                
        @Override
        public void run() {
            // Runs at most five tests. Each refused attempt is followed by a 180000 ms (3 minute)
            // sleep, including the fifth, so a task can run for about 15 minutes.
            while(count<5){
                Properties certProps= testConnection(urlList);
                // A null result means there were no targets, so retrying is pointless.
                if(certProps == null){
                    break;
                }
                boolean connectTimeOut = (certProps.get("connectException") != null) && (((String) certProps.get("connectException")).equals("true"));//No I18N
                // Any result without a connect failure ends the task, whether or not a mismatch
                // was found.
                if(!connectTimeOut){
                    break;
                }
                else{
                    count++;
                    try {
                        Thread.sleep(1000*60*3);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } 
    }
    
     /**
      * Registers every known endpoint without testing it: the central endpoints for role 2, and
      * all region probes for role 1 outside MSP central.
      */
     public void addHostListTOHNV(){
        try{
            Map hDetails=null;
            if(NmsUtil.getServerRole() == 2){
                hDetails = getCentralURL();
                addHostListTOHNV(hDetails);
            }
            else if((NmsUtil.getServerRole() == 1) && (!NmsUtil.isMSPCentral)){
                hDetails = getProbeURL();
                addHostListTOHNV(hDetails);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Performs an upsert per target. An existing record gets the new host address; otherwise a
     * record is added with the last argument false. A null or empty map does nothing.
     */
    private void addHostListTOHNV(Map urlList) throws Exception{

        if(urlList!=null && urlList.size()>0){
            for(Object name : urlList.keySet()){
                Properties props= (Properties)urlList.get(name);
                for(Object key : props.keySet()){
                    String targetIdentifier=(String)key;
                    Properties natDetails=(Properties)props.get(targetIdentifier);
                    String hostName = (String)natDetails.get("NATNAME");
                    if(HNVDBUtil.getInstance().getHNVDetails("Enterprise_Communication", targetIdentifier) != null){
                        HNVDBUtil.getInstance().updateHostAddress("Enterprise_Communication", targetIdentifier,hostName);
                    }     
                    else{
                        HNVDBUtil.getInstance().add("Enterprise_Communication",targetIdentifier,hostName,false);
                    }        
                }     
            }
        }
     }

    
    /**
     * For https, an existing record gets the new host, is set unapproved with an empty value, and
     * has its mismatch flag cleared. The synchronous test that follows then sets the mismatch flag
     * afresh for this one target.
     */
    public void updateHVNForWhitelisting(String centralOrRegionName,String targetIdentifier,String protocol,String hostName,String port){
        try {
            if(protocol.equals("https")){
                if(HNVDBUtil.getInstance().getHNVDetails("Enterprise_Communication", targetIdentifier) != null){
                    HNVDBUtil.getInstance().updateHostAddressAndApproved("Enterprise_Communication", targetIdentifier,hostName,false,"");
                    HNVDBUtil.getInstance().updateIsMismatch("Enterprise_Communication", targetIdentifier, false);
                }
                else{
                    HNVDBUtil.getInstance().add("Enterprise_Communication",targetIdentifier,hostName,false);
                }     
                testConnection(centralOrRegionName,targetIdentifier,hostName,port);
            }
            else{
                if(HNVDBUtil.getInstance().getHNVDetails("Enterprise_Communication", targetIdentifier) != null){
                    HNVDBUtil.getInstance().delete("Enterprise_Communication",targetIdentifier);
                }
            }
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Adds the standby as an unapproved record without testing its certificate.
     */
    public void addStanbyHostForWhitelisting(String targetIdentifier,String hostName){
        HNVDBUtil.getInstance().add("Enterprise_Communication",targetIdentifier,hostName,false);
    }
    
    public void removeStandyHostFromWhitelisting(String targetIdentifier){
        if(HNVDBUtil.getInstance().getHNVDetails("Enterprise_Communication", targetIdentifier) != null){
            HNVDBUtil.getInstance().delete("Enterprise_Communication",targetIdentifier);
        }
    }
  
    /**
     * Returns true when at least one Enterprise_Communication record is flagged as a mismatch and
     * not approved. Evaluation users and MSP central never get a banner, and any error returns
     * false.
     */
    public boolean showBannerForHNV(){
        try{
            if(LicenseUtil.isEvaluationUserNew() || NmsUtil.isMSPCentral){
                return false;
            }
            if(NmsUtil.getServerRole() == 1){
                ResultSet rs = null;
                // Limits role 1 to records whose host appears in an ACTIVE FailOverDetails row
                // belonging to a Region managed object with STATUS 5.
                String query ="select * from HNVWLModules HNVM inner join HNVWLDetails HNVD  on  HNVM.MODULE_ID = HNVD.MODULE_ID inner join FailOverDetails FO on FO.HOSTNAME = HNVD.HOST_ADDRESS inner join ManagedObject MO on MO.PROBEID = FO.ID "
                        + "where MO.type = 'Region' and  MO.STATUS = 5 and FO.STATUS= 'ACTIVE' and HNVM.MODULE_NAME = 'Enterprise_Communication' and HNVD.is_mismatch='true' and HNVD.approved='false'";
                try {
                    rs = NmsUtil.relapi.query(query);
                    if (rs.next()) {
                        return true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }finally{
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            else if(NmsUtil.getServerRole() == 2 && SPPRegionalSession.centralStatus){ 
                SelectQuery sql = new SelectQueryImpl(new Table("HNVWLModules"));
                sql.addSelectColumn(new Column("HNVWLModules","*"));
                sql.addSelectColumn(new Column("HNVWLDetails","*"));
                sql.addJoin(new Join("HNVWLModules", "HNVWLDetails", new String[]{"MODULE_ID"},new String[]{"MODULE_ID"},2));
                Criteria crit= new Criteria(new Column("HNVWLModules", "MODULE_NAME"), "Enterprise_Communication", 0);
                crit=crit.and(new Criteria(new Column("HNVWLDetails", "IS_MISMATCH"), true, 0));
                crit=crit.and(new Criteria(new Column("HNVWLDetails", "APPROVED"), false, 0));
                sql.setCriteria(crit);
                DataObject dObj = DataAccess.get(sql);
                if(dObj!=null && !dObj.isEmpty()){
                    return true;
                }
            }
            return false;
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * True only when the record exists, is flagged as a mismatch, and is not approved. A missing
     * record, or missing flags that make the unboxing fail, both return false.
     */
    public boolean isCertMismatch(String targetIdentifier){
        try{
            Properties prop=HNVDBUtil.getInstance().getHNVDetails("Enterprise_Communication", targetIdentifier);
            if(prop == null){
                return false;
            }
            boolean ismismatch=(boolean)prop.get("isMismatch");
            boolean isApproved=(boolean)prop.get("approved");
            if(ismismatch && !isApproved){
                return true;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            
        }
        return false;
    }
    
    
}
