/*
 * Forwards module messages to a central server and tracks which central sessions have registered
 * for each module. The static registration methods, fed by API paths through
 * addCentralSessionIDBasedOnAPI, fill a shared module-to-session map. sendData checks that map
 * before forwarding a message. Messages go over the NCProvider websocket or, once that connection
 * has failed, as a Java-serialized HashMap POSTed to a servlet on the host given by
 * NOCServerCommAPI. sendClientData handles the other direction: it hands data received from a
 * probe to PNSProvider for the sessions of the named module.
 */
package com.me.opmanager.itomee.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.manageengine.server.pns.PNSProvider;
import com.manageengine.server.websocket.NCProvider;
import com.manageengine.server.websocket.NSUtil;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class EEWSNotifier {
	private static EEWSNotifier eewsNotifier = null;
	/**
	 * Maps a module name to the central session IDs registered for it. A list stays in the map
	 * after its last ID is removed, so an empty list and a missing key are different states.
	 */
	private static final ConcurrentHashMap<String, ArrayList<String>> CENTRAL_PNS_SESSIONS_MAP = new ConcurrentHashMap<String, ArrayList<String>>();
	
	
	/**
	 * Nine module names, the same names that addCentralSessionIDBasedOnAPI registers sessions
	 * under.
	 */
	private ArrayList<String> transferModules = new ArrayList<String>();
	private EEWSNotifier() {
		transferModules.add("networkDiscovery");
		transferModules.add("exportAdvancedReport");
		transferModules.add("RealtimeMonitors");
		transferModules.add("ncmGridRefresh");
		transferModules.add("interfaceDiscovery");
		transferModules.add("syslogViewer");
		transferModules.add("trapViewer");
		transferModules.add("opuSPM");
		transferModules.add("testCredentialReport");
	}
	
	/**
	 * Creates the single instance lazily; synchronized so that two concurrent first calls cannot
	 * build two instances.
	 */
	public static synchronized EEWSNotifier getInstance() {
		if(eewsNotifier == null) {
			eewsNotifier = new EEWSNotifier();
		}
		return eewsNotifier;
	}
	
	/**
	 * Wraps the message, module and target session into the three-key map that both transports
	 * send. A null requestedSessionID skips the session check, so the message is forwarded with no
	 * target. A non-null ID is forwarded only if it is registered for the module: ID "s1" for
	 * trapViewer is dropped unless addCentralSessionID("trapViewer","s1") ran earlier. Exceptions
	 * are logged, not rethrown.
	 */
	public void sendData(String jsonMsg,String module,String requestedSessionID){
		try {
			HashMap<String,String> dataMap = new HashMap<String,String>();
			dataMap.put("module", module);
			dataMap.put("requestedSessions", requestedSessionID);
			dataMap.put("message", jsonMsg);
			if(requestedSessionID != null && !checkIfSessionAvailable(dataMap)) {
				OpManagerLogger.MSERR.log("WSNotifier:: Data dropped since specified session is not available in session map for central server... ID="+requestedSessionID, 4);
				return;
			}
			OpManagerLogger.MSERR.log("WSNotifier:: Transferring data to central server - " + jsonMsg, 4);
			// The HTTP fallback sends the HashMap itself, while the websocket path turns it into
			// JSON and then into the map form NSUtil produces.
			if(NCProvider.getInstance().isWSConnectionFailed()){
				this.sendDataViaPersistConnection(dataMap);
			} else {
				JSONObject notifyObj = new JSONObject(dataMap);
				NCProvider.getInstance().sendMessage(NSUtil.getInstance().JSONStringToMap(notifyObj.toString()));
			}
		} catch (Exception e) {
			OpManagerLogger.MSERR.logException(e, 1);
		}
	}
	
	/**
	 * Returns the internal list itself, so changes a caller makes to it affect this instance.
	 */
	public ArrayList<String> getApplicableModules(){
		return this.transferModules;
	}
	
	/**
	 * Rebuilt on every call, so a change to the NOC protocol, host or port applies to the next
	 * fallback send.
	 */
	private String getURL() {
		return NOCServerCommAPI.getInstance().getNOCProtocol()+"://"+NOCServerCommAPI.getInstance().getNOCServerName()+":"+NOCServerCommAPI.getInstance().getNOCServerPort()+"/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.RegionalListener";
	}
	
	/**
	 * Returns false when the module has no list at all. Returns true when no session was requested
	 * or the requested ID is in the list. An empty list left behind by removals gives false for
	 * any specific ID.
	 */
	private boolean checkIfSessionAvailable(HashMap<String,String> dataMap) {
		ArrayList<String> sessionList = getSessions(dataMap.get("module"));
		if(sessionList == null) {
			return false;
		} else if(dataMap.get("requestedSessions") == null) {
			return true;
		} else if(sessionList.contains(dataMap.get("requestedSessions"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * POSTs the map to the RegionalListener servlet through the proxy from EEProxyServerUtil,
	 * sending the region ID, auth key and method=wsData as headers.
	 */
	private void sendDataViaPersistConnection(HashMap<String,String> dataMap){
		HttpsURLConnection httpsCon = null;
		HttpURLConnection httpCon = null;
		ObjectOutputStream oos = null;
		try
		{
			URL url = new URL(this.getURL());
			URLConnection urlCon = url.openConnection(EEProxyServerUtil.getInstance().getProxy());
			// Only the region ID is URL-encoded as UTF-8; authKey is sent as it is.
			urlCon.setRequestProperty("regionID", URLEncoder.encode(NOCServerCommAPI.getInstance().getRegionID(), "UTF-8"));
			urlCon.setRequestProperty("authKey", NOCServerCommAPI.getInstance().getAuthKey());
			urlCon.setRequestProperty("method", "wsData");
			urlCon.setRequestProperty("Content-Type", "application/octet-stream");
			urlCon.setRequestProperty("Keep-Alive", "max=-1, timeout=300000");
			urlCon.setRequestProperty("Connection", "Keep-Alive");
			urlCon.setRequestProperty("sun.net.http.errorstream.enableBuffering", "true");
			urlCon.setDoInput(true);
			urlCon.setDoOutput(true);
			EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(urlCon);
			// The scheme from getURL decides which connection class the connection is cast to;
			// both branches then issue the same POST.
			boolean isHTTPS = url.getProtocol().equals("https");
			if (isHTTPS){
				httpsCon = (HttpsURLConnection)urlCon;
				httpsCon.setRequestMethod("POST");
			} else {
				httpCon = (HttpURLConnection)urlCon;
				httpCon.setRequestMethod("POST");
			}
			oos = isHTTPS ? new ObjectOutputStream(httpsCon.getOutputStream())
				:new ObjectOutputStream(httpCon.getOutputStream());
			// The body is the HashMap in Java serialization format, which matches the octet-stream
			// content type rather than JSON.
			oos.writeObject(dataMap);
			oos.flush();
			oos.close();
			// getResponseCode waits for the server's reply, so the request has completed by the
			// time the code is logged.
			OpManagerLogger.MSERR.log("WSNotifier:: Response Code: "+ (isHTTPS ? httpsCon.getResponseCode() : httpCon.getResponseCode() ) +" : Data is sent to Central server - " + dataMap.get("module").toString(), 1);
		}
		catch (Exception ex)
		{
			OpManagerLogger.MSERR.logException(ex, 1);
			// disconnect is called only on failure; a successful send leaves the connection alone.
			if(httpCon != null){
				httpCon.disconnect();
			}
			if(httpsCon != null){
				httpsCon.disconnect();
			}
		}finally{
			// Covers the failure path, where the stream was opened but the close inside the try
			// was never reached.
			try {
				if(oos != null) {
					oos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Needs "message" and "module" keys; if either is missing, toString throws a
	 * NullPointerException that is not caught here. A missing requestedSessions is passed on as
	 * null.
	 */
	public void sendClientData(HashMap clientData){
		OpManagerLogger.MSERR.log("WSNotifier:: Received data from Probe " + clientData, 4);
		String jsonMsg = clientData.get("message").toString();
		String module = clientData.get("module").toString();
		String requestedSessions = (String) clientData.get("requestedSessions");
		PNSProvider.sendToSessionByModule(jsonMsg, module, requestedSessions);
	}

	/**
	 * Same as passing null as addnlParam, which makes the trap viewer path unregister and the test
	 * credential path register.
	 */
	public static void addCentralSessionIDBasedOnAPI(String apiPath,String sessionID){
		addCentralSessionIDBasedOnAPI(apiPath,sessionID,null);
	}
	
	/**
	 * Tests substrings of apiPath in order and acts on the first match only; paths that match
	 * nothing change no state. For example, "/api/discovery/stopDeviceDiscovery" removes sessionID
	 * from networkDiscovery. "/api/tools/updateTrapViewerSettings" registers it under trapViewer
	 * only when addnlParam is exactly "StartTrapviewer", and unregisters it otherwise.
	 */
	public static void addCentralSessionIDBasedOnAPI(String apiPath,String sessionID, String addnlParam){
		if (apiPath.contains("/reports/exportAdvancedReport")) {
			EEWSNotifier.addCentralSessionID("exportAdvancedReport",sessionID);
        } else if (apiPath.contains("/discovery/addDeviceDiscoveryProfile") || apiPath.contains("/discovery/editDeviceDiscoveryProfile")) {
        	EEWSNotifier.addCentralSessionID("networkDiscovery",sessionID);
        } else if (apiPath.contains("/discovery/stopDeviceDiscovery")) {
        	EEWSNotifier.removeCentralSessionID("networkDiscovery",sessionID);
        } else if (apiPath.contains("/dashboard/getWidgetData") || apiPath.contains("/device/startRealTimeTraffic") || apiPath.contains("/device/updateRealTimeTraffic") || apiPath.contains("/device/startRealTimeMonitor") || apiPath.contains("/device/updateRealTimeMonitor")) {
        	EEWSNotifier.addCentralSessionID("RealtimeMonitors",sessionID);
        } else if (apiPath.contains("/dashboard/stopRealTimeGraphs")) {
        	EEWSNotifier.removeCentralSessionID("RealtimeMonitors",sessionID);
        } else if (apiPath.contains("/ncmclient/getApiClientGrid")) {
        	EEWSNotifier.addCentralSessionID("ncmGridRefresh",sessionID);
        } else if (apiPath.contains("/ncmclient/unregisterNotification")) {
        	EEWSNotifier.removeCentralSessionID("ncmGridRefresh",sessionID);
        } else if (apiPath.contains("/tools/updateTrapViewerSettings")) {
        	if("StartTrapviewer".equals(addnlParam)) {
        		EEWSNotifier.addCentralSessionID("trapViewer",sessionID);
        	} else {
        		EEWSNotifier.removeCentralSessionID("trapViewer",sessionID);
        	}
        } else if (apiPath.contains("/admin/showViewer")) {
        	EEWSNotifier.addCentralSessionID("syslogViewer",sessionID);
        } else if (apiPath.contains("/admin/removeRequestId")) {
        	EEWSNotifier.removeCentralSessionID("syslogViewer",sessionID);
        } else if (apiPath.contains("/discovery/startInterfaceDiscovery")) {
        	EEWSNotifier.addCentralSessionID("interfaceDiscovery",sessionID);
        } else if (apiPath.contains("/discovery/addInterfaceDiscoveryProfile") || apiPath.contains("/discovery/editInterfaceDiscoveryProfile")) {
        	EEWSNotifier.addCentralSessionID("interfaceDiscovery",sessionID);
        } else if (apiPath.contains("/discovery/stopInterfaceDiscovery")) {
        	EEWSNotifier.removeCentralSessionID("interfaceDiscovery",sessionID);
        } else if (apiPath.contains("/spm/scanSwitches") || apiPath.contains("/spm/scanAllSwitches")) {
        	EEWSNotifier.addCentralSessionID("opuSPM",sessionID);
        } else if(apiPath.contains("/admin/getTestCredentialProfiles")) {
        	// Only the exact value "unRegister" removes the session; any other value, including
        	// null, registers it.
        	if(addnlParam != null && addnlParam.equals("unRegister")) {
        		EEWSNotifier.removeCentralSessionID("testCredentialReport",sessionID);
        	} else {
        		EEWSNotifier.addCentralSessionID("testCredentialReport",sessionID);
        	}
        }
	}

	/**
	 * Duplicates are kept: registering the same ID twice adds two entries, and each
	 * removeCentralSessionID call drops only one of them.
	 */
	public static void addCentralSessionID(String moduleName,String sessionID){
		// putIfAbsent makes every thread use the same list for a module, and the lists are
		// changed only while holding their own lock.
		CENTRAL_PNS_SESSIONS_MAP.putIfAbsent(moduleName, new ArrayList<String>());
		ArrayList<String> sessionList = CENTRAL_PNS_SESSIONS_MAP.get(moduleName);
		synchronized(sessionList) {
			sessionList.add(sessionID);
		}
		CENTRAL_PNS_SESSIONS_MAP.put(moduleName, sessionList);
	}

	/**
	 * Unknown modules are ignored; ArrayList.remove deletes only the first matching entry and does
	 * nothing if the ID is absent.
	 */
	public static void removeCentralSessionID(String moduleName,String sessionID){
		if(CENTRAL_PNS_SESSIONS_MAP.containsKey(moduleName)){
			ArrayList<String> sessionList = CENTRAL_PNS_SESSIONS_MAP.get(moduleName);
			synchronized(sessionList) {
				sessionList.remove(sessionID);
			}
			CENTRAL_PNS_SESSIONS_MAP.put(moduleName, sessionList);
		}
	}

	/**
	 * Returns the list stored in the map rather than a copy, or null when no session was ever
	 * registered for the module.
	 */
	public static ArrayList<String> getSessions(String moduleName){
		return CENTRAL_PNS_SESSIONS_MAP.get(moduleName);
	}
}
