/* Stand-in for the host's authorization operation record type (returned by AuthorizationAdmin.getAllOperations). */
package com.adventnet.security.authorization;

public interface OperationObject
{
	String getOperationName();
}
