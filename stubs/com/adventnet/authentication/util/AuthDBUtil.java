/* Stand-in for the host's account store: the login (AaaLogin) and its account for a service (AaaAccount, AaaService)
   read from the role's database; a DataObject without them when no such account is stored. */
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class AuthDBUtil
{
	public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(new Table("AaaLogin"));
		query.addSelectColumn(new Column("AaaLogin", "*"));
		query.addSelectColumn(new Column("AaaAccount", "*"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaService", new String[] {"SERVICE_ID"}, new String[] {"SERVICE_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)
			.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL))
			.and(new Criteria(new Column("AaaService", "NAME"), serviceName, QueryConstants.EQUAL)));
		return DataAccess.get(query);
	}
}
