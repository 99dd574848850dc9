/* Stand-in for the hosting server's SNMP node object. */
package com.adventnet.nms.topodb;

public class SnmpNode extends Node
{
	private static final long serialVersionUID = 1L;
}
