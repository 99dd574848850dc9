/* Stand-in for the host's authorization admin API type (registered as "NmsAuthAdminAPI"). */
package com.adventnet.security.authorization;

import java.util.Vector;

public interface AuthorizationAdmin
{
	void addOperation(String operationName, String parentOperation) throws Exception;

	Vector getAllOperations() throws Exception;
}
