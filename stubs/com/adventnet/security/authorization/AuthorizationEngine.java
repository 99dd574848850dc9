/* Stand-in for the host's authorization engine API type (registered as "NmsAuthEngineAPI"). */
package com.adventnet.security.authorization;

public interface AuthorizationEngine
{
	boolean isAuthorized(String userName, String resource, String operation) throws Exception;
}
