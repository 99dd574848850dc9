/* Plain stand-in for the host's MSP customer selection (no customer selected): only lets the project's code run. */
package com.adventnet.me.itom.framework.msp;

public class CustomerSelection
{
	public static CustomerSelection getCustomerSelection()
	{
		return null;
	}

	public long getSelCustomerId()
	{
		return -1;
	}

	public long getRegionId()
	{
		return -1;
	}
}
