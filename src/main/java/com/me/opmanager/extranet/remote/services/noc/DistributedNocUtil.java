/*
 * Keeps an in-memory cache of each region (probe), holding a status code plus its primary and
 * standby server state and URL, built from the ManagedObject, RegionalServerInfo and
 * FailoverDetails tables, and pushes summaries to connected browser sessions. One shared instance
 * from getInstance prepares three pooled statements in its constructor and fills the cache.
 * updateProbeCache rebuilds the whole map, while updateCache and changeStatus edit single entries
 * in place and fall back to a full rebuild when a name is unknown. getProbeCount, isProbeUp and
 * getProbeURL read that same map. Separately, probe build numbers are recorded in ProbeDetails,
 * and the lowest is reported, requeried after ten minutes or for each new remote address.
 */
package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.itom.upgrade.handlers.UpgradeManagerUtil;
import com.manageengine.opmanager.virtual.xen.util.XenUtil;
import com.manageengine.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONObject;

public class DistributedNocUtil
{
	/**
	 * Pool the prepared statements are fetched from by id; each lookup returns its statement to
	 * the pool in a finally block.
	 */
	private ConnectionPool pool = null;
	/**
	 * Statement ids stay -1 until the constructor registers each query; lookup methods fetch their
	 * statement by these ids.
	 */
	private int idToGetRegionName = -1;
	private int idToGetIpAddress = -1;
	private int idToGetStatusOfAllRegions = -1;
	private static boolean centralStatus = true;
	/**
	 * Region name to Probe. It is replaced whole by updateProbeCache and is volatile so other
	 * threads see the newly published map; it stays null until a rebuild succeeds.
	 */
	private volatile Map probeStatus = null;
	/**
	 * Probe MOID to last known build number as text, so storeProbeDetailsinDB reads ProbeDetails
	 * only on the first call per probe in this process.
	 */
	private static Properties buildProps = new Properties();
	/**
	 * Set from system property ee.show.error.ui in the constructor, default true; when false,
	 * sendErrMsgtoClient sends nothing.
	 */
	public static boolean showErrorInUI = true;
	private static final Logger LOGGER = Logger.getLogger("com.adventnet.opmanager");

	/**
	* Initializes the Distributed NOC Utility Class
	*/

