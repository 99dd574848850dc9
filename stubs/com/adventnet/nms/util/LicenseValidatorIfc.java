/* Stand-in for the hosting server's licence-validator hook interface (answers as an unlicensed copy: it declares no grant). */
package com.adventnet.nms.util;

public interface LicenseValidatorIfc
{
	boolean isProbeServer();

	boolean downloadAndValidateLicense();
}
