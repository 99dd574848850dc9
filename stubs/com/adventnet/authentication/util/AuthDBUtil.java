/* Plain stand-in for the host's account store: no account is found, so an SSO login is refused. */
package com.adventnet.authentication.util;

import com.adventnet.persistence.DataObject;

public class AuthDBUtil
{
	public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws Exception
	{
		return null;
	}
}
