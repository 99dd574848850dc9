/*
 * Caches region probes and customers read from the database in four concurrent maps, then answers
 * lookups and builds SQL join fragments from those maps. The single instance loads the maps when
 * it is constructed. reInitializeCache reloads them, tells every connected session to refresh, and
 * refreshes the failover properties. Probe details are keyed by the PROBEID string, site and probe
 * IDs are mapped both ways, and customers are keyed by CUSTOMERID. Most lookups scan the probe
 * values one by one. getProbeList and getProbeMapByProbeID hand out the cached detail HashMaps
 * themselves, not copies.
 */
package com.me.opmanager.itomee;

import com.adventnet.nms.util.NmsUtil;
import com.manageengine.itom.upgrade.handlers.UpgradeManagerUtil;
import com.manageengine.server.pns.PNSProvider;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class OpmeeHandler {
	
	
	/**
	 * Keyed by the PROBEID string; each value is a HashMap holding NAME, DISPLAYNAME, PROBEID,
	 * SITEID, STATUS, ISWINDOWS and IPADDRESS.
	 */
	private ConcurrentHashMap probes = new ConcurrentHashMap();
	/**
	 * Maps SITEID to PROBEID. If two probes share a site, the row read last wins, so only one
	 * probe per site is reachable through this map.
	 */
	private ConcurrentHashMap customerVsProbeID = new ConcurrentHashMap();
	/**
	 * Keyed by CUSTOMERID; each value holds CUSTOMERID, CUSTOMERNAME, ORGNISATION, CONTACTPERSON
	 * and CONTACTEMAIL.
	 */
	private ConcurrentHashMap customers = new ConcurrentHashMap();
	/**
	 * The reverse of customerVsProbeID, mapping PROBEID to SITEID; with duplicate sites it keeps
	 * every probe, unlike the forward map.
	 */
	private ConcurrentHashMap probeIDvsCustomerID = new ConcurrentHashMap();
	
	/**
	 * Created lazily by getInstance and never replaced; reloads swap the maps inside it.
	 */
	private static OpmeeHandler opmeeHandle = null;
	
	private OpmeeHandler(){
		doInitialize();
	}
	
	/**
	 * Synchronized so that concurrent first callers share one instance and the database is loaded
	 * only once.
	 */
	public static synchronized OpmeeHandler getInstance(){
		if(opmeeHandle==null){
			opmeeHandle = new OpmeeHandler();
		}
		return opmeeHandle;
	}
	
	/**
	 * The maps are reloaded before the broadcast, so clients that refetch on the refresh message
	 * read the new data.
	 */
	public void reInitializeCache(){
		doInitialize();
		doRefreshClientData();
		UpgradeManagerUtil.getInstance().updateFailoverPropertiesCache();
	}
	
	/**
	 * Sends the JSON {"refreshProbeDetails":{}} to every connected session. Any failure is printed
	 * and swallowed, so a reload never fails because of the push.
	 */
	public void doRefreshClientData(){
		try {
			JSONObject dataObj = new JSONObject();
			dataObj.put("refreshProbeDetails",new JSONObject());
			PNSProvider.sendToAllConnectedSessions(dataObj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the current map references before the queries run, so the catch block can restore
	 * them.
	 */
	private void doInitialize(){
		ResultSet rs = null;
		ConcurrentHashMap oldProbes = probes;
		ConcurrentHashMap oldCustomerVsProbeID = customerVsProbeID;
		ConcurrentHashMap oldProbeIDvsCustomerID = probeIDvsCustomerID;
		ConcurrentHashMap oldCustomers = customers;
		try
		{
			// The inner join on name leaves out any region that has no RegionalServerInfo row, so
			// such a region is never cached.
			String query = "SELECT mo.NAME,mo.DISPLAYNAME,mo.PROBEID,mo.SITEID,mo.STATUS,rsi.OSNAME,rsi.IPADDRESS FROM ManagedObject mo inner join RegionalServerInfo rsi on mo.name =  rsi.name WHERE TYPE='Region'";
			rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
			// The maps are rebuilt as new instances and swapped in field by field, so a reader
			// during reInitializeCache may briefly see new probes with the old customer map. If
			// the load throws, all four maps are put back to their previous instances.
			probes = new ConcurrentHashMap();
			customerVsProbeID = new ConcurrentHashMap();
			probeIDvsCustomerID =  new ConcurrentHashMap();
			while(rs.next()){
				String name = rs.getString("NAME");
				String displayName = rs.getString("DISPLAYNAME");
				String probeID = rs.getString("PROBEID");
				String siteID = rs.getString("SITEID");
				String osName = rs.getString("OSNAME");
				String ipAddress = rs.getString("IPADDRESS");
				// Only the stored value 5 becomes true; any other value, including a SQL NULL read
				// as 0, becomes false.
				boolean status = rs.getInt("STATUS")==5 ? true : false;
				// A null OSNAME is cached as not Windows rather than ending the load.
				boolean isWindows = osName != null && osName.toLowerCase().startsWith("win") ? true :false; 
				HashMap pDetails = new HashMap();
				pDetails.put("NAME", name);
				pDetails.put("DISPLAYNAME", displayName);
				pDetails.put("PROBEID", probeID);
				pDetails.put("SITEID", siteID);
				pDetails.put("STATUS", status);
				pDetails.put("ISWINDOWS",isWindows);
				pDetails.put("IPADDRESS", ipAddress);
				// A repeated PROBEID overwrites the earlier row in all three maps.
				probes.put(probeID,pDetails);
				customerVsProbeID.put(siteID, probeID);
				probeIDvsCustomerID.put(probeID, siteID);
			}
			
			String cquery = "SELECT * FROM CustomerInfo";
			rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(cquery));
			// The customer map is replaced only after the second query has returned. If that query
			// throws, the catch block puts back the old probe maps too.
			customers = new ConcurrentHashMap();
			while(rs.next()){
				String customerID = rs.getString("CUSTOMERID");
				String customerName = rs.getString("CUSTOMERNAME");
				String orgnisation = rs.getString("ORGANISATION");
				String contactPerson = rs.getString("CONTACTPERSON");
				String contactEmail = rs.getString("CONTACTEMAIL");
				HashMap cDetails = new HashMap();
				cDetails.put("CUSTOMERID",customerID);
				cDetails.put("CUSTOMERNAME",customerName);
				cDetails.put("ORGNISATION",orgnisation);
				cDetails.put("CONTACTPERSON",contactPerson);
				cDetails.put("CONTACTEMAIL",contactEmail);
				customers.put(customerID, cDetails);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The previous instances are restored, so a failed reload leaves the last good cache
			// in place rather than empty maps.
			probes = oldProbes;
			customerVsProbeID = oldCustomerVsProbeID;
			probeIDvsCustomerID = oldProbeIDvsCustomerID;
			customers = oldCustomers;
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
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
	}

	/**
	 * "-1" is the sentinel for no site filter, so every cached probe is returned.
	 */
	public List getProbeList()
	{
		return getProbeList("-1");
	}

	public List getProbeList(String siteID)
	{
		// Any value other than "-1" filters by SITEID; for example, "3" keeps only the probes
		// whose SITEID equals "3".
		boolean checkSiteID = !"-1".equals(siteID) ? true : false;
		List probeList = new ArrayList();
		Iterator iterator = probes.values().iterator();
		while(iterator.hasNext())
		{
			HashMap pDetails = (HashMap)iterator.next();
			if(checkSiteID && ((checkSiteID && ((String)pDetails.get("SITEID")).equals(siteID)  ? true : false) == false))
			{
				continue;
			}
			probeList.add(pDetails);
		}
		return probeList;
	}
	
	/**
	 * Returns the cached detail map itself, or null for an unknown ID.
	 */
	public HashMap getProbeMapByProbeID(String probeID)
	{
		return (HashMap) probes.get(probeID);
	}

	public Map<String,String> getCustomerMap()
	{
		return getCustomerMap("-1");
	}

	/**
	 * On MSP central, the result comes from the customer table, and siteID narrows it to that one
	 * customer ID. Otherwise there is one entry per site, valued with the DISPLAYNAME of the probe
	 * mapped to it, and siteID is not used.
	 */
	public Map<String,String> getCustomerMap(String siteID)
	{
		Map<String,String> cMap = new HashMap<String,String>();
		boolean checkSiteID = !"-1".equals(siteID) ? true : false;
		if(NmsUtil.isMSPCentral){
			Iterator iterator = customers.keySet().iterator();
			while(iterator.hasNext()){
				String customerID = (String)iterator.next();
				String customerName = ((HashMap)customers.get(customerID)).get("CUSTOMERNAME").toString();
				if(checkSiteID && ((checkSiteID && customerID.equals(siteID)) == false)) {
					continue;
				}
				cMap.put(customerID,customerName);
			}
		} else {
			Iterator iterator = customerVsProbeID.keySet().iterator();
			while(iterator.hasNext()){
				String customerID = (String)iterator.next();
				String probeID = (String)customerVsProbeID.get(customerID);
				HashMap probeDetails = (HashMap)probes.get(probeID);
				cMap.put(customerID,(String)probeDetails.get("DISPLAYNAME"));
			}
		}
		return cMap;
	}

	/**
	 * Adds key "0" with a localized label, customer-based on MSP central and site-based otherwise,
	 * alongside the real IDs.
	 */
	public Map getCustomerMapForWidget()
	{
		Map cMap=getCustomerMap();
		if(NmsUtil.isMSPCentral)
		{
			cMap.put("0",NmsUtil.GetString("webclient.settings.customer.all"));
		}
		else
		{
			cMap.put("0",NmsUtil.GetString("webclient.mapdata.view.Site"));
		}
		return cMap;
	}

	/**
	 * The long is turned into a string, for example 12 into "12", because the site keys are stored
	 * as strings.
	 */
	public String getCustomerDisplayName(long customerID){
		HashMap probe = (HashMap)this.probes.get((String)this.customerVsProbeID.get(customerID+""));
		return (String)probe.get("DISPLAYNAME");
	}

	public Vector getAllProbeNames(){
		Vector names = new Vector();
		Iterator iterator = probes.values().iterator();
		while(iterator.hasNext()){
			HashMap pDetails = (HashMap)iterator.next();
			names.addElement((String)pDetails.get("NAME"));
		}
		return names;
	}

	public Map getProbeNameVsDisplayName(){
		Map nameVsDisplay = new HashMap();
		Iterator iterator = probes.values().iterator();
		while(iterator.hasNext()){
			HashMap pDetails = (HashMap)iterator.next();
			nameVsDisplay.put(pDetails.get("NAME").toString(), pDetails.get("DISPLAYNAME").toString());
		}	
		return nameVsDisplay;
	}

	/**
	 * The keys are parsed to Long, so lookups on the result need Long keys, not the String keys
	 * that probes uses.
	 */
	public Map getProbeIDVsDisplayName(){
		Map idVsDisplay = new HashMap();
		for(Object probeID: probes.keySet()){
			HashMap probeDetails = (HashMap)this.probes.get(probeID);
			idVsDisplay.put(Long.valueOf(probeID.toString()), probeDetails.get("DISPLAYNAME"));
		}	
		return idVsDisplay;
	}

	/**
	 * The long autoboxes to Long and matches the parsed keys; the whole map is rebuilt on every
	 * call.
	 */
	public String getProbeDisplayName(long probeID){
		return (String)getProbeIDVsDisplayName().get(probeID);
	}

	public String getProbeDisplayName(String probeName){
		Map toRet = getProbeNameVsDisplayName();
		return (String)toRet.get(probeName);
	}

	/**
	 * If the probe has no mapping, parseLong receives null and throws, and after the trace is
	 * printed the result stays 0.
	 */
	public long getCustomerIDForProbe(long probeID){
		long customerIDForProbe = 0l;
		try{
			customerIDForProbe = Long.parseLong((String)probeIDvsCustomerID.get(new String(""+probeID)));
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return customerIDForProbe;
	}

	/**
	 * Returns the ID of the first probe whose NAME matches, or 0 when none does.
	 */
	public long getProbeIDForProbeName(String probeName){
		long probeIDForProbeName = 0l;
		for(Object probeID: probes.keySet()){
			HashMap probeDetails = (HashMap)this.probes.get(probeID);
			if(((String)probeDetails.get("NAME")).equals(probeName)){
				probeIDForProbeName = Long.parseLong((String)probeDetails.get("PROBEID"));
				break;
			}
		}	
		return probeIDForProbeName;
	}

	public String getProbeName(String probeID){
		String probeName = null;
		if(probes.containsKey(probeID)) {
			HashMap probe = (HashMap)this.probes.get(probeID);
			return (String)probe.get("NAME");
		}
		return probeName;
	}

	/**
	 * An unknown name yields probe ID 0, which is then looked up as the key "0".
	 */
	public long getCustomerIDVsProbeName(String probeName){
		long probe_id = getProbeIDForProbeName(probeName);
		return getCustomerIDForProbe(probe_id);
	}

	/**
	 * Builds a fresh Vector of all names on each call and searches it linearly.
	 */
	public boolean isValidRegion(String region)
	{
		Vector regions = getAllProbeNames();
		if(regions.contains(region))
		{
			return true;
		}
		return false;
	}

	public List<String> getAllCustomerIDs() {
		List<String> customerIDs = new ArrayList<String>();
		Iterator iterator = customers.keySet().iterator();
		while(iterator.hasNext()){
			customerIDs.add((String)iterator.next());
		}	
		return customerIDs;
	}

	/**
	 * The alias columns are pasted into the SQL text as given. With the MSP flag on central and no
	 * second column, it joins CustomerInfo and exposes CUSTOMERNAME as both name columns. With a
	 * second column, it matches both site and probe, using LEFT only when leftJoinNeeded is set.
	 * In every other case it is an INNER join on SITEID, and leftJoinNeeded is ignored.
	 */
	public String getProbeJoin(String aliasColumn, boolean fetchCustomerForMSP, boolean leftJoinNeeded, String secondCriteriaAliasColumn){
		if(fetchCustomerForMSP && NmsUtil.isMSPCentral){
			if(secondCriteriaAliasColumn == null) {
				return " INNER JOIN (SELECT CUSTOMERNAME as PROBENAME, CUSTOMERNAME as PROBEDISPLAYNAME,CUSTOMERID AS SITEID FROM CustomerInfo) as ProbeDetails ON "+"ProbeDetails.SITEID="+aliasColumn+" ";
			} else {
				if(leftJoinNeeded) {
					return "LEFT JOIN (SELECT NAME AS PROBENAME, DISPLAYNAME AS PROBEDISPLAYNAME, MOID AS PROBEID, SITEID FROM ManagedObject WHERE TYPE='Region') as PROBEDETAILS ON "+"PROBEDETAILS.SITEID = "+aliasColumn+" AND PROBEDETAILS.PROBEID = "+ secondCriteriaAliasColumn +" ";
				}
				return "INNER JOIN (SELECT NAME AS PROBENAME, DISPLAYNAME AS PROBEDISPLAYNAME, MOID AS PROBEID, SITEID FROM ManagedObject WHERE TYPE='Region') as PROBEDETAILS ON "+"PROBEDETAILS.SITEID = "+aliasColumn+" AND PROBEDETAILS.PROBEID = "+ secondCriteriaAliasColumn +" ";
			}
		} else {
			return " INNER JOIN (SELECT NAME as PROBENAME,DISPLAYNAME as PROBEDISPLAYNAME,MOID as PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails ON "+"ProbeDetails.SITEID="+aliasColumn+" ";
		}
	}


	/**
	 * Same cases as getProbeJoin, except that the two site-only branches use LEFT JOIN, so rows
	 * without a matching customer or region are kept.
	 */
	public String getAlertProbeJoin(String aliasColumn, boolean fetchCustomerForMSP, boolean leftJoinNeeded, String secondCriteriaAliasColumn){
		if(fetchCustomerForMSP && NmsUtil.isMSPCentral){
			if(secondCriteriaAliasColumn == null) {
				return " LEFT JOIN (SELECT CUSTOMERNAME as PROBENAME, CUSTOMERNAME as PROBEDISPLAYNAME,CUSTOMERID AS SITEID FROM CustomerInfo) as ProbeDetails ON "+"ProbeDetails.SITEID="+aliasColumn+" ";
			} else {
				if(leftJoinNeeded) {
					return "LEFT JOIN (SELECT NAME AS PROBENAME, DISPLAYNAME AS PROBEDISPLAYNAME, MOID AS PROBEID, SITEID FROM ManagedObject WHERE TYPE='Region') as PROBEDETAILS ON "+"PROBEDETAILS.SITEID = "+aliasColumn+" AND PROBEDETAILS.PROBEID = "+ secondCriteriaAliasColumn +" ";
				}
				return "INNER JOIN (SELECT NAME AS PROBENAME, DISPLAYNAME AS PROBEDISPLAYNAME, MOID AS PROBEID, SITEID FROM ManagedObject WHERE TYPE='Region') as PROBEDETAILS ON "+"PROBEDETAILS.SITEID = "+aliasColumn+" AND PROBEDETAILS.PROBEID = "+ secondCriteriaAliasColumn +" ";
			}
		} else {
			return " LEFT JOIN (SELECT NAME as PROBENAME,DISPLAYNAME as PROBEDISPLAYNAME,MOID as PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails ON "+"ProbeDetails.SITEID="+aliasColumn+" ";
		}
	}

	/**
	 * Plain site-based probe join, with no customer lookup and no second criterion.
	 */
	public String getProbeJoin(String aliasColumn){
		return getProbeJoin(aliasColumn,false);
	}

	public String getProbeJoin(String aliasCoumn, boolean fetchCustomerForMSP){
		return getProbeJoin(aliasCoumn, fetchCustomerForMSP,false,null);
	}

	/**
	 * Returns true only when a probe with this NAME has a numeric SITEID equal to customerID.
	 */
	public boolean isProbeExistForCustomer(Long customerID, String probeName) {
		if(customerID == null || probeName == null){
			return false;
		}
		try{
			for(Object id: probes.keySet()){
				HashMap map = (HashMap)this.probes.get(id);
				String name = String.valueOf(map.get("NAME"));
				String siteID = String.valueOf(map.get("SITEID"));
				if(probeName.equals(name)){
					// A non-numeric SITEID throws here; the catch ends the whole scan, and the
					// method returns false.
					long custID = Long.valueOf(siteID);
					if(custID == customerID){
						return true;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}	
		return false;
	}

	/**
	 * Changes STATUS in the shared detail map, so the new value is visible through every reference
	 * handed out earlier. An unknown name resolves to ID 0; unless a probe is keyed "0", no
	 * details are found and the exception is only printed.
	 */
	public void updateProbeStatusCache(String probeName, boolean status) {
		try{
		long probeId = getProbeIDForProbeName(probeName);
		HashMap probeDetails = (HashMap) probes.get(String.valueOf(probeId));
		probeDetails.put("STATUS", status);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public boolean isWindowsProbe(String probeName)
	{

		long probeID = getProbeIDForProbeName(probeName);
		HashMap pDetails = (HashMap) probes.get("" + probeID);
		boolean isWindows = (Boolean) (pDetails.get("ISWINDOWS"));
		return isWindows;
	}

	/**
	 * The unmodifiable view blocks writes through it but still reflects later changes, such as
	 * those from updateProbeStatusCache.
	 */
	public Map getProbeMapByProbeName(String probeName) {
		for(HashMap pDetails: (Collection<HashMap>)probes.values()){
			String name = String.valueOf(pDetails.get("NAME"));
			if(probeName.equals(name)){
				return Collections.unmodifiableMap(pDetails);
			}
		}
		return null;
	}

	/**
	 * String.valueOf turns a missing DISPLAYNAME or SITEID into "null" instead of throwing, so
	 * such a probe simply does not match.
	 */
	public boolean isProbeDisplayNameExistForCustomer(String customerID, String displayName) {
		if(customerID == null || displayName == null){
			return false;
		}
		try
		{
			Iterator iterator = probes.values().iterator();
			while (iterator.hasNext())
			{
				HashMap pDetails = (HashMap) iterator.next();
				String name = String.valueOf(pDetails.get("DISPLAYNAME"));
				String custID = String.valueOf(pDetails.get("SITEID"));
				if ((displayName.equals(name)) && (customerID.equals(custID)))
				{
					return true;
				}

			}
		}
		catch (Exception e) {

			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Delegates to getProbeList, so "-1" returns the names of every probe.
	 */
	public List<String> getProbeNameList(String customerID){
		List<HashMap> probes = getProbeList(customerID);
		List<String> names = new ArrayList<String>();
		for(HashMap probe :probes){
			names.add((String)probe.get("NAME"));
		}
		return names;
	}

	/**
	 * Returns the NAME of the first probe whose DISPLAYNAME matches, or null when none does.
	 */
	public String getProbeNameFromDisplayName(String probeDisplayName)
	{
		String probeName = null;
		for(Object probeID: probes.keySet()){

			HashMap probeDetails = (HashMap)this.probes.get(probeID);
			if(probeDetails.get("DISPLAYNAME").equals(probeDisplayName))
			{
				probeName = (String)probeDetails.get("NAME");
				break;
			}
		}
		return probeName;
	}
	
	/**
	 * An unknown customer ID makes the lookup throw; the trace is printed and "" is returned.
	 */
	public String getCustomerName(String customerID){
		String customerName = "";
		try{
			customerName = ((HashMap)customers.get(customerID)).get("CUSTOMERNAME").toString();
		}catch(Exception e){
			e.printStackTrace();
		}
		return customerName;
	}

	/**
	 * Resolves the customer name to its ID first, then matches the display name only among that
	 * customer's probes.
	 */
	public String getProbeNameFromDisplayName(String customerName, String displayName)
	{
		String customerID = getCustomerIdFromCustomerName(customerName);
		if(customerID == null || displayName == null){
			return null;
		}
		try{
			Iterator<Map> iterator = probes.values().iterator();
			while (iterator.hasNext()) {
				Map pDetails = iterator.next();
				String name = String.valueOf(pDetails.get("DISPLAYNAME"));
				String custID = String.valueOf(pDetails.get("SITEID"));
				if ((displayName.equals(name)) && (customerID.equals(custID))) {
					return String.valueOf(pDetails.get("NAME"));
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the ID of the first customer whose name matches; a null or empty name returns null
	 * without scanning.
	 */
	public String getCustomerIdFromCustomerName(String customerName) {
		if(customerName == null || "".equals(customerName)){
			return null;
		}
		try{
			Iterator<Map> iterator = customers.values().iterator();
			while (iterator.hasNext()) {
				Map customer = iterator.next();
				String name = String.valueOf(customer.get("CUSTOMERNAME"));
				if (customerName.equals(name)) {
					return String.valueOf(customer.get("CUSTOMERID"));
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
