/* Stand-in for the storage module's licence checker: answers as an unlicensed copy (module absent, no disk counted). */
package com.me.opstor.license;

public class SANLicenseChecker
{
	private static final SANLicenseChecker INSTANCE = new SANLicenseChecker();

	public static SANLicenseChecker getInstance()
	{
		return INSTANCE;
	}

	public int getCountOfAddedDisks()
	{
		return 0;
	}

	public Long getDiskCountForElementBasedLicense(boolean managedOnly)
	{
		return 0L;
	}
}
