/* Stand-in for the host's output encoder: escapes the HTML special characters of an attribute value. */
package com.adventnet.iam.xss;

public class IAMEncoder
{
	public static String encodeHTMLAttribute(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#x27;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
