/* Stand-in for the hosting server's service interface: the host creates, starts, stops and destroys each service. */
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service
{
	void create(DataObject serviceDO) throws Exception;

	void start() throws Exception;

	void stop() throws Exception;

	void destroy() throws Exception;
}
