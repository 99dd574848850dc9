/* Stand-in for the hosting server's tree node: a name, attributes and child nodes. */
package com.adventnet.nms.util;

import java.util.Hashtable;
import java.util.Vector;

public class XMLNode
{
	private final String nodeName;
	private final Hashtable<String, Object> attributes = new Hashtable<>();
	private final Vector<XMLNode> children = new Vector<>();

	public XMLNode(String nodeName)
	{
		this.nodeName = nodeName;
	}

	public String getNodeName()
	{
		return nodeName;
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public Hashtable getAttributeList()
	{
		return attributes;
	}

	public Vector getChildNodes()
	{
		return children;
	}

	public boolean isLeaf()
	{
		return children.isEmpty();
	}
}
