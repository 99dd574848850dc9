/* Stand-in for the hosting server's interface of a role's main process (central or probe back end). */
package com.adventnet.nms.util;

public interface RunProcessInterface
{
	void callMain(String[] args);

	boolean isInitialized();

	void shutDown();
}
