/* Stand-in for the host's query construction error. */
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception
{
}
