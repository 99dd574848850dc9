/* Stand-in for the host's user ID lookup: the user of a login (AaaLogin) read from the role's database. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class MickeyLiteUtil
{
	/* -1: unknown user. */
	public static long getUserId(String loginName)
	{
		Long userId = find(new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
		return userId == null ? -1L : userId;
	}

	/* null: no such user in the domain (the SSO login is then refused). */
	public static Long getUserId(String loginName, String domainName)
	{
		return find(new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)
			.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL)));
	}

	private static Long find(Criteria criteria)
	{
		try
		{
			DataObject login = DataAccess.get("AaaLogin", criteria);
			return login.isEmpty() ? null : ((Number) login.getFirstValue("AaaLogin", "USER_ID")).longValue();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