	public DistributedNocUtil()
	{
		// Any failure is only printed, which leaves later statement ids at -1 and the cache unset.
		try
		{
			pool = NmsWrapperUtil.getConnectionPool();
			// A device's region is found by matching its PROBEID to the region's STARTID.
			String query = "select RegionalServerInfo.NAME from RegionalServerInfo,ManagedObject where ManagedObject.PROBEID=RegionalServerInfo.STARTID and ManagedObject.NAME = ?";
			this.idToGetRegionName = pool.getPreparedStatementID(query);

			query = "select IPADDRESS from TopoObject where NAME = ?";
			this.idToGetIpAddress = pool.getPreparedStatementID(query);

			// The SERVERMODE ordering matters to updateProbeCache, because a PRIMARY row replaces
			// the entry and clears any standby already attached.
			query = "SELECT ManagedObject.Name,fo.STATUS as SERVERSTATUS,ManagedObject.status,fo.ServerMode,fo.PROTOCOL,fo.HOSTNAME,fo.PORTNUMBER FROM ManagedObject INNER JOIN RegionalServerInfo ON ManagedObject.NAME=RegionalServerInfo.NAME INNER JOIN FailoverDetails fo ON ManagedObject.MOID = fo.ID " +
					"  WHERE ManagedObject.TYPE='Region' ORDER BY SERVERMODE";//No I18N
			this.idToGetStatusOfAllRegions = pool.getPreparedStatementID(query);

			// Filled here so the instance handed out by getInstance already has cache entries.
			updateProbeCache();

			showErrorInUI = Boolean.parseBoolean(System.getProperty("ee.show.error.ui", "true"));

		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	private static DistributedNocUtil handle = null;

	/**
	 * Lazily builds the single shared instance; synchronized so concurrent first callers create it
	 * only once.
	 */
	public static synchronized DistributedNocUtil getInstance()
	{
		if(handle == null)
		{
			handle = new DistributedNocUtil();
		}
		return handle;
	}

	/**
	 * Returns the IPADDRESS of the first TopoObject with this name, or null when no row matches or
	 * the query fails.
	 */
	public String getIpAddressForMOName(String moName)
	{
		String ipAddress = null;
		ResultSet rs = null;
		PreparedStatementWrapper wrapper = null;
		try
		{
			wrapper = pool.fetchPreparedStatement(this.idToGetIpAddress);
			PreparedStatement stmtToGetIpAddress = wrapper.getPreparedStatement();
			stmtToGetIpAddress.setString(1, moName);

			rs = stmtToGetIpAddress.executeQuery();

			if(rs.next())
			{
				ipAddress = rs.getString("IPADDRESS");
			}
		}
		catch(Exception exp )
		{
			exp.printStackTrace();

		}
		finally
		{
			// rs is still null if the fetch or execute threw; the empty catch absorbs that, and
			// the statement goes back to the pool either way.
			try{
				rs.close();
			}catch(Exception e){}
			pool.returnPreparedStatement(wrapper);
		}
		return ipAddress;
	}


	/**
	 * Returns the NAME of the first region whose STARTID equals the device's PROBEID, or null when
	 * none matches or the query fails.
	 */
	public String getRegionName(String moName)
	{
		String regionName = null;
		ResultSet rs = null;
		PreparedStatementWrapper wrapper = null;
		try
		{
			wrapper = pool.fetchPreparedStatement(this.idToGetRegionName);
			PreparedStatement stmtToGetRegionName = wrapper.getPreparedStatement();
			stmtToGetRegionName.setString(1, moName);

			rs = stmtToGetRegionName.executeQuery();

			if(rs.next())
			{
				regionName = rs.getString(1);
			}
		}
		catch(Exception exp )
		{
			exp.printStackTrace();

		}
		finally
		{
			try{
				rs.close();
			}catch(Exception e){}
			pool.returnPreparedStatement(wrapper);
		}
		return regionName;
	}

	//sets the last updated system time to regional server info
	public synchronized void setUpdateTime(String regionID,long time)
	{
		try
		{
			TopoAPI api = NmsWrapperUtil.getTopoAPI();
			// A null result means no object has that name, and nothing is written; otherwise the
			// object is cast to RegionalServerInfo and its new time is saved through updateObject.
			ManagedObject obj = api.checkOut(regionID);
			if(obj != null)
			{
				RegionalServerInfo regionalServerObj = (RegionalServerInfo)obj;
				regionalServerObj.setLastUpdateTime(time);
				api.updateObject(regionalServerObj, false, true);
			}
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	//returns the last updated system time
	public long getUpdateTime(String regionID)
	{
		// Stays 0 when the region is not found or the lookup fails.
		long updateTime = 0;
		try
		{
			TopoAPI api = NmsWrapperUtil.getTopoAPI();
			ManagedObject obj = api.getByName(regionID);
			if(obj != null)
			{
				updateTime = ((RegionalServerInfo)obj).getLastUpdateTime();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return updateTime;
	}

	/**
	 * The probe id is taken from the first present parameter: eeProbeID, probeID, or ncmProbeId (a
	 * probe name resolved to an id). Failing those, it comes from element 1 of the device props of
	 * deviceName, or of the Xen master for entityID. A non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	public Map getProbeURLDetails(HttpServletRequest request) throws Exception
	{
		Map toRet = new HashMap();
		String probeID = null;
		if( request.getParameter("eeProbeID")!=null ) //NO I18N
		{
			probeID = request.getParameter("eeProbeID"); //NO I18N
		}
		else if ( request.getParameter("probeID") != null ) //NO I18N
		{
			probeID = request.getParameter("probeID"); //NO I18N
		}
		else if (request.getParameter("ncmProbeId") != null ) //NO I18N
		{
			probeID = String.valueOf(OpmeeHandler.getInstance().getProbeIDForProbeName(request.getParameter("ncmProbeId"))); //NO I18N
		}

		String deviceName = request.getParameter("deviceName"); //NO I18N
		String entityID = request.getParameter("entityID"); //NO I18N

		// -1 means no probe was identified, and the returned map stays empty.
		long probeMOID = -1;

		if (probeID != null) {
			probeMOID = Long.parseLong(probeID);
		} else if(deviceName != null ) {
			String[] deviceProps = OpManagerDBUtil.getInstance().getDeviceProps(deviceName);
			probeMOID = Long.parseLong(deviceProps[1]);
		}else if(entityID != null){
			String moName = XenUtil.getInstance().getXenMaster(Long.parseLong(entityID));
			String[] deviceProps = OpManagerDBUtil.getInstance().getDeviceProps(moName);
			probeMOID = Long.parseLong(deviceProps[1]);
		}
		if(probeMOID != -1){
			String probeURL = RegionalServerHandler.getInstance().getProbeURL(probeMOID);
			HashMap probeDetails = OpmeeHandler.getInstance().getProbeMapByProbeID(probeMOID+"");
			String probeName = probeDetails.get("NAME").toString();
			String probeDisplayName = probeDetails.get("DISPLAYNAME").toString();
			toRet.put("ProbeURL",probeURL); //NO I18N
			toRet.put("probeName",probeName); //NO I18N
			toRet.put("probeID",probeMOID); //NO I18N
			toRet.put("probeDisplayName",probeDisplayName); //NO I18N
		}
		return toRet;
	}

	/**
	 * For example, cached statuses 5, 4 and 1 give Up=2 and Down=1; counts are stored as strings.
	 */
	public Properties getProbeCount()
	{
		Properties probe = new Properties();
		int up=0,down=0;
		Set<String> s = probeStatus.keySet();
		for(String key : s)
		{
			Probe curr = (Probe)probeStatus.get(key);
			// statuses 5 and 4 are counted as up
			if(curr.status == 5  || curr.status == 4)
			{
				up++;
			}
			else
			{
				down++;
			}
		}
		probe.setProperty("Up",Integer.toString(up));
		probe.setProperty("Down",Integer.toString(down));
		return probe;
	}

	public void updateProbeCache()
	{
		// The new map is filled privately and published only once complete, so readers keep the
		// previous cache while it is being filled and after a failed query.
		Map probeStatus = new HashMap();
		ResultSet rs = null;
		PreparedStatementWrapper wrapper = null;
		try
		{
			wrapper = pool.fetchPreparedStatement(this.idToGetStatusOfAllRegions);
			PreparedStatement stmtToGetStaus = wrapper.getPreparedStatement();
			rs = stmtToGetStaus.executeQuery();
			// Each row becomes one Probe keyed by region name: a PRIMARY row starts a new Probe
			// with the row's status, and any other mode adds a standby to the existing entry, or
			// to a new one if no primary came first.
			while(rs.next())
			{
				int status = rs.getInt("STATUS");
				String name = rs.getString("NAME");
				String state = rs.getString("SERVERSTATUS");
				String serverMode = rs.getString("SERVERMODE");
				String protocol = rs.getString("PROTOCOL");
				String hostName = rs.getString("HOSTNAME");
				int port = rs.getInt("PORTNUMBER");
				String url = protocol+"://"+hostName+":"+port;

				Probe cur = new Probe(status);
				String message = "";

				if(serverMode.equals("PRIMARY"))
				{
					cur.primary = new ServerMode(message,state, url);
					cur.standBy = null;
				}
				else
				{
					if(probeStatus.containsKey(name))
					{
						cur = (Probe)probeStatus.get(name);
					}
					cur.standBy = new ServerMode(message,state, url);
				}
				probeStatus.put(name,cur);
			}
			this.probeStatus = probeStatus;
			// Clients get the new counts only after the complete map is published.
			sendConnectionStatustoClient();
		}
		catch(Exception exp )
		{
			exp.printStackTrace();
		}
		finally
		{
			try{
				rs.close();
			}catch(Exception e){}
			pool.returnPreparedStatement(wrapper);
		}
		// Runs even when the query failed, so the handler's cache is refreshed in both cases.
		OpmeeHandler.getInstance().reInitializeCache();
	}

	public void updateCache(int status, String name, String state, String serverMode)
	{
		// Passes no endpoint, so existing URLs are kept.
		updateCache(status, name, state, serverMode, null, null, 0);

	}

	/**
	 * Updates one region's primary or standby entry in place; an unknown name triggers a full
	 * rebuild instead. A URL replaces the stored one only when protocol, host and a non-zero port
	 * are all given. Here status changes only to 1, and only on the shutdown rules below.
	 */
	public void updateCache(int status, String name, String state, String serverMode, String protocol, String hostName, int port)
	{
		String url = null;
		if(probeStatus.containsKey(name))
		{
			if(protocol != null && hostName != null && port != 0)
			{
				url = protocol+"://"+hostName+":"+port;
			}
			Probe curr = (Probe)probeStatus.get(name);
			String message = "";
			if(serverMode.equals("PRIMARY"))  // NOI18N
			{
				if(curr.primary != null)
				{
					curr.primary.state = state;
					curr.primary.message = message;
					if(url != null)
					{
						curr.primary.url = url;
					}
				}
				else
				{
					curr.primary = new ServerMode(message,state, url);
				}
				// A primary shutdown sets status 1 only when there is no standby or the standby is
				// also SHUTDOWN.
				if(("SHUTDOWN".equals(state)) && (curr.standBy == null || curr.standBy.state.equals("SHUTDOWN"))) // NOI18N
				{
					curr.status = 1;
				}

			}
			else
			{
				if(curr.standBy != null)
				{
					curr.standBy.message = message;
					curr.standBy.state =state;
					if(url != null)
					{
						curr.standBy.url = url;
					}
				}
				else
				{
					curr.standBy = new ServerMode(message,state, url);
				}
				// A standby shutdown sets status 1 only when no primary is recorded.
				if(curr.primary == null && ("SHUTDOWN".equals(state))) // NOI18N
				{
					curr.status = 1;
				}
			}//NO I18N
			OpmeeHandler.getInstance().reInitializeCache();
		}
		else
		{
			updateProbeCache();
		}
		// On both paths the failover properties cache is refreshed and clients get fresh counts.
		UpgradeManagerUtil.getInstance().updateFailoverPropertiesCache();
		sendConnectionStatustoClient();
	}

	/**
	 * Returns true only when the cached status really changed. For example, current 4 and new 3
	 * gives false with no change, and current 4 and new 5 gives true. An unknown name rebuilds the
	 * cache and returns false.
	 */
	public boolean changeStatus(int status,String probeName)
	{
		boolean isDiff=false;
		if(probeStatus.containsKey(probeName))
		{
			Probe curr = (Probe)probeStatus.get(probeName);
			// a probe in status 4 only changes when it goes to 5
			if(curr.status == 4 && status!=5)
			{
				return false;
			}
			if(curr.status!=status)
			{
				isDiff=true;
			}
			curr.status = status;
		}
		else
		{
			updateProbeCache();
		}
		return isDiff;
	}

	public String getCentralStatus()
	{
		// Localized Up or Down text, taken from the flag held on SPPRegionalSession.
		return (SPPRegionalSession.centralStatus ? NmsUtil.GetString("webclient.widget.up") : NmsUtil.GetString("webclient.widget.down"));
	}

	/**
	 * Broadcasts to every push session under the key opm_ShowEnterpriseStatus; for any other
	 * server role the payload is an empty object.
	 */
	public void sendConnectionStatustoClient()
	{
		try
		{
			Properties prop = new Properties();
			// server role 1 reports probe counts, role 2 reports the central status
			if(NmsUtil.getServerRole() ==1) {
				prop = getProbeCount();
			}
			else if(NmsUtil.getServerRole() ==2) {
				prop.put("CentralStatus",(SPPRegionalSession.centralStatus ? NmsUtil.GetString("webclient.widget.up") : NmsUtil.GetString("webclient.widget.down")));
			}
			JSONObject dataObj = propertiesToJSONObject(prop);
			JSONObject notifObj = new JSONObject();
			notifObj.put("opm_ShowEnterpriseStatus",dataObj);
			PNSProvider.sendToAllConnectedSessions(notifObj.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends the message under opm_ShowEnterpriseErrMsg to each push session, skipping those whose
	 * HTTP session, kept in user property httpSession, has userType Customer. An exception stops
	 * the loop, so the remaining sessions get nothing.
	 */
	public void sendErrMsgtoClient(String errMsg)
	{
		try
		{
			if(showErrorInUI)	// No I18N
			{
				Properties prop = new Properties();
				prop.put("errMsg",errMsg);// No I18N
				JSONObject dataObj = propertiesToJSONObject(prop);
				JSONObject notifObj = new JSONObject();
				notifObj.put("opm_ShowEnterpriseErrMsg",dataObj);// No I18N
				Map allSessions = PNSProvider.getAllSessions();
				for(Object sess : allSessions.values())
				{
					Session session = (Session)sess;
					HttpSession httpSession = (HttpSession)session.getUserProperties().get("httpSession"); // No I18N
					if(httpSession.getAttribute("userType") != null && httpSession.getAttribute("userType").equals("Customer")){ // No I18N
						continue;
					}
					PNSProvider.sendToSession(session, notifObj.toString());
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Nested Properties become nested JSON objects through recursion; all other values are put
	 * unchanged under the key's string form.
	 */
	public JSONObject propertiesToJSONObject(Properties prop) throws Exception
	{
		JSONObject jsonObj = new JSONObject();
		for(Map.Entry entry : prop.entrySet())
		{
			Object value = entry.getValue();
			if( value instanceof Properties ){
				value = propertiesToJSONObject((Properties)value);
			}
			jsonObj.put( entry.getKey().toString(), value );
		}
		return jsonObj;
	}

	/**
	 * Keeps ProbeDetails holding the probe's build number and never lowers it. On the first call
	 * per moID it inserts the current build when no row exists and skips the comparison; otherwise
	 * it caches the stored value. For example, stored 100 and current 120 update both the row and
	 * the cache to 120, while stored 130 is left as is. Failures, including non-numeric ids, are
	 * only logged.
	 */
	public static void storeProbeDetailsinDB(String moID)
	{
		boolean checkbuild = true;
		String buildNumber = NmsWrapperUtil.getBuildNumber();
		try
		{
			if(buildProps.getProperty(moID) == null) //  No i18n
			{
				SelectQuery sq = new SelectQueryImpl(new Table("ProbeDetails")); //No I18N
				sq.addSelectColumn(new Column("ProbeDetails","*")); //No I18N
				sq.setCriteria(new Criteria(new Column("ProbeDetails","PROBEID"),Long.valueOf(moID),QueryConstants.EQUAL)); //No I18N
				DataObject obj = DataAccess.get(sq);
				if(obj.isEmpty())
				{
					Row r = new Row("ProbeDetails"); //No I18N
					r.set("PROBEID",Long.valueOf(moID)); //No I18N
					r.set("BUILD_NUMBER",Integer.parseInt(buildNumber));
					obj.addRow(r);
					DataAccess.add(obj);
					buildProps.setProperty(moID,buildNumber); // No I18N
					checkbuild = false;
				}
				else
				{
					Row r = obj.getFirstRow("ProbeDetails"); //No I18N
					int storedBuildNumber = (Integer) r.get("BUILD_NUMBER");
					buildProps.setProperty(moID,String.valueOf(storedBuildNumber));  //  No i18n
				}
			}
			if(checkbuild)
			{
				int storedBuildNumber = Integer.parseInt(buildProps.getProperty(moID)); //  No i18n
				int currentBuildNumber = Integer.parseInt(buildNumber);
				if(storedBuildNumber < currentBuildNumber)
				{
					SelectQuery sq = new SelectQueryImpl(new Table("ProbeDetails")); //No I18N
					sq.addSelectColumn(new Column("ProbeDetails","*")); //No I18N
					sq.setCriteria(new Criteria(new Column("ProbeDetails","PROBEID"),Long.valueOf(moID),QueryConstants.EQUAL)); //No I18N
					DataObject obj = DataAccess.get(sq);
					Row r = obj.getFirstRow("ProbeDetails"); //No I18N
					r.set("BUILD_NUMBER",currentBuildNumber);//No I18N
					obj.updateRow(r);
					DataAccess.update(obj);
					buildProps.setProperty(moID,buildNumber); // No I18N
				}
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Error while adding the MOID "+moID+" for buid number "+buildNumber,e); //No I18N
		}
	}

	/**
	 * Only status 5 counts as up here, whereas getProbeCount also counts 4. Unknown names or an
	 * unset cache are logged and give false.
	 */
	public boolean isProbeUp(String regionName)
	{
		if(probeStatus != null && probeStatus.containsKey(regionName))
		{
			return ((Probe)(probeStatus.get(regionName))).status == 5;
		}
		else
		{
			OpManagerLogger.DISTERR.fail("Probe status cache stored is not intialized",null); //No I18N
			return false;
		}
	}

	/**
	 * Resolves the probe id to a region name and rebuilds the cache once on a miss; returns the
	 * active URL, or null when the region is still missing or on error.
	 */
	public String getProbeURL(String probeid)
	{
		try
		{
			String regionName = OpmeeHandler.getInstance().getProbeName(probeid);
			Probe p = ((Probe)probeStatus.get(regionName));
			if(p == null)
			{
				updateProbeCache();
				p = ((Probe)probeStatus.get(regionName));
			}
			if(p == null)
			{
				OpManagerLogger.DISTERR.fail("Probe status cache stored is not intialized",null); //No I18N
				return null;
			}
			else
			{
				return p.getActiveProbeUrl();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * Remote addresses already seen by getProbeVersion; each new one is added and triggers a
	 * requery.
	 */
	private List remoteAddrList = new ArrayList();
	/**
	 * Shared by both version getters; lastQueriedTime starting at 0 makes the first
	 * getMinimumProbeVersion call query.
	 */
	private long minBuildNumber = 0;
	private long lastQueriedTime = 0;
	/**
	 * 10 * 60 * 1000 = 600,000 ms.
	 */
	private final long tenMinutes = 10 * 60 * 1000;

	public long getMinimumProbeVersion(){

		// Requeries only when strictly more than 600,000 ms have passed: 601,000 ms later it
		// queries again, exactly 600,000 ms later it does not.
		if((System.currentTimeMillis() - lastQueriedTime) > tenMinutes){
			minBuildNumber = getPatchVersionForSUM();
			lastQueriedTime = System.currentTimeMillis();
		}
		return minBuildNumber;
	}

	public long getProbeVersion(String remoteAddr)
	{
		// Queries only on the first call from each address; otherwise returns the value last set
		// by either getter.
		if(!remoteAddrList.contains(remoteAddr)){
			remoteAddrList.add(remoteAddr);
			minBuildNumber = getPatchVersionForSUM();
		}
		return minBuildNumber;
	}

	/**
	 * Reads the lowest BUILD_NUMBER in ProbeDetails. A 0 result, from no rows or a NULL read as 0,
	 * falls back to this server's build number, and any failure returns 0.
	 */
	private long getPatchVersionForSUM(){
		long minBuildNo = 0;
		ResultSet rs = null;
		String query = "SELECT MIN(BUILD_NUMBER) FROM ProbeDetails";//No I18N

		try
		{
			rs = pool.executeQueryStmt(query);
			if(rs.next()){
				minBuildNo = rs.getLong(1);
			}

			minBuildNo = minBuildNo == 0 ? Long.parseLong(NmsWrapperUtil.getBuildNumber()) : minBuildNo;
		}
		catch(Exception e){
			e.printStackTrace();
		} finally	{
			try{
				if(rs != null){
					rs.close();
				}
			}catch(Exception e2){} 
		}
		
		return minBuildNo;
	}
}
