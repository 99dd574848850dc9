package com.me.opmanager.adsf;

import com.manageengine.ads.fw.api.RestAPIAuthorization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Every request passes; the request is not inspected.
 */
public class APIAuthorization implements RestAPIAuthorization {
    public boolean isAuthorized(final HttpServletRequest request) throws Exception {
        return true;
    }
    
    /**
     * No per-request state is held, so there is nothing to release.
     */
    public void cleanupTask(final HttpServletRequest request, final HttpServletResponse response) {
    }
}
