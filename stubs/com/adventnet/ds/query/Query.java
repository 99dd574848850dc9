/* Stand-in for the host's query type: common supertype of the select, update and delete queries. */
package com.adventnet.ds.query;

import java.io.Serializable;

public interface Query extends Serializable
{
}
