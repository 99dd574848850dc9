/*
 * Checks incoming API requests against a fixed list of two alarm endpoints and rewrites their
 * alarm parameters so they can be routed per probe. getParam reads the comma-separated alarmId
 * value from any URI containing "alarm". getProbeIDWithParams resolves each id through the alarm
 * cache and groups the resulting entities by probe id. setParam then wraps a request so that one
 * group's joined entities replace alarmId as the "entity" parameter.
 */
package com.me.opmanager.itomee;

import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.me.opmanager.server.cache.AlarmCache;
import com.me.opmanager.server.cache.AlarmCacheHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class EERequestUtil 
{
	/**
	 * Filled only by the constructor; isAllowedAPIS compares against these entries by exact string
	 * equality.
	 */
	private List<String> apiList = new ArrayList();
	
	public EERequestUtil(){
		apiList.add("/api/json/alarm/clearAlarm");
		apiList.add("/api/json/alarm/deleteAlarm");
	}
		
	
	public  Boolean isAllowedAPIS(HttpServletRequest request) throws Exception {
		
    	// Only the first "/client/" becomes "/", so "/client/api/json/alarm/clearAlarm" matches
    	// the list entry "/api/json/alarm/clearAlarm"; getRequestURI carries no query string.
    	String uri= request.getRequestURI().replaceFirst("/client/", "/");
    	return apiList.contains(uri);
    }
    
    public  Map<String, String> getParam(HttpServletRequest request) throws Exception {
    	
    	String paramValue="",moduleType="";
    	Map<String, String> map=new HashMap<String, String>();
    	String uri= request.getRequestURI();
    	
    	// Any URI with the substring "alarm" qualifies; for any other URI both map values are
    	// empty strings, and getProbeIDWithParams then falls to its default case and returns an
    	// empty map.
    	if(uri.contains("alarm")){
    		
    		paramValue=request.getParameter("alarmId");
    		moduleType="alarm";
    	}
    	map.put("moduleType", moduleType);
    	map.put("paramValue", paramValue);
    	return map;
    }
    
    public  Map<String, String> getProbeIDWithParams(String paramValue,String  moduleType) throws Exception {
    	
    	String probeId="-1",value="";
    	Map<String, String> probeIdWithParams=new HashMap<String, String>();
    	
    	switch(moduleType){
    	
    	// Ids with no cache entry are skipped. For example, ids "5,7" whose alarms both sit on
    	// probe 3 give {"3" -> "e5,e7"}, where e5 and e7 are the entity values returned by
    	// getEntityById.
    	case "alarm": for (String param : paramValue.split(",")) {
			   				   value = AlarmCacheHandler.getInstance().getEntityById(param);
			   				   AlarmCache enCache = AlarmCacheHandler.getInstance().getAlarmCache(value);
	
							   if (enCache != null) {
								   	 String eventType = enCache.getEventType();
									 // Probe communication alarms are the central's own ("-1").
									 probeId = ("Probe Communication Lost".equals(eventType) || "Probe Communication Reestablished".equals(eventType)) ? "-1" : Long.toString(enCache.getProbeID());
	
				   					 constructProbeIdParamMap(probeIdWithParams,probeId,value);
	
							   }
						  }
		    		 break;
		 default: break;
    	}
    	return probeIdWithParams;
    }
    
    
    /**
     * Mutates and returns the same map: the first value for a probe is stored as is, and later
     * values are appended after a comma, so "a" then "b" gives "a,b".
     */
    public  Map<String, String> constructProbeIdParamMap(Map<String, String> probeIdWithParams, String probeId, String value) {
		if (probeIdWithParams.containsKey(probeId)) {
			probeIdWithParams.put(probeId, probeIdWithParams.get(probeId) + ","+ value);
		} else {
			probeIdWithParams.put(probeId, value);
		}
		return probeIdWithParams;
	}
    
    /**
     * For "alarm", alarmId is removed and allValues becomes "entity"; for any other module type
     * the wrapper is returned with the original parameters.
     */
    public  APIServletRequestWrapper setParam(HttpServletRequest request, String probeId,String allValues, String moduleType) throws Exception {

		APIServletRequestWrapper wrappedRequest = new APIServletRequestWrapper(request);
		switch (moduleType) {
		
					case "alarm": wrappedRequest.removeParameter("alarmId");
								   wrappedRequest.setParameter("entity", allValues);
						    	    break;
						    	    
					
		 				default: break;
		 				
		}
		return wrappedRequest;
	}
    
	
}
