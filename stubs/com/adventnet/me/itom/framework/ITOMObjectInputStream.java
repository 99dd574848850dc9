/* Stand-in for the hosting server's restricted ObjectInputStream: it resolves only allowed classes. Allowed are the names
   given to setClassName (a class, its nested classes, or a package prefix), the java.lang value types, the common
   java.util collections, the framework's own envelope (fw.DataObject, which every batch of data carries), and arrays of allowed or primitive types; the JDK's own copy of Xerces (com.sun.org.apache.xerces.internal) counts as
   org.apache.xerces. Others fail with InvalidClassException. */
package com.adventnet.me.itom.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ITOMObjectInputStream extends ObjectInputStream
{
	private static final Set<String> BASIC = Set.of("java.lang.Object", "java.lang.String", "java.lang.Boolean",
			"java.lang.Byte", "java.lang.Character", "java.lang.Short", "java.lang.Integer", "java.lang.Long",
			"java.lang.Float", "java.lang.Double", "java.lang.Number", "java.lang.Enum", "java.util.Vector",
			"java.util.Hashtable", "java.util.Properties", "java.util.HashMap", "java.util.LinkedHashMap",
			"java.util.TreeMap", "java.util.ArrayList", "java.util.LinkedList", "java.util.HashSet",
			"java.util.LinkedHashSet", "java.util.TreeSet", "java.util.Date",
			"com.me.opmanager.extranet.remote.communication.fw.DataObject");

	private final List<String> allowed = new ArrayList<>();

	public ITOMObjectInputStream(InputStream in) throws IOException
	{
		super(in);
	}

	public void setClassName(String className)
	{
		allowed.add(className);
	}

	public void setClassName(String[] classNames)
	{
		allowed.addAll(Arrays.asList(classNames));
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		String name = desc.getName();
		if (!isAllowed(name))
		{
			throw new InvalidClassException(name, "Unauthorized resolveClass() for class");
		}
		return super.resolveClass(desc);
	}

	private boolean isAllowed(String name)
	{
		int dims = 0;
		while (dims < name.length() && name.charAt(dims) == '[')
		{
			dims++;
		}
		if (dims > 0)
		{
			if (name.charAt(dims) != 'L')
			{
				return true;
			}
			name = name.substring(dims + 1, name.length() - 1);
		}
		// the JDK's DOM is Xerces under another package name
		name = name.replace("com.sun.org.apache.xerces.internal.", "org.apache.xerces.");
		if (BASIC.contains(name))
		{
			return true;
		}
		for (String a : allowed)
		{
			if (name.equals(a) || name.startsWith(a + ".") || name.startsWith(a + "$"))
			{
				return true;
			}
		}
		return false;
	}
}
