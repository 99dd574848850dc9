/*
 * Holds one process-wide HTTP proxy setting and applies it to outgoing URL connections. Settings
 * load once, when getInstance first builds the singleton, from the first source found: environment
 * variables flagged by isProxyEnabled, then the EEPROXYSERVERDETAILS table (only while
 * ignoreProbeRegistration is true), then ProxyServer.properties under the working directory's
 * conf/OpManager folder. The loaded values live in the static proxyServerProps, which every query
 * method reads. populateProxyInDB and deleteProxyFromDB rewrite the table and then refresh or
 * clear that cache. setProxyPropsInJVM and removeProxyFromJVM copy the same keys into or out of a
 * map the caller supplies.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.security.authorization.Coding;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class EEProxyServerUtil {

	private String propFileName = System.getProperty("user.dir", "") + File.separator + "conf" + File.separator + "OpManager" + File.separator +"ProxyServer.properties"; 
	/**
	 * Shared cache of host, port, username, password and status. It is null until a source loads,
	 * and empty after an empty file; isProxyEnabled treats both as no proxy.
	 */
	private static Properties proxyServerProps = null;
	private static EEProxyServerUtil instance = null;
	
	/**
	 * Read only while loading: when false, the table is skipped as a source and proxy settings
	 * taken from the file are not copied into it.
	 */
	public static boolean ignoreProbeRegistration = true;
	
	private EEProxyServerUtil()
	{
		loadProxyServerProps();
	}
	
	/**
	 * The first call builds the instance and loads the settings; later calls return it without
	 * reloading, so source changes reach the cache only through populateProxyInDB or
	 * deleteProxyFromDB.
	 */
	public static EEProxyServerUtil getInstance()
	{
		if( instance == null )
		{
			instance = new EEProxyServerUtil();
		}
		return instance;
	}
	
	/**
	 * Tries the sources in priority order and stops at the first match. For the file, the stored
	 * password is decoded with Coding.convertFromBase and status is forced to "true", since the
	 * file has no flag of its own. An empty file returns early, leaving an empty set that counts
	 * as disabled. A failed read is logged, and whatever was loaded still goes to updateInDB.
	 */
	private void loadProxyServerProps()
	{	
		File proxyFile = new File(propFileName);
		if( isProxyDetailsInJVM() ){
			loadProxyFromJVM();
		}
		else if (ignoreProbeRegistration && isProxyDetailsInDB()) {
			loadProxyFromDB();
		}
		else if( proxyFile.exists() ){
			try 
			{
				proxyServerProps = new Properties();
				try (FileInputStream propStream = new FileInputStream(propFileName)) {
					proxyServerProps.load(propStream);
				}
				
				if( proxyServerProps.size() == 0 )
				{
					NmsLogMgr.MISCUSER.log("[EE PROXY]Probe will connect with central without proxy.", 2);
					return;
				}
				String encryptedPassword = proxyServerProps.getProperty("password");
				if( proxyServerProps != null && encryptedPassword != null){
					proxyServerProps.setProperty("password", Coding.convertFromBase(encryptedPassword));
				}
				proxyServerProps.setProperty("status", "true");
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				NmsLogMgr.MISCUSER.fail("[EE PROXY] Exception loading Proxy server properties."+propFileName, e);
			}
			// Copies the file settings into the table so the next load finds them there, ahead of
			// the file.
			if( ignoreProbeRegistration)
				{updateInDB();}
			return;
		}
	}
	
	/**
	 * Acts only when the cached settings are enabled. populateProxyInDB inserts a row only if the
	 * properties file still exists, and the file is then marked for removal at JVM exit, leaving
	 * the table as the lasting copy. Any failure, including a missing database connection, is
	 * logged and swallowed.
	 */
	public void updateInDB() {
		if( isProxyEnabled() ){
			try {
				File proxyFile = new 	File(propFileName);
					boolean deleteProxyFile = populateProxyInDB();//insert into DB & delete the ProxyServer.properties on exit
					if( deleteProxyFile )
					{
						proxyFile.deleteOnExit(); 
					}
				}
			catch (Exception ex) 
			{	
				OpManagerLogger.DISTOUT.log("[EE PROXY]Error in fetching table details.No DB connection.", 3);
			}
		}
		else
		{
			OpManagerLogger.DISTOUT.log("Probe will try to connect directly with central server ", 3);
		}
	}
	
	/**
	 * A failure is printed and leaves the previous cache in place; an empty table sets the cache
	 * to null.
	 */
	private void loadProxyFromDB()
	{
		try {
			proxyServerProps = getProxyFromDB();
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return;
	}
	
	
	
	/**
	 * Reads only the first row of the table and maps its columns to the same keys the file uses;
	 * returns null when the table is empty. The port passes through String.valueOf, so a stored
	 * 8080 becomes "8080".
	 */
	public Properties getProxyFromDB() throws Exception {
		Properties proxyServerPropsLocal = null;
		SelectQuery proxyQuery = new SelectQueryImpl(new Table("EEPROXYSERVERDETAILS"));
		proxyQuery.addSelectColumn(new Column("EEPROXYSERVERDETAILS", "*"));
		com.adventnet.persistence.DataObject dObj = DataAccess.get(proxyQuery);
		
		if( dObj != null && ! dObj.isEmpty() )
		{
			proxyServerPropsLocal = new Properties();
			Row pRow = dObj.getRow("EEPROXYSERVERDETAILS");
			proxyServerPropsLocal.setProperty("host", (String)pRow.getOriginalValue("PROXYHOST"));
			proxyServerPropsLocal.setProperty("port", String.valueOf(pRow.getOriginalValue("PROXYPORT")));
			proxyServerPropsLocal.setProperty("username", (String)pRow.getOriginalValue("PROXYUSERNAME"));
			proxyServerPropsLocal.setProperty("password", (String)pRow.getOriginalValue("PROXYPASSWORD"));
			proxyServerPropsLocal.setProperty("status", (String)pRow.getOriginalValue("STATUS"));
		}
		return proxyServerPropsLocal;
	}
	
	/**
	 * Removes every row, then clears the cache so isProxyEnabled reports false; if the query or a
	 * delete throws, the cache is kept.
	 */
	public void deleteProxyFromDB()
	{
		try 
		{
			SelectQuery proxyQuery = new SelectQueryImpl(new Table("EEPROXYSERVERDETAILS"));
			proxyQuery.addSelectColumn(new Column("EEPROXYSERVERDETAILS", "*"));
			com.adventnet.persistence.DataObject dObj = DataAccess.get(proxyQuery);
			
			if( dObj != null && ! dObj.isEmpty() )
			{
				Iterator itr = dObj.getRows("EEPROXYSERVERDETAILS");
				while(itr.hasNext())
				{
					Row r = (Row)itr.next();
					DataAccess.delete(r);
				}
			}
			proxyServerProps = null;
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	private void loadProxyFromJVM()
	{
		try {
			proxyServerProps = new Properties();
			proxyServerProps.setProperty("host",System.getenv("PROXYHOST"));
			proxyServerProps.setProperty("port",System.getenv("PROXYPORT"));
			proxyServerProps.setProperty("username",(System.getenv("PROXYUSERNAME")!=null)?System.getenv("PROXYUSERNAME"):"");
			proxyServerProps.setProperty("password",(System.getenv("PROXYPASSWORD")!=null)?System.getenv("PROXYPASSWORD"):"");
			// Missing user name or password become empty strings; an unset host or port makes
			// setProperty throw, leaving proxyServerProps with only the keys set before it.
			proxyServerProps.setProperty("status",System.getenv("isProxyEnabled"));
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * The check reads this process's own environment, not env, so keys are removed from env only
	 * when this JVM itself has isProxyEnabled set to "true".
	 */
	public void removeProxyFromJVM(Map env)
	{
		if( isProxyDetailsInJVM() )
		{
			env.remove("isProxyEnabled");
			env.remove("PROXYHOST");
			env.remove("PROXYPORT");
			env.remove("PROXYUSERNAME");
			env.remove("PROXYPASSWORD");
		}
	}
	
	/**
	 * Builds the row from the cached settings, which on the file path already hold the decoded
	 * password; user name and password default to empty strings. Returns true only when the file
	 * exists and the insert succeeded, which tells updateInDB to schedule the file's deletion.
	 */
	private boolean populateProxyInDB() throws Exception
	{
		File proxyFile = new 	File(propFileName);
		if( proxyFile.exists() )
		{
			com.adventnet.persistence.DataObject addProxyDO = new WritableDataObject();
			Row pRow = new Row("EEPROXYSERVERDETAILS");
			pRow.set("PROXYHOST",proxyServerProps.getProperty("host"));
			pRow.set("PROXYPORT",proxyServerProps.getProperty("port"));
			pRow.set("PROXYUSERNAME",proxyServerProps.getProperty("username", ""));
			pRow.set("PROXYPASSWORD",proxyServerProps.getProperty("password", ""));
			pRow.set("STATUS","true");
			addProxyDO.addRow(pRow);
			DataAccess.add(addProxyDO);
			return true;
		}
		return false;
	}
	
	/**
	 * Replaces any existing rows with one new row, then reloads the cache from the table so
	 * getProxy reflects it at once. A null user name or the marker "OpmEENoProxyCheck" stores
	 * blank credentials, which isProxyAuthorizationNeeded reads as no authentication. Status is
	 * stored as the text "true" or "false".
	 */
	public void populateProxyInDB(String proxyHost, String proxyPort,String proxyUserName, String proxyPassword, boolean status) throws Exception {
		deleteProxyFromDB();
		com.adventnet.persistence.DataObject addProxyDO = new WritableDataObject();
		Row pRow = new Row("EEPROXYSERVERDETAILS");
		pRow.set("PROXYHOST",proxyHost);
		pRow.set("PROXYPORT",proxyPort);
		if( proxyUserName != null && !proxyUserName.equals("OpmEENoProxyCheck") ){
			pRow.set("PROXYUSERNAME",proxyUserName);
			pRow.set("PROXYPASSWORD",proxyPassword);
		}
		else{
			pRow.set("PROXYUSERNAME", "");
			pRow.set("PROXYPASSWORD", "");
		}
		if( status ){
			pRow.set("STATUS","true");
		}
		else{
			pRow.set("STATUS","false");
		}
		addProxyDO.addRow(pRow);
		DataAccess.add(addProxyDO);
		loadProxyFromDB();
	}
	
	/**
	 * Any row counts, whatever its status; a query failure counts as no row, so loading falls
	 * through to the file.
	 */
	private boolean isProxyDetailsInDB()
	{
		try
		{
			com.adventnet.persistence.DataObject dObj = DataAccess.get("EEPROXYSERVERDETAILS", (Criteria) null);
			if( dObj != null && ! dObj.isEmpty() ){
				return true;
			}
			return false;
		}
		catch ( Exception ex) 
		{
			ex.printStackTrace();	
			return false;
		}
	}
	
	/**
	 * Only the exact, case-sensitive value "true" selects this source; "TRUE" or "yes" does not.
	 */
	private boolean isProxyDetailsInJVM()
	{
		String isProxyEnabled = System.getenv("isProxyEnabled");
			if( (isProxyEnabled != null)  && (isProxyEnabled.equals("true")) )
				return true;
		return false;
		
	}
	
	/**
	 * Builds an HTTP proxy from the cached host and port; for example, port "8080" gives an
	 * address on port 8080, and a non-numeric port makes parseInt throw NumberFormatException.
	 * When disabled, callers get Proxy.NO_PROXY and connect directly.
	 */
	public  Proxy getProxy()
	{
		if( isProxyEnabled() )
		{
			String proxyHost = proxyServerProps.getProperty("host");
			int    proxyPort = Integer.parseInt(proxyServerProps.getProperty("port"));
			return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
		}
		
		return Proxy.NO_PROXY;
	}
	
	/**
	 * Adds the header only when both user name and password are non-empty; for example, user u
	 * with password p joins to "u:p" and is sent as "Basic dTpw".
	 */
	public void setProxyAuthorizationHeader( URLConnection conn )
	{
		if( isProxyEnabled() && isProxyAuthorizationNeeded() )
		{
			String credentials = getBasicAuthorizationString(proxyServerProps.getProperty("username"), proxyServerProps.getProperty("password"));
			conn.setRequestProperty("Proxy-Authorization", credentials);
			
		}
	}
	
	private String getBasicAuthorizationString(String username, String password)
	{
		String credentials = username + ":" + password;
		// getBytes uses the platform default charset, so non-ASCII credentials may encode
		// differently on different platforms.
		return "Basic " + new String(Base64.getEncoder().encode(credentials.getBytes()));
	}
	
	/**
	 * Status must equal "true" exactly. Any non-empty cache must carry a status entry, because its
	 * value is dereferenced without a null check.
	 */
	public boolean isProxyEnabled()
	{
		if( proxyServerProps != null && ! proxyServerProps.isEmpty() && proxyServerProps.getProperty("status").equals("true") )
			return true;
		
		return false;
	}
	
	/**
	 * Dereferences the cache without a null check, so call it only after isProxyEnabled returns
	 * true.
	 */
	public boolean isProxyAuthorizationNeeded()
	{
		if( proxyServerProps.getProperty("username") != null && ! proxyServerProps.getProperty("username").equals("") &&
			proxyServerProps.getProperty("password") != null && ! proxyServerProps.getProperty("password").equals(""))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Hands out a copy so that changes made by callers do not reach the shared cache.
	 */
	public Properties getProxyServerProps()
	{
		if( proxyServerProps == null )
			return null;
		
		return (Properties) proxyServerProps.clone();
	}
	
	/**
	 * Writes the same variable names that loadProxyFromJVM and removeProxyFromJVM use, with
	 * missing values as empty strings; nothing is written when the proxy is disabled.
	 */
	public void setProxyPropsInJVM(Map env)
	{
		if( isProxyEnabled() )
		{
			env.put("isProxyEnabled", "true");
			env.put("PROXYHOST", (proxyServerProps.getProperty("host")!=null)?proxyServerProps.getProperty("host"):"");
			env.put("PROXYPORT", (proxyServerProps.getProperty("port")!=null)?proxyServerProps.getProperty("port"):"");
			env.put("PROXYUSERNAME", (proxyServerProps.getProperty("username")!=null)?proxyServerProps.getProperty("username"):"");
			env.put("PROXYPASSWORD", (proxyServerProps.getProperty("password")!=null)?proxyServerProps.getProperty("password"):"");
		}
	}

	/**
	 * Unlike getProxyServerProps, this returns the live shared object and needs no instance, so it
	 * is null until getInstance has loaded a source.
	 */
	public static Properties getProxyProps() {
		return proxyServerProps;
	}
}
