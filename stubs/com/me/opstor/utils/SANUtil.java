/* Plain stand-in for the storage module's utility: the module is absent, so no category is a storage type. */
package com.me.opstor.utils;

import java.util.Collections;
import java.util.List;

public class SANUtil
{
	public static final List<String> storageTypes = Collections.emptyList();
}
