package com.me.opmanager.adsf;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.manageengine.ads.fw.api.RestAPIAuthorization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class APIAuthorization implements RestAPIAuthorization {
    public boolean isAuthorized(final HttpServletRequest request) throws Exception {
        // A caller is known by a logged-in principal or by an apiKey held in the API cache, as in
        // EERequestHandler.
        return request.getUserPrincipal() != null || ITOMCacheUtil.getInstance().get("apicache", request.getParameter("apiKey")) != null;
    }
    
    public void cleanupTask(final HttpServletRequest request, final HttpServletResponse response) {
    }
}
