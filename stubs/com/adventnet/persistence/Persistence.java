/* Stand-in for the host's persistence service object: hands each call on to DataAccess. */
package com.adventnet.persistence;

import com.adventnet.ds.query.SelectQuery;

public class Persistence
{
	public DataObject constructDataObject()
	{
		return DataAccess.constructDataObject();
	}

	public DataObject get(SelectQuery query) throws DataAccessException
	{
		return DataAccess.get(query);
	}

	public DataObject add(DataObject dobj) throws DataAccessException
	{
		return DataAccess.add(dobj);
	}
}
