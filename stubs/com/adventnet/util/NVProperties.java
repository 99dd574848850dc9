/* Plain stand-in for the host's name/value properties type: the project only names the class. */
package com.adventnet.util;

import java.io.Serializable;

public class NVProperties implements Serializable
{
}
