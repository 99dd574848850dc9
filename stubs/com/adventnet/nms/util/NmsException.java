/* Stand-in for the hosting server's general exception. */
package com.adventnet.nms.util;

public class NmsException extends Exception
{
}
