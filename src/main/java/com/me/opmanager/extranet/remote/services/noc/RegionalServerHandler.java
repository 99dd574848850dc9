/*
 * Keeps the central server's registry of remote probes, which the code calls regional servers or
 * DMS. It registers and re-registers them, updates their NAT and failover addresses, answers
 * lookups and removes them fully. One lazily created instance registers the FailOverDetails and
 * CustomerInfo statements when it is built, and on a server with role 1 it starts a background
 * HTTPS certificate download for every registered probe address. A new registration gets a fresh
 * ID block and a Region managed object, and is linked to a customer. A background thread then adds
 * its FailOverDetails row, poller and HNV entry. Removal runs through deleteRegionalServer, which
 * clears customer rows, pollers, maps, configuration folders, topology objects and caches.
 */
package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.itom.framework.hnv.HNVDBUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.store.UserStorageAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.opmeenfa.service.CentralProbeDetailsHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.security.authorization.Coding;
import com.manageengine.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.EESelfMonitoringUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeCacheHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEWhitelistHNVUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class RegionalServerHandler
{
    String ownerName="NULL";
    /**
     * IDs of statements registered once with NmsUtil.relapi by the constructor; they are static
     * but only valid after getInstance has run, and every fetchPreparedStatement on them must be
     * matched by returnPreparedStatement in a finally block.
     */
    private static int  prepareStmtForGetProbeURLByCustomer;
    private static int  prepareStmtForGetProbeURL;
    private static int  prepareStmtToGetCountOfProbe;
    private static int  prepareStmtToDeleteProbeByServerMode;
    private static int  prepareStmtToUpdateFailoverTable;
    private static int  prepareStmtToUpdateCustomerInfo;
    /**
     * TopoAPI resolved lazily and shared by updateRegionalServer, doAndNotifyMOChange and
     * getRegionalServerInfo; addRegionalServer looks up its own local copy instead.
     */
    TopoAPI tapi = null;
    /**
     * Created once by getInstance, which holds the class lock while it checks and assigns this
     * field.
     */
    static RegionalServerHandler singletonInstance = null;

    private RegionalServerHandler()
    {
        // Selects every FailOverDetails row (one per server mode) whose ID is the probe ID of the
        // Region managed object belonging to a given site (customer).
        String getProbeURLByCustomer = "select  * from FailOverDetails  where id=(select probeid from managedobject where type='Region' and siteid=?)";
        prepareStmtForGetProbeURLByCustomer = NmsUtil.relapi.getPreparedStatementID(getProbeURLByCustomer);
        String sqlStringForGetProbeURL = "select  * from FailOverDetails where ID=? order by SERVERMODE";
        prepareStmtForGetProbeURL = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetProbeURL);
        String query = "select count(*) from FailOverDetails where ID=(select MOID from ManagedObject where NAME=?)";
        prepareStmtToGetCountOfProbe = NmsUtil.relapi.getPreparedStatementID(query);
        query = "delete from FailOverDetails where ID=(select MOID from ManagedObject where NAME=?) AND SERVERMODE=?";
        prepareStmtToDeleteProbeByServerMode = NmsUtil.relapi.getPreparedStatementID(query);
        query = "Update FailOverDetails set HOSTNAME=?,PROTOCOL =?,PORTNUMBER = ? where SERVERMODE = ? and ID=(SELECT MOID FROM ManagedObject WHERE NAME=?)";
        prepareStmtToUpdateFailoverTable = NmsUtil.relapi.getPreparedStatementID(query);
        query = "Update CustomerInfo set CONTACTPERSON=?,CONTACTEMAIL=? where CUSTOMERID =(SELECT SITEID FROM ManagedObject WHERE NAME=?)";
        prepareStmtToUpdateCustomerInfo = NmsUtil.relapi.getPreparedStatementID(query);
        // Only role 1 pre-fetches certificates; the work is submitted to a separate executor, so
        // building the instance does not wait on network connections to probes.
        if(NmsUtil.getServerRole() == 1){
        	downloadSSLCertificate();
        }
    }

    /**
     * Synchronized so concurrent first callers share a single instance and the prepared statements
     * are registered only once.
     */
    public static synchronized RegionalServerHandler getInstance()
    {
        if(singletonInstance == null)
        {
            singletonInstance = new RegionalServerHandler();
        }
        return singletonInstance;
    }

    /**
     * Registers a probe from the properties it sends. Keys warmStart, regionID and regionTime must
     * be present (a missing one throws on toString) and are consumed. A warm start of a known
     * probe, or any request flagged RegisteredInCentralNotInProbe=true, refreshes the probe and
     * returns customer, probe and failover properties. A cold start of a known probe returns null,
     * and a warm start of an unknown probe throws. Any other case creates a new probe and returns
     * its properties with isFreshInstallation=true. Synchronized so two registrations cannot read
     * the same maximum start ID.
     */
    public synchronized Properties addRegionalServer(Properties rsProp) throws Exception
    {
    	boolean isMSPEdition = NmsUtil.isMSPCentral;
        String warmStart = (rsProp.remove("warmStart")).toString();
        String name = (rsProp.remove("regionID")).toString();
        String rsTime = (rsProp.remove("regionTime")).toString();
        // Defaults to PRIMARY; an explicit serverMode key is consumed so it does not end up in the
        // stored probe properties.
        String serverMode="PRIMARY";
        if(rsProp.get("serverMode")!=null)
        	serverMode = (rsProp.remove("serverMode")).toString();
		// Blocks until the topology API is available (see getAPI).
		TopoAPI api = (TopoAPI)getAPI("TopoAPI");
        ManagedObject regionMO = api.getByName(name);
        String RegisteredInCentralNotInProbe  = rsProp.getProperty("RegisteredInCentralNotInProbe");
        // The && binds tighter than ||, so this branch runs for a warm start of an existing probe,
        // or for the RegisteredInCentralNotInProbe flag whatever warmStart is; with the flag set,
        // the cast below needs regionMO to exist.
        if(warmStart.equals("true") && regionMO != null ||  RegisteredInCentralNotInProbe != null && RegisteredInCentralNotInProbe.equals("true"))
        {
            RegionalServerInfo regionalObj = (RegionalServerInfo)regionMO;
            String isInstall = RegisteredInCentralNotInProbe != null && RegisteredInCentralNotInProbe.equals("true") ? "true":"false";
            // NAT keys survive only when the flag is set and warmStart is true; otherwise they are
            // dropped, so propComparisonForUpdate sees no new NAT value and the stored NAT
            // settings stay as they are.
            if(!isInstall.equals("true") || warmStart.equals("false")){
            	rsProp.remove("natName");
            	rsProp.remove("natPort");
            	rsProp.remove("natProtocol");
              }
            // In the MSP central edition a probe that registers again becomes managed again; this
            // change is made in memory on the same object that may be saved just below.
            if(isMSPEdition && !regionMO.getManaged())
            	regionalObj.setManaged(true);
            // Works on a clone so removeUnwantedData strips customer and install keys only from
            // what is stored on the managed object, while rsProp still carries CustomerID or
            // CustomerName for the customer lookup below.
            Properties rsProptoBeUpdated = (Properties)rsProp.clone();
            removeUnwantedData(rsProptoBeUpdated);
            // The object is written back only when one of the watched keys changed, which avoids a
            // topology update on every warm start.
            if(propComparisonForUpdate(rsProptoBeUpdated, regionMO.getProperties()))
            {
                regionalObj.setProperties(rsProptoBeUpdated);
                api.updateObject(regionalObj,true,false);
            }
            Properties returnProps = null;
            // The customer is looked up by CustomerID when one is sent, otherwise by CustomerName.
            if(rsProp.getProperty("CustomerID")!=null){
            	long customerID = Long.parseLong(rsProp.getProperty("CustomerID"));
            	returnProps = CustomerHandler.getInstance().getCustomerInfo(customerID);
            }
            else
            	returnProps = CustomerHandler.getInstance().getCustomerInfo(rsProp.getProperty("CustomerName"));
            // A missing customer is logged, and the reply still carries the probe and failover
            // properties.
            if(returnProps == null)
            {
                returnProps = new Properties();
                OpManagerLogger.DISTERR.log("Error : unable to get customer details of probe : "+ name,3);
            }
            // Probe properties are merged after customer properties, so on a shared key the
            // probe's value wins; failover details are merged last and win over both.
            returnProps.putAll(regionalObj.getProperties());
                addFailoverDetails(returnProps);
	           OpmeeHandler.getInstance().reInitializeCache();
            return returnProps;
        }
        else if(warmStart.equals("false") && regionMO != null)
        {
            return null;
        }
        else if(warmStart.equals("true") && regionMO == null)
        {
            throw new Exception(NmsUtil.GetString("This DMS may not be a registered one with the Central Server or would have been deleted from the Central Server.\nPlease reinitialize and start the DMS."));
        }
        // Fresh registration starts here; the name becomes a stored property.
        rsProp.setProperty("name",name);
        // regionTime was taken out of rsProp earlier and is put back only because getTimeDiff
        // reads and removes it; the stored properties end up holding timeDiff instead of
        // regionTime.
        rsProp.setProperty("regionTime", rsTime);
        String timeDiff = getTimeDiff(rsProp);
        rsProp.setProperty("timeDiff",timeDiff);
        // Both checks run before anything is written, so a rejected registration leaves no
        // customer row or managed object behind.
        if(!CustomerHandler.getInstance().isValidCustomer(rsProp.getProperty("CustomerName")))
        {
             throw new Exception(NmsUtil.GetString("Unable to register with Central Server. Registered DMS ID is found in the Central Server with the given CustomerName. Please change the CustomerName in NOCServerDetails.xml"));
        }
        if(!CustomerHandler.getInstance().isValidRegion(name))
        {
             throw new Exception(NmsUtil.GetString("Unable to register with Central Server. Registered DMS ID/CustomerName is found in the Central Server with the given DMS ID. Please change the DMS ID in NOCServerDetails.xml"));
        }

        Properties customerInfo = null;
        long customerID = -1;
        // MSP central needs CustomerID from the caller and an existing customer; other editions
        // create or reuse the customer by name through addCustomerInfo, which consumes the four
        // customer keys and needs a non-empty CustomerName here, because its CustomerID is read
        // straight away.
        if(isMSPEdition){
        	customerID = Long.parseLong(rsProp.getProperty("CustomerID"));
        	customerInfo = CustomerHandler.getInstance().getCustomerInfo(customerID);
        }
        else{
	        customerInfo = addCustomerInfo((String)rsProp.remove("CustomerName"),(String)rsProp.remove("Organisation"), (String)rsProp.remove("ContactPerson"),(String)rsProp.remove("ContactEmail"), name);
	        customerID = Long.parseLong((String)customerInfo.get("CustomerID"));
        }
        // Any startID the probe sent is discarded; the new ID from getStartID serves as MO ID,
        // probe ID and start ID alike.
        rsProp.remove("startID");
        long startID = getStartID();
        RegionalServerInfo regionalInfoObj = new RegionalServerInfo();
        regionalInfoObj.setMoID(startID);
		regionalInfoObj.setProbeID(startID);
        regionalInfoObj.setStartID(startID);
        regionalInfoObj.setSiteID(customerID);
        regionalInfoObj.setName(name);
        regionalInfoObj.setType("Region");
        Properties rsProptoBeUpdated = (Properties)rsProp.clone();
        removeUnwantedData(rsProptoBeUpdated);
        regionalInfoObj.setProperties(rsProptoBeUpdated);
        regionalInfoObj.setWebNMS(name);
        regionalInfoObj.setPollInterval(NmsWrapperUtil.getProbeStatusUpdateInterval());
        regionalInfoObj.setTester("usertest");
        regionalInfoObj.setUClass("com.me.opmanager.extranet.remote.topo.server.noc.RegionalServerTester");
        // Backdates the last update by two status intervals: with a 60-second interval the time is
        // set 120000 ms before now.
        regionalInfoObj.setLastUpdateTime(System.currentTimeMillis() - (2*NmsWrapperUtil.getProbeStatusUpdateInterval()*1000));
        regionalInfoObj.setStatusPollEnabled(false);
        // In MSP central a new probe starts unmanaged and marked as awaiting a response, and every
        // connected session is told its state is notInstalled.
        if(NmsUtil.isMSPCentral){
        	regionalInfoObj.setManaged(false);
        	NmsUtil.setProbeWaitingResponse(name, true);
        	String msg = "notInstalled";
        	updateProbeState(customerID, name, msg);
        }
        regionalInfoObj.setStatus(4);
        // The managed object is added before the customer mapping and before addProbeDetails,
        // whose background thread reads the object's probe ID and NAT fields.
        api.addObject(regionalInfoObj);
        addCustomerToRegionalServerMap(startID,customerID);
        OpManagerLogger.DISTOUT.log("Added a new DMS with name : "+ name,1);
        // Asynchronous: this method returns before the FailOverDetails row, the poller and the HNV
        // entry exist.
        addProbeDetails(regionalInfoObj,serverMode);
        Properties info = regionalInfoObj.getProperties();
        info.putAll(customerInfo);
        addFailoverDetails(info);
        Map operationsMap = OpManagerServerUtil.auditOperations;
        if(isMSPEdition){
        	// MSP only: caches the ID-to-name pair, stores any proxy settings sent with the
        	// registration and generates the probe's authentication key.
        	OpmeeCacheHandler nameToIdMap = new OpmeeCacheHandler();
        	nameToIdMap.put(startID, name);
        	updateProxyDetailsInDB(name, rsProp);
        	ProbeAuthenticationHandler.getInstance().generateProbeAuthKey(name, false);
        }
        // A failure to hide the install message or to write the audit entry is only printed, so it
        // cannot undo a registration that is already saved.
        try {
        	MessageProvider msgProvider = MessageProvider.getInstance();
   		 	msgProvider.hideMessageForAction("CENTRAL_PROBEINSTALL");
   		 	AuditUtil.getInstance().doAudit("opm.audit.probe.add", MessageFormat.format(NmsUtil.GetString("opm.audit.probe.primary.add"), name), 3, "-1");
        }catch(Exception e) {
        	e.printStackTrace();
        }
        
        info.setProperty("isFreshInstallation","true");
     	// Caches are rebuilt after the new probe is saved so that the next lookups include it.
     	OpmeeHandler.getInstance().reInitializeCache();
        CentralProbeDetailsHandler.getInstance().initProbeDetailsList();
     	return info;
    }
    
    /**
     * Pushes a JSON notice of the form {"updateProbeStateInstantlyJS": {CustomerID, ProbeName,
     * probeStatus}} to every connected push session; the customer ID is sent as a string, and any
     * failure is printed and not rethrown.
     */
    public void updateProbeState(long customerID, String probeName, String message) {
    	try {
    		 Properties prop = new Properties();
        	 prop.put("CustomerID", ""+customerID);
        	 prop.put("ProbeName", probeName);
        	 prop.put("probeStatus", message);
        	 JSONObject dataObj = APIUtil.getInstance().propertiesToJSONObject(prop);
        	 JSONObject notifObj = new JSONObject();
             notifObj.put("updateProbeStateInstantlyJS", dataObj);
             PNSProvider.sendToAllConnectedSessions(notifObj.toString());
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Adds the central server's own failover addresses to info. With FOS enabled these are
     * "Primary Server" and "Secondary Server", each a nested Properties with Host and the shared
     * http.poll.connectorport value; otherwise whatever FailOverUtil.getFailoverDetails returns is
     * used. Keys already in info are overwritten.
     */
    private void addFailoverDetails(Properties info){
        Properties p = new Properties();
        ITOMFosUtil itomFosUtil=ITOMFosUtil.getInstance();
        if(itomFosUtil.isMickeyFosEnabled())
        {
        	String PortNumber=itomFosUtil.getFosConfProps().getProperty("http.poll.connectorport");
        	Properties primaryServer= new Properties();
        	Properties secondaryServer= new Properties();
        	primaryServer.setProperty("Host",itomFosUtil.getPrimaryHostName());
        	primaryServer.setProperty("Port",PortNumber);
        	secondaryServer.setProperty("Host",itomFosUtil.getSecondaryHostName());
        	secondaryServer.setProperty("Port",PortNumber);
        	p.put("Primary Server",primaryServer);
        	p.put("Secondary Server",secondaryServer);
        }
        else {
        	p = FailOverUtil.getFailoverDetails();
        }
        info.putAll(p);
    }

    /**
     * Sets up a new probe on a separate thread. In order, it inserts the FailOverDetails row, adds
     * a MANAGEDOBJECTID row, registers the Probe Tester poll and, for https outside MSP central,
     * the HNV entry. If the insert fails it is logged and the later steps still run. A
     * DataAccessException on the MANAGEDOBJECTID row ends the thread before the poll is added.
     */
    private void addProbeDetails(final RegionalServerInfo region,String serverMode)
    {
        Thread addThread = new Thread(){
            public void run()
            {
                Long moID = new Long(region.getMoID());
                DataObject availDO = new WritableDataObject();
                Connection con = null;
                PreparedStatement stmt = null;
                try{
                  RelationalAPI relAPI = RelationalAPI.getInstance();
                  con = relAPI.getConnection();
                  // Positional insert, so the value order must follow the table's column order:
                  // host, protocol, port, status ACTIVE, server mode, probe ID and 0. A missing
                  // NAT host or protocol is stored as the text "NULL".
                  stmt = con.prepareStatement("Insert into FailOverDetails values (?,?,?,'ACTIVE',?,?,?)");
                  stmt.setString(1,region.getNatName()==null?"NULL":region.getNatName());
                  stmt.setString(2,region.getNatProtocol()==null?"NULL":region.getNatProtocol());
                  stmt.setInt(3,(int)region.getNatPort());
                  stmt.setString(4,serverMode);
                  stmt.setLong(5,region.getProbeID());
                  stmt.setInt(6, 0);
                  stmt.executeUpdate();
                }
                catch(Exception e)
                {
                  OpManagerLogger.DISTERR.fail("Error while adding probe details in Failover Details : "+region.getName(), e);
                }
                finally
                {
                	// The statement and connection are closed here, before the later steps, so the
                	// database connection is not held while polling and HNV work run.
                	try{
           	         if(stmt!=null){
           		      stmt.close();
           		      stmt=null;
           	         }
           	         if(con != null){
           		      con.close();
           		      con=null;
           	         }
                    } catch (Exception e) {
       	                e.printStackTrace();
                      }
                }
              try{
                // Records the probe's MOID in MANAGEDOBJECTID through the persistence layer, apart
                // from the JDBC insert above.
                Row row = new Row("MANAGEDOBJECTID");
                row.set("MOID",moID);
                availDO.addRow(row);
                DataAccess.add(availDO);
               }
               catch (DataAccessException dae)
               {
                  OpManagerLogger.DISTERR.fail("Unable to persist probe details for : "+region.getName(),dae);
                  return;
               }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                PollAPI pollAPI = (PollAPI)getAPI("PollAPI");
                PolledData pd = new PolledData();
                pd.setAgent(region.getName());
                pd.setName("Probe Tester");
                pd.setOid("2.2.1.16");
                pd.setParentObj(region.getName());
                PollMgr pollmgr = Collector.pollmgr;
                // Each poll needs a unique ID from PollMgr; the timestamp marks when the poll was
                // created.
                pd.setId(PollMgr.getNextPollId());
                pd.setTimeVal(System.currentTimeMillis());
                pd.setActive(true);
                pd.setProtocol("PROBE_SPOLL");
                try
                {
                    pollAPI.addPoll(pd);
                }
                catch(Exception e)
                {
                    OpManagerLogger.DISTERR.fail("Unable to add PD for probe : "+region.getName(),e);
                    e.printStackTrace();
                }

                try{
                	// The HNV key is "<probe name>_<server mode>", the same form deleteHNVDetails
                	// is given on removal; any exception here, including one from a missing
                	// protocol, is only logged.
                	if(region.getNatProtocol().equals("https") && !NmsUtil.isMSPCentral)
                    	HNVDBUtil.getInstance().add("Enterprise_Communication", region.getName() + "_" + serverMode, region.getNatName(), false);
                }
                catch(Exception e){
                    OpManagerLogger.DISTERR.fail("Exception while adding HNV in DB " + region.getName(), e);
                }
            }
        };
        addThread.start();
	}


	private void addCustomerToRegionalServerMap(long moID, long customerID){
		CustomerHandler.getInstance().addCustomerToRegionalServerMap(moID,customerID);
	}

	/**
	 * Returns true when a watched key in the new properties p1 differs from the stored p2, and
	 * ignores all other keys. For writeInterval, dnsName, readInterval, osName, ipAddress and
	 * timeZone both values must be present and different. NAT, latitude, longitude and location
	 * also count when only the new value is present. For example, natName "a" against none gives
	 * true, while no dnsName against a stored one gives false.
	 */
	private boolean propComparisonForUpdate(Properties p1, Properties p2)
	{
		String value1 = null;
		String value2 = null;
        value1 = p1.getProperty("writeInterval");
        value2 =  p2.getProperty("writeInterval");
        if(value1 != null && value2 != null && !value1.equals(value2))
        {
            return true;
        }
		value1 = p1.getProperty("dnsName");
		value2 =  p2.getProperty("dnsName");
        if(value1 != null && value2 != null && !value1.equals(value2))
		{
			return true;
		}
		value1 = p1.getProperty("readInterval");
		value2 =  p2.getProperty("readInterval");
        if(value1 != null && value2 != null && !value1.equals(value2))
		{
			return true;
		}
		value1 = p1.getProperty("osName");
		value2 =  p2.getProperty("osName");
        if(value1 != null && value2 != null && !value1.equals(value2))
		{
			return true;
		}
		value1 = p1.getProperty("ipAddress");
		value2 =  p2.getProperty("ipAddress");
        if(value1 != null && value2 != null && !value1.equals(value2))
		{
			return true;
		}
		value1 = p1.getProperty("timeZone");
		value2 =  p2.getProperty("timeZone");
        if(value1 != null && value2 != null && !value1.equals(value2))
		{
			return true;
		}
		value1 = p1.getProperty("natName");
		value2 =  p2.getProperty("natName");
        if((value1 != null && value2 == null) || (value1 != null && value2 != null && !value1.equals(value2)))
		{
			return true;
		}
		value1 = p1.getProperty("natPort");
		value2 =  p2.getProperty("natPort");
        if((value1 != null && value2 == null) || (value1 !=null && value2 != null && !value1.equals(value2)))
        {
			return true;
		}
		value1 = p1.getProperty("natProtocol");
		value2 =  p2.getProperty("natProtocol");
        if((value1 != null && value2 == null) || (value1 != null && value2 != null && !value1.equals(value2))){
			return true;
		}
		value1 = p1.getProperty("latitude");
		value2 =  p2.getProperty("latitude");
        if((value1 != null && value2 == null) || (value1 != null && value2 != null && !value1.equals(value2))){
			return true;
		}
		value1 = p1.getProperty("longitude");
		value2 =  p2.getProperty("longitude");
        if((value1 != null && value2 == null) || (value1 != null && value2 != null && !value1.equals(value2))){
			return true;
		}
		value1 = p1.getProperty("location");
		value2 =  p2.getProperty("location");
        if((value1 != null && value2 == null) || (value1 != null && value2 != null && !value1.equals(value2))){
			return true;
		}
		// Unlike the keys above, managed counts as a change when the new value is missing but a
		// stored one exists, and not when only the new value is present.
		value1 = p1.getProperty("managed");
		value2 =  p2.getProperty("managed");
        if((value1 == null && value2 != null) || (value1 != null && value2 != null && !value1.equals(value2))){
			return true;
		}
		return false;
	}
	/**
	 * Returns null for a null or empty customer name. A new customer is created with the optional
	 * fields that are not null, and its generated ID is added as a string CustomerID. An existing
	 * customer's stored info is returned, and the contact details passed in are not applied.
	 */
	private Properties addCustomerInfo(String customer, String organ, String contact, String email, String region){
         if( (customer == null ) || ( customer.equals("") ))
		 {
			  return null;
		 }
         Properties infoForAdd = null;
		 if(!CustomerHandler.getInstance().doesCustomerExist(customer))
		 {
			 infoForAdd = new Properties();
			 infoForAdd.put("CustomerName", customer);
			 if(organ != null)
			 {
				 infoForAdd.put("Organisation",organ);
			 }
			 if(contact != null)
			 {
				 infoForAdd.put("ContactPerson",contact);
			 }
			 if(email != null)
			 {
				 infoForAdd.put("ContactEmail",email);
			 }
			long customerID =  CustomerHandler.getInstance().addCustomer(customer,infoForAdd);
            infoForAdd.put("CustomerID", customerID+"");
		 }
        else
            infoForAdd = CustomerHandler.getInstance().getCustomerInfo(customer);
		return infoForAdd;
	}

    /**
     * Polls NmsUtil every 200 ms until the API is registered, with no time limit, so callers block
     * for as long as it stays missing; an interrupt is ignored and polling goes on.
     */
    private static Object getAPI(String clsName) {
		 Object api = null;
		 while( ( api = NmsUtil.getAPI(clsName) ) == null ) {
			 try { Thread.sleep(200); } catch ( InterruptedException ie ) {}
		 }
		 return api;
	}

	 /**
	  * Consumes regionTime, and a missing value counts as no difference. Integer division cuts the
	  * gap to whole minutes toward zero: central time 1,000,150,000 against probe time
	  * 1,000,000,000 gives 150000/60000 = 2 and returns "120000"; a probe ahead by the same amount
	  * gives "-120000".
	  */
	 private String getTimeDiff(Properties prop)
	 {
		 long nocTime = System.currentTimeMillis();
		 String rsTime = (String)prop.remove("regionTime");
		 if(rsTime == null)
		 {
			 rsTime = String.valueOf(nocTime);
		 }
		 long rsTimeLg = Long.parseLong(rsTime);
		 long diff = (nocTime - rsTimeLg)/60000;
		 return String.valueOf(diff*60000);
	 }

    /**
     * Counts rows in RegionalServerInfo; the result is 0 when the table is empty or the query
     * fails.
     */
    public int getRegionalServerCount()
    {
		ResultSet rs = null;
        Statement stmt = null;
		int count = 0;

		try
        {
			String query = "select count(*) from RegionalServerInfo";
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            if(rs.next())
            {
				count = rs.getInt(1);
			}
		}
		catch(Exception e)
        {
			e.printStackTrace();
		}
		finally
        {
			try
            {
				if(rs != null)
                {
					rs.close();
				}
			}
			catch(Exception e)
            {
				e.printStackTrace();
			}
            try
            {
                if(stmt != null)
                {
                    stmt.close();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

		}
		return count;
    }

    /**
     * Removes one server mode of a probe. The FailOverDetails row count is read before the delete,
     * so a count of 1 means this mode was the probe's only entry, and the probe is then removed
     * completely. Caches are cleared in either case. The method returns false only when an
     * exception is thrown.
     */
    public boolean deleteRegionalServer(String regionID,String serverMode){

    	PreparedStatementWrapper selectWrapper=null,deleteWrapper=null;
    	ResultSet rs=null;
    	try{
    		PreparedStatement stmtToGetRegionCount;
    		PreparedStatement stmtToDeleteProbeByServerMode;
    		selectWrapper=NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetCountOfProbe);
    		stmtToGetRegionCount=selectWrapper.getPreparedStatement();
    		stmtToGetRegionCount.setString(1, regionID);
    		rs=stmtToGetRegionCount.executeQuery();
    		if(rs.next()){
    			int count=rs.getInt(1);
    			deleteWrapper=NmsUtil.relapi.fetchPreparedStatement(prepareStmtToDeleteProbeByServerMode);
    			stmtToDeleteProbeByServerMode=deleteWrapper.getPreparedStatement();
    			stmtToDeleteProbeByServerMode.setString(1,regionID);
    			stmtToDeleteProbeByServerMode.setString(2,serverMode);
    			stmtToDeleteProbeByServerMode.execute();
    			// Outside MSP central the HNV entry "<regionID>_<serverMode>" created by
    			// addProbeDetails is removed as well.
    			if(!NmsUtil.isMSPCentral)
    				deleteHNVDetails(regionID+"_"+serverMode);
    			if(count==1){
    				deleteRegionalServer(regionID);
    			}
    		}
                // The name cache entry is cleared and cached data rebuilt even when the probe
                // keeps another server mode.
                OpmeeCacheHandler nameToIdMap = new OpmeeCacheHandler();
                nameToIdMap.clear(regionID);
                //clear cached data
                OpmeeHandler.getInstance().reInitializeCache();
    	} catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    	finally{
    		try{
    			if(rs!=null)
    				rs.close();
                NmsUtil.relapi.returnPreparedStatement(selectWrapper);
                NmsUtil.relapi.returnPreparedStatement(deleteWrapper);
	    	}
	        catch(Exception e){
	        }
	        
    	}
    	return true;
    }



    /**
     * Removes a probe and all its data. deleteCustomerInfo runs first because it reads the probe
     * and site IDs from the still-existing managed object's properties. The object itself is
     * looked up before the topology deletes. Any exception stops the remaining steps and is
     * printed, and the completion message is logged even then.
     */
    public void deleteRegionalServer(String regionID)
    {
    	try{
            long probeId = -1;
    		probeId = deleteCustomerInfo(regionID);
            ManagedObject regionMO = NmsWrapperUtil.getTopoAPI().getByName(regionID);
            OpManagerLogger.DISTOUT.log("The MOs of "+regionID+" has been deleted",3);
            deleteCustomerMapping(regionID);
            ProbeAuthenticationHandler.getInstance().deleteRegion(regionID);
            deleteRegionalSymbol(regionID);
            deleteConfFiles(regionID);
            // Network names are collected for this probe ID before the objects are deleted, so
            // that their maps can be removed afterwards.
            Properties criteria = new Properties();
            criteria.put("probeID", String.valueOf(probeId));
            criteria.put("classname", "Network");
            Vector networkNames = NmsWrapperUtil.getTopoAPI().getObjectNamesWithProps(criteria, false);
            // Without the class filter the same criteria delete every topology object carrying
            // this probe ID.
            criteria.remove("classname");
            NmsWrapperUtil.getTopoAPI().deleteObjects(null, criteria);
            NmsWrapperUtil.getTopoAPI().deleteObject(regionMO,false,false);
            deleteNetworkMaps(networkNames);
            CentralProbeDetailsHandler.getInstance().removeProbeDetails(probeId);
            DistributedNocUtil.getInstance().updateProbeCache();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
	    OpManagerLogger.DISTOUT.log(MessageFormat.format("DMS {0} has been removed.", new String[]{regionID}),1);
    }

    /**
     * Deletes only when an entry exists, so a probe registered without HNV (http or MSP central)
     * is skipped.
     */
    private void deleteHNVDetails(String targetIdentifier){
        if(HNVDBUtil.getInstance().getHNVDetails("Enterprise_Communication", targetIdentifier) != null){
            HNVDBUtil.getInstance().delete("Enterprise_Communication", targetIdentifier);
        }
    }
    /**
     * Deletes "<name>.netmap" for each name in the list if that map exists; a failure on one map
     * is printed and the loop goes on, and a null list does nothing.
     */
    void deleteNetworkMaps(Vector networkNames)
    {
        if(networkNames == null)
            return;
        MapAPI mapi = (MapAPI)NmsWrapperUtil.getAPI("MapAPI");
        int size = networkNames.size();
        for(int i=0; i<size; i++)
        {
            String netMapName = ((String)networkNames.elementAt(i))+".netmap";
            try
            {
                if(mapi.doesTheMapExist(netMapName))
                {
                    mapi.deleteMap(netMapName);
                    OpManagerLogger.DISTOUT.log("NetworkMaps were Deleted",3);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes both CONF_DIR/probe/<region> and STATE_DIR/communication/<region>; either may be
     * absent, which deleteDirectory treats as nothing to do.
     */
    private void deleteConfFiles(String region){
        String probeStr = FileConstants.CONF_DIR+"probe"+File.separator+region;
        String stateDirStr = FileConstants.STATE_DIR+"communication"+File.separator+region;
        deleteDirectory(probeStr);
        deleteDirectory(stateDirStr);
        OpManagerLogger.DISTOUT.log("The configuration files for "+region+" were deleted",3);
    }

    /** Deletes the directory at the given path together with all its contents. */
    private void deleteDirectory(String path)
    {
        File delDirec = new File(path);
        if(delDirec.exists())
        {
            String[] listOfFiles = delDirec.list();
            if(listOfFiles != null)
            {
                for (int i = 0, length = listOfFiles.length; i < length;i++)
                {
                    String innerFilePath = path+File.separator+listOfFiles[i];
                    File innerFile = new File(innerFilePath);
                    // Subfolders are emptied first because File.delete only removes empty folders;
                    // the boolean results are not checked, so leftovers stay without an error.
                    if(innerFile.isDirectory())
                    {
                        deleteDirectory(innerFilePath);
                    }
                    innerFile.delete();
                }
            }
            delDirec.delete();
        }
    }

    /**
     * The UserStorage key is "<customer name>\t<regionID>" in CustomerToRegionalServerMap; a
     * region with no customer, or with no stored object, is left as it is.
     */
    private void deleteCustomerMapping(String regionID)
    {
    	String customerName = CustomerHandler.getInstance().getCustomerForRegion(regionID);
    	if(customerName == null)
    	{
    		return;
    	}
    	try
        {
            UserStorageAPI userdb = NmsWrapperUtil.getUserStorageAPI();
            Object cusObj = userdb.getObject(customerName+'\t'+regionID,"CustomerToRegionalServerMap");
            if(cusObj != null)
            {
                userdb.deleteObject(cusObj,customerName+'\t'+regionID);
                OpManagerLogger.DISTOUT.log("The user details of "+regionID+" deleted",3);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes the probe's symbol from its customer's map "<customer>_Regional_Map.netmap"; nothing
     * is done when the customer or the map is missing.
     */
    private void deleteRegionalSymbol(String region)
    {
    	MapAPI mapAPI;
    	String mapkey;
    	String customer = CustomerHandler.getInstance().getCustomerForRegion(region);
    	if(customer == null)
    	{
    		return;
    	}
    	mapAPI = (MapAPI) NmsWrapperUtil.getAPI("MapAPI");
    	try
    	{
    		mapkey = customer+"_Regional_Map"+".netmap";
    		if(mapAPI.doesTheMapExist(mapkey))
    		{
    			mapAPI.deleteSymbol(mapkey,region);
    			OpManagerLogger.DISTOUT.log("The Map details for "+region+" were deleted",3);
    		}
    	}
    	catch(Exception e)
    	{
    		OpManagerLogger.DISTOUT.log("The Map details for "+region+" were not deleted",3);
    		e.printStackTrace();
    	}
   }
	/**
	 * Takes the current maximum STARTID and moves one block of 10000000000 past it, so 10000000001
	 * gives 20000000001. When the table is empty, the result is 10000000001 plus the central batch
	 * ID, e.g. 10000000001 for a batch ID of 0. Returns 0 if the query throws before a value is
	 * read; the synchronized addRegionalServer keeps two callers from getting the same value.
	 */
	private long getStartID()
	{
		long genId = 0;
        long centralBatchId = 0;
        ResultSet rs = null;
        Statement stmt = null;
		try
        {
			String query = "select max(STARTID) from RegionalServerInfo";
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
			// JDBC getLong returns 0 for SQL NULL, so max() over an empty table falls into the
			// else branch.
			if(rs.next() && (genId = rs.getLong(1)) != 0)
            {
				// each probe gets the next block of 10000000000 IDs; a start ID of 1 first moves into the first block
                if(genId == 1)
                {
					genId += 10000000000L;
                }
				genId += 10000000000L;
			}
            else
            {
				genId = 10000000001L;
                centralBatchId = getCentralBatchID();
                genId += centralBatchId;
			}
		}
		catch(Exception e)
        {
			e.printStackTrace();
		}
		finally
        {
			try
            {
				if(rs != null)
                {
					rs.close();
				}
			}
			catch(Exception e)
            {
				e.printStackTrace();
			}
            try
            {
                if(stmt != null)
                {
                    stmt.close();
                }
            }
			catch(Exception e)
            {
				e.printStackTrace();
			}
		}
        return genId;
	}

    // reads the central server's start ID from the BatchStartID table
    private long getCentralBatchID()
    {
        long startId = 0;
        ResultSet rs = null;
        Statement stmt = null;
        try
        {
            String query = "select STARTID from BatchStartID";
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            if(rs.next())
            {
                startId = rs.getLong(1);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(rs != null)
                {
                    rs.close();
                }
                if(stmt != null)
                {
                    stmt.close();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return startId;
    }

    /**
     * Returns the FRESHINST column as text for the named probe, or null when no row matches or the
     * query fails; updateRegistrationStatus sets it to 'false'.
     */
    public String getRegistrationStatus(String probe)
	{
		String resultStr = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
		try
        {
            String query = "select FRESHINST from RegionalServerInfo where NAME = ?";
            stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            stmt.setString(1, probe);
            rs = stmt.executeQuery();
			if(rs.next())
                {
                    resultStr = rs.getString(1);
                }
		}
		catch(Exception e)
        {
			e.printStackTrace();
		}
		finally
        {
			try
            {
				if(rs != null)
                {
					rs.close();
				}
			}
			catch(Exception e)
            {
				e.printStackTrace();
			}
            try
            {
                if(stmt != null)
                {
                    stmt.close();
                }
            }
			catch(Exception e)
            {
				e.printStackTrace();
			}
		}
        return resultStr;
	}

    /**
     * Sets FRESHINST to 'false' for the probe; failures are only printed.
     */
    public void updateRegistrationStatus(String Probe)
	{
		try
        {
            String query = "update RegionalServerInfo set FRESHINST = 'false' where NAME =  ?";
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setString(1, Probe);
            ps.executeUpdate();
		}
		catch(Exception e)
        {
			e.printStackTrace();
		}
	}

public String getProbeURLbyCustomerID(long customerID)
{
    PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetProbeURLByCustomer);
    ResultSet  rs = null;
    try
    {
	PreparedStatement  stmtToGetProbeURLByCustomer = ps.getPreparedStatement();
        stmtToGetProbeURLByCustomer.setLong(1,customerID);
        rs = NmsUtil.relapi.executeQuery(stmtToGetProbeURLByCustomer);
        Map<String, String> probeNatDetails = new LinkedHashMap<String, String>();
        while(rs.next())
        {
        	if("ACTIVE".equals(rs.getString("STATUS"))) {
        		return rs.getString("PROTOCOL")+"://"+rs.getString("HOSTNAME")+":"+rs.getString("PORTNUMBER");
        	} else {
        		probeNatDetails.put(rs.getString("SERVERMODE"), rs.getString("PROTOCOL")+"://"+rs.getString("HOSTNAME")+":"+rs.getString("PORTNUMBER"));
        	}
        }
        
        // no active entry found; fall back to the primary server's URL
		if (probeNatDetails.size() > 0) {
			return probeNatDetails.get("PRIMARY");
		}
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
    finally
    {
        if(rs != null)
        {
            try
            {
                rs.close();
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    return null;
}

/**
 * Delegates to DistributedNocUtil, passing the probe ID as a decimal string.
 */
public String getProbeURL(long probeId)
{
    return DistributedNocUtil.getInstance().getProbeURL(probeId + "");
    
}

/**
 * Consumes "name" and returns null when no such probe exists. Name, type and WebNMS are always set
 * again in memory, but the object is only saved when propComparisonForUpdate sees a watched
 * change. The probe's properties are returned either way. Synchronized with addRegionalServer, so
 * both never update the same object at once.
 */
public synchronized Properties updateRegionalServer(Properties rsProp) throws Exception
    {
        String name = (rsProp.remove("name")).toString();
        if(tapi == null)
            tapi = (TopoAPI)getAPI("TopoAPI");
        ManagedObject regionMO = tapi.getByName(name);
        if(regionMO != null)
        {
            RegionalServerInfo regionalObj = (RegionalServerInfo)regionMO;
            regionalObj.setName(name);
            regionalObj.setType("Region");
            regionalObj.setWebNMS(name);
            Properties rsProptoBeUpdated = (Properties)rsProp.clone();
            removeUnwantedData(rsProptoBeUpdated);
            if(propComparisonForUpdate(rsProptoBeUpdated, regionMO.getProperties()))
            {
                // displayName is added to the caller's rsProp after the clone was taken, so the
                // caller sees it but it is not part of the stored properties.
                rsProp.setProperty("displayName",regionMO.getDisplayName());
                regionalObj.setProperties(rsProptoBeUpdated);
                tapi.updateObject(regionalObj,false,false);
            }
            return regionalObj.getProperties();
        }
        return null;
    }


    /**
     * Applies NAT, contact and proxy changes and returns true after refreshing the probe cache, or
     * false if anything throws. The MSP edition stores proxy settings, syncs the managed object
     * and, on server role 2, rewrites ProxyServer.properties under CONF_DIR. Other editions update
     * the PRIMARY and optional STANDBY FailOverDetails rows, fetch certificates, update
     * whitelisting, sync the object and update customer contacts.
     */
    public synchronized boolean  updateProbeNATSettings(Properties probeNatProps){
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToUpdateFailoverTable);
        PreparedStatementWrapper customerPs = null;
        
         try{
            boolean isMSPEdition = NmsUtil.isMSPEdition;
            if(isMSPEdition){
            	updateProxyDetailsInDB(probeNatProps.getProperty("probeName"), probeNatProps);
            	doAndNotifyMOChange(probeNatProps);
            	if(NmsUtil.getServerRole() == 2){
            		String probeFilesDir = FileConstants.CONF_DIR;
					updateProxyDetails(probeFilesDir, probeNatProps);
            		}
            	}
            else{
	                if(probeNatProps.containsKey("natName"))
	                {
	                    // Needs name, natProtocol and a natPort that parses as a long whenever
	                    // natName is present; the PRIMARY row's address, the certificate and the
	                    // whitelisting entry are updated together.
	                    PreparedStatement stmtToUpdateFailoverTable = ps.getPreparedStatement();
	                    stmtToUpdateFailoverTable.setString(1,probeNatProps.getProperty("natName"));
	                    stmtToUpdateFailoverTable.setString(2, probeNatProps.getProperty("natProtocol"));
	                    stmtToUpdateFailoverTable.setLong(3, Long.parseLong(probeNatProps.getProperty("natPort")));
	                    stmtToUpdateFailoverTable.setString(4, "PRIMARY");
	                    stmtToUpdateFailoverTable.setString(5, probeNatProps.getProperty("name"));
	                    NmsUtil.relapi.executeUpdate(stmtToUpdateFailoverTable);
	                    downloadSSLCertificate(probeNatProps.getProperty("natProtocol"), probeNatProps.getProperty("natName"), probeNatProps.getProperty("natPort"));
	                    EEWhitelistHNVUtil.getInstance().updateHVNForWhitelisting(probeNatProps.getProperty("name"),probeNatProps.getProperty("name") + "_PRIMARY",probeNatProps.getProperty("natProtocol"), probeNatProps.getProperty("natName"), probeNatProps.getProperty("natPort"));

	                }
	                if(probeNatProps.containsKey("failoverNatName"))
	                {
	                	// The failover keys are consumed here so they are not passed on to
	                	// doAndNotifyMOChange or stored by updateRegionalServer; the standby
	                	// address uses the same natProtocol as the primary.
	                	String standbyServer = (String) probeNatProps.remove("failoverNatName");
	                	long standbyPort = Long.parseLong((String) probeNatProps.remove("failoverNatPort"));
	                	// Reuses the statement from the same pooled wrapper; every parameter is
	                	// set again, so nothing carries over from the PRIMARY update.
	                	PreparedStatement prepareStmtToUpdateFailover = ps.getPreparedStatement();
	                	prepareStmtToUpdateFailover.setString(1, standbyServer);
	                	prepareStmtToUpdateFailover.setString(2, probeNatProps.getProperty("natProtocol"));
	                	prepareStmtToUpdateFailover.setLong(3, standbyPort);
	                	prepareStmtToUpdateFailover.setString(4, "STANDBY");
	                	prepareStmtToUpdateFailover.setString(5, probeNatProps.getProperty("name"));
	                	NmsUtil.relapi.executeUpdate(prepareStmtToUpdateFailover);
	                	downloadSSLCertificate(probeNatProps.getProperty("natProtocol"), standbyServer, standbyPort+ "");
	                	EEWhitelistHNVUtil.getInstance().updateHVNForWhitelisting(probeNatProps.getProperty("name"),probeNatProps.getProperty("name") + "_SECONDARY",probeNatProps.getProperty("natProtocol"), standbyServer, String.valueOf(standbyPort));
	                }
	                doAndNotifyMOChange(probeNatProps);
                    // Contact person and email go to the CustomerInfo row of the probe's site,
                    // found through the managed object's name.
                    customerPs = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToUpdateCustomerInfo);
                    PreparedStatement prepareStmtToUpdateCustomterInfo = customerPs.getPreparedStatement();

                    prepareStmtToUpdateCustomterInfo.setString(1,probeNatProps.getProperty("contactPerson"));
                    prepareStmtToUpdateCustomterInfo.setString(2,probeNatProps.getProperty("contactEmail"));
                    prepareStmtToUpdateCustomterInfo.setString(3,probeNatProps.getProperty("name"));
                    NmsUtil.relapi.executeUpdate(prepareStmtToUpdateCustomterInfo);

	                // Only a PRIMARY request updates the probe object; contact keys are removed
	                // first so they are not stored among the probe properties, and
	                // updateRegionalServer consumes "name".
	                if("PRIMARY".equals(probeNatProps.getProperty("serverMode"))){
	                	probeNatProps.remove("contactEmail");
	                	probeNatProps.remove("contactPerson");
	                	updateRegionalServer(probeNatProps);
	                }
            	}

	        DistributedNocUtil.getInstance().updateProbeCache();
        	return true;
        } catch (Exception e1) {
            OpManagerLogger.DISTERR.fail("Exception while updating ProbeNAT settings : " + probeNatProps.getProperty("name"), e1);
            e1.printStackTrace();
        } finally {
            try {
                NmsUtil.relapi.returnPreparedStatement(ps);
                if(customerPs != null)
                    NmsUtil.relapi.returnPreparedStatement(customerPs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Needs name and a non-null displayName in probeDetails, and the probe must exist. The
     * topology object is saved only when the display name changed. On server role 1 the full
     * property set is also sent to the probe as modifyMO with MO_UPDATE; a failed send is logged,
     * while lookup and update errors are thrown to the caller.
     */
    public void doAndNotifyMOChange(Properties probeDetails) throws Exception{
        String displayName = probeDetails.getProperty("displayName");
        String probeName = probeDetails.getProperty("name");
       
        if(tapi == null){
        	tapi = (TopoAPI)getAPI("TopoAPI");
        }
                
        ManagedObject regionMO = tapi.getByName(probeName);
        if(!displayName.equals(regionMO.getDisplayName())){
        	regionMO.setDisplayName(displayName);
        	tapi.updateObject(regionMO,false);
        	}
        if(NmsUtil.getServerRole() == 1){
                com.me.opmanager.extranet.remote.communication.fw.DataObject sendDo = DataObjectUtil.getDataObject(probeDetails);
                try {
                    ITOMEEDataTransfer.getInstance().sendData("modifyMO", sendDo, DataTransferID.MO_UPDATE, probeName, 0);
                } catch( Exception e ) {
                    OpManagerLogger.DISTERR.fail("Unable to notify MO update to Probe : " + e.getMessage(), e);
                } 
        
        }
    }
    

    /**
     * Returns every Region object as name mapped to its properties; the table is empty when none
     * exist or the lookup fails.
     */
    public Hashtable getRegionalServerInfo()
    {
        Hashtable toReturn = new Hashtable();
        try
        {
			if(tapi == null)
				tapi = (TopoAPI)getAPI("TopoAPI");
			Properties criteria = new Properties();
            criteria.put("type","Region");
            Vector allrsInfo = tapi.getObjects("RegionalServerInfo",criteria);
            int size = allrsInfo.size();
            for(int i=0;i<size;i++)
            {
                RegionalServerInfo rsInfo = (RegionalServerInfo)(allrsInfo.elementAt(i));
                toReturn.put(rsInfo.getName(),rsInfo.getProperties());
            }
		}
		catch(Exception e)
        {
			e.printStackTrace();
		}
        return toReturn;
    }
    
    /**
     * Joins ProbeNATSettings to the Region object with the same probe ID and reads the first row
     * for the given server mode. It never returns null: an empty Properties means no match or an
     * error, and probeID must parse as a long.
     */
    public Properties getRegionalServerInfo(String probeID,String serverMode)
    {    
    	ResultSet rs = null;
    	try
        {
            String query="select mo.NAME, mo.STATUS , probe.ID , probe.PROBENATNAME ,probe.PROBENATPORT  ,probe.PROBENATPROTOCOL ,probe.SERVERMODE , probe.STATUS  as pstatus, probe.PROBEID from  ProbeNATSettings probe INNER JOIN  ManagedObject mo   ON probe.PROBEID=? AND mo.TYPE='Region' " +
			"AND  probe.PROBEID=mo.PROBEID AND probe.SERVERMODE=?";
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setLong(1, Long.parseLong(probeID));
            ps.setString(2, serverMode);
    		rs = NmsUtil.relapi.executeQuery(ps);
            if(rs.next()){
				Properties probeDetails = new Properties();
				String probeName = rs.getString("NAME");
				probeDetails.put("name",probeName);
				probeDetails.put("probeName", probeName);
				probeDetails.put("natName",rs.getString("PROBENATNAME"));
				probeDetails.put("natPort",rs.getString("PROBENATPORT"));
				probeDetails.put("natProtocol",rs.getString("PROBENATPROTOCOL"));
				probeDetails.put("serverMode",rs.getString("SERVERMODE"));
				probeDetails.put("serverStatus",rs.getString("pstatus"));
				probeDetails.put("probeID", rs.getString("PROBEID"));
				return probeDetails;
			}
		}
		catch(Exception ex)
        {
			ex.printStackTrace();
		}
		finally{
			try{
				if(rs!=null)
					rs.close();
				}catch(Exception ex){
				}
		}
		return new Properties();
	}

   /**
    * Returns the probe's STARTID, or -1 when no row matches or the query fails.
    */
   public  synchronized long getProbeStartid(String regionId)
	{
	 long startid = -1;
	 ResultSet rs = null;
	 PreparedStatement ps = null;
    	 try
    	 {
    	 	String query = "select STARTID from  RegionalServerInfo where NAME = ?";
    	 	ps = NmsUtil.relapi.getPreparedStatement(query);
    	 	ps.setString(1, regionId);
    	 	rs = NmsUtil.relapi.executeQuery(ps);
    	 	if(rs.next())
    	 	{
    	 		Properties regionalServerInfo = new Properties();
            	 	startid = rs.getLong("STARTID");
             	
    	 	}
   	 }
   	 catch(Exception ex)
   	 {
   	 	ex.printStackTrace();
   	 }
   	 finally
   	 {
   	 	try
   	 	{
   	 		if(rs!=null)
   	 		{
   	 			rs.close();
   	 		}
       	 		if(ps!=null)
       	 		{
       		 		ps.close();
       	 		}
       	 
   	 	}
   	 	catch(Exception ex)
   	 	{
   	 	
   	 	}
   	 }
	 return startid;
	}

    /**
     * Loads all Region objects to find one, and returns null when the name is unknown.
     */
    public Properties getRegionalServerInfo(String rsName)
    {
        Hashtable allrsProps = getRegionalServerInfo();
        return (Properties)allrsProps.get(rsName);
    }

    /**
     * Reads probeID and siteID from the probe's stored properties before deleting anything; an
     * unknown probe or a bad value ends in the catch with nothing deleted and 0 returned. It then
     * removes the map named after the site ID, customer rows outside MSP central, and the probe's
     * pollers. The returned probe ID feeds the topology delete criteria in deleteRegionalServer.
     */
    private long deleteCustomerInfo(String probeName)
    {
    	long probeId = 0;
    	try
    	{
            Properties probeProperties = getRegionalServerInfo(probeName);
            probeId = Long.parseLong(probeProperties.getProperty("probeID"));
            long siteId = Long.parseLong(probeProperties.getProperty("siteID"));
            Vector v = new Vector();
            v.add(String.valueOf(siteId));
            deleteNetworkMaps(v);
    		if(!NmsUtil.isMSPCentral)
    			deleteCustomerDetails("CustomerInfo",siteId);
    		OpManagerLogger.DISTOUT.log("The user details of "+probeName+" were deleted", 3);
    		if(!NmsUtil.isMSPCentral)
    			deleteCustomerDetails("CustomerToRegionalServerMap",siteId);
    		OpManagerLogger.DISTOUT.log("The regional user mapping "+probeName+" were deleted", 3);
    		deleteProbePoller(probeName);
    	} 
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		System.err.println("Unable To delete SiteMap/SiteInfo/ProbePoller Associated with Region : "+probeName);
    	}
    	return probeId;
    }

    /**
     * Deletes all rows of the given table whose CUSTOMERID equals siteId; a failure is printed and
     * not rethrown.
     */
    private void deleteCustomerDetails(String tableName, long siteId){
    	Criteria condition = new Criteria(new Column(tableName,"CUSTOMERID"),siteId,QueryConstants.EQUAL);
    	try
    	{
    		DataAccess.delete(condition);
    	}
    	catch(Exception e){
    		System.err.println("Unable to Delete SiteInfo from "+tableName );
    		e.printStackTrace();
    	}
    }

    /**
     * Rebuilds the poll key set in addProbeDetails, with the probe name lower-cased; the
     * self-monitoring poller is removed even when removePoll fails.
     */
    private void deleteProbePoller(String probeName)
    {
    	PollAPI pollAPI = (PollAPI)getAPI("PollAPI");
        String pollKey = "Probe Tester\t"+ probeName.toLowerCase()+"\t2.2.1.16";
        try
        {
            pollAPI.removePoll(pollKey);
            OpManagerLogger.DISTOUT.log("ProbePoller for "+probeName+" has been deleted ", 3);
        }
        catch (Exception e)
        {
            System.err.println("Unable to Delete ProbePoller for "+probeName );
            e.printStackTrace();
        }
        EESelfMonitoringUtil.getInstance().deletePoller(probeName);
    }
    
    /**
     * Writes host, port, username, password and noproxyhostlist to ProxyServer.properties in the
     * given folder when proxyHost is non-empty, and otherwise deletes the file. Either way an
     * empty file is then created if none exists, so after a removal the file is present but blank.
     */
    public void updateProxyDetails(String probeFilesLoc,Properties rsProp){
        FileOutputStream fos = null;
        try{
        	File proxyProp = new File(probeFilesLoc+File.separator+"ProxyServer.properties");
        	if(rsProp.getProperty("proxyHost")!= null && !rsProp.getProperty("proxyHost").isEmpty()){
        		Properties p = constructProxyDetails(rsProp);
        		fos = new FileOutputStream(proxyProp);
        		p.store(fos, "Proxy Server Settings");
	            }
	        else{
	        	proxyProp.delete();
	        }
	        if(!proxyProp.exists())
	        	proxyProp.createNewFile();
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        finally{
        	try{
	            if(fos != null)
	                fos.close();
        	}
            catch(Exception e){
                e.printStackTrace();
            }
        }		
    }
    /**
     * Missing keys become empty strings; the password is passed through Coding.convertToNewBase
     * when present and is empty otherwise.
     */
    public Properties constructProxyDetails(Properties rsProp) {
		String username = rsProp.getProperty("proxyUserName","");
		String host = rsProp.getProperty("proxyHost","");
		String port = rsProp.getProperty("proxyPort","");
		String noproxyhostlist = rsProp.getProperty("noproxyhostlist","");
		String encryptedPassword = rsProp.getProperty("proxyPassword") != null ? Coding.convertToNewBase(rsProp.getProperty("proxyPassword")) : "";
		Properties props = new Properties();
		props.setProperty("host", host);
		props.setProperty("port", port);
		props.setProperty("username", username);
		props.setProperty("password", encryptedPassword);
		props.setProperty("noproxyhostlist",noproxyhostlist);
		return props;
	}
    /**
     * With a non-empty proxyHost, keeps one row per property name for the probe: rows already
     * loaded for the probe are updated, missing ones are added, and all are saved in one update.
     * With an empty or missing proxyHost, all of the probe's proxy rows are deleted. Errors are
     * printed only.
     */
    public void updateProxyDetailsInDB(String probeName, Properties rsProp){
    	try{
		   if(rsProp.getProperty("proxyHost")!=null && !rsProp.getProperty("proxyHost").isEmpty()){
			   Properties props = constructProxyDetails(rsProp);
			   SelectQuery sq = new SelectQueryImpl(new Table("MSPProbeProxyServerDetails"));
			   sq.addSelectColumn(new Column("MSPProbeProxyServerDetails",  "*"));
			   sq.setCriteria(new Criteria(new Column("MSPProbeProxyServerDetails",  "PROBE_NAME"), probeName, QueryConstants.EQUAL));
			   DataObject proxyDetailsDO = DataAccess.get(sq);
			   for(String propName : props.stringPropertyNames()) {
				   String propValue = props.getProperty(propName);
				   Criteria criteria = new Criteria(new Column("MSPProbeProxyServerDetails", "PROP_NAME"), propName, QueryConstants.EQUAL);
				   Row row = proxyDetailsDO.getRow("MSPProbeProxyServerDetails", criteria);
				   if (row == null) {
					   row = new Row("MSPProbeProxyServerDetails");
					   row.set("PROBE_NAME", probeName);
					   row.set("PROP_NAME", propName);
					   row.set("PROP_VALUE", propValue);
					   proxyDetailsDO.addRow(row);
				   }
				   else {
					   row.set("PROP_NAME", propName);
					   row.set("PROP_VALUE", propValue);
					   proxyDetailsDO.updateRow(row);
				   }
			   }
			   DataAccess.update(proxyDetailsDO);
			}else{
			   DeleteQuery deleteQuery = new DeleteQueryImpl("MSPProbeProxyServerDetails");
			   deleteQuery.setCriteria(new Criteria(new Column("MSPProbeProxyServerDetails", "PROBE_NAME"), probeName, QueryConstants.EQUAL));
			   DataAccess.delete(deleteQuery);
			}
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    /**
     * Returns the probe's proxy rows as property name mapped to value; the result is empty when
     * there are no rows or the query fails.
     */
    public Properties getProxyDetails(String probeName){
    	Properties props = new Properties();
    	try{
     	  	SelectQuery sq = new SelectQueryImpl(new Table("MSPProbeProxyServerDetails"));
		    sq.addSelectColumn(new Column("MSPProbeProxyServerDetails",  "*"));
		    sq.setCriteria(new Criteria(new Column("MSPProbeProxyServerDetails", "PROBE_NAME"), probeName, QueryConstants.EQUAL));
		    DataObject proxyDetailsDO = DataAccess.get(sq);
		   	Iterator<Row> rows = proxyDetailsDO.getRows("MSPProbeProxyServerDetails");
			while (rows.hasNext()) {
				Row row = rows.next();
				String propName = (String) row.get("PROP_NAME");
				String propValue = (String) row.get("PROP_VALUE");
				props.put(propName, propValue);
			}
			return props;
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return props;
    }
    /**
     * Runs on its own single-thread executor. It walks the FailOverDetails rows of every Region
     * probe and hands each address to the three-argument overload, which skips any address that is
     * not https.
     */
    private void downloadSSLCertificate() {
		ScheduledThreadPoolExecutor downloadCert = new ScheduledThreadPoolExecutor(1);
		downloadCert.submit(()->{
			ResultSet rs = null;
	        try{
	            String query = "Select *  from FailOverDetails where ID in (Select PROBEID from ManagedObject where TYPE='Region')";
		            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
	            while(rs.next()){
	                downloadSSLCertificate(rs.getString("PROTOCOL"), rs.getString("HOSTNAME"), rs.getString("PORTNUMBER"));
				}
	        }
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	/**
	 * Only https addresses are handled; any other protocol returns at once. The connection is
	 * opened and its certificate handed to OPMCertificateManager, and any failure, including a
	 * null protocol, is logged with the URL and not thrown.
	 */
	private void downloadSSLCertificate(String protocol, String hostName, String port) {
		try {
			if(!protocol.equals("https")) {
				return;
			}
			HttpsURLConnection httpsuc = (HttpsURLConnection) new URL(protocol+"://"+hostName+":"+port).openConnection();
			OPMCertificateManager.getInstance().trustCertificateFromURLConnection(httpsuc, true);
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Exception while fetching certificate for URL :: " + protocol+"://"+hostName+":"+port, e);
		}
	}
       /**
        * Strips customer, build and install-time keys from a copy of the probe properties so they
        * are not stored on the managed object; addRegionalServer and updateRegionalServer call it
        * on clones only.
        */
       public void removeUnwantedData(Properties regionalProps)
       {
           regionalProps.remove("ContactPerson");
           regionalProps.remove("Organisation");
           regionalProps.remove("ContactEmail");
           regionalProps.remove("CustomerName");
           regionalProps.remove("CustomerID");
           regionalProps.remove("ProbeDBType");
           regionalProps.remove("build");
           regionalProps.remove("RegisteredInCentralNotInProbe");
           regionalProps.remove("initiateUserSyncFromCentral");
           regionalProps.remove("reInitiateUserSyncFromCentral");

       }

}
