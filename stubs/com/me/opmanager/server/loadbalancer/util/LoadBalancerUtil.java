/* Plain stand-in for the hosting server's load-balancer cache: only lets the project's code run. */
package com.me.opmanager.server.loadbalancer.util;

public class LoadBalancerUtil
{
	private static final LoadBalancerUtil INSTANCE = new LoadBalancerUtil();

	public static LoadBalancerUtil getInstance()
	{
		return INSTANCE;
	}

	public void addKempLBCache(String name, long moId)
	{
	}

	public void addLBCache(String name, long moId)
	{
	}
}
