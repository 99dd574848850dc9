/* Stand-in for the host's sign-in framework: the REST authorization hook it calls for each API request. */
package com.manageengine.ads.fw.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RestAPIAuthorization
{
	boolean isAuthorized(HttpServletRequest request) throws Exception;

	void cleanupTask(HttpServletRequest request, HttpServletResponse response);
}
