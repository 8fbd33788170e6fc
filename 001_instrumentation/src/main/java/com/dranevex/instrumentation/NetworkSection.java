/*
 * Produces one element per network interface, carrying its name, address and colon-separated
 * hardware address. The constructor is private, so instances come only from collectInterfaces,
 * which wraps the context's interface list.
 */
package com.dranevex.instrumentation;

import java.util.Vector;

final class NetworkSection extends XmlElement
{

	private static final String tagName;
	private static final String nameAttribute;
	private static final String addressAttribute;
	private static final String hardwareAddressAttribute;
	private final NetworkInterfaceInfo networkInterface;

	static
	{
		tagName = Uuid.unscramble("");
		nameAttribute = Uuid.unscramble("domn*mc");
		addressAttribute = Uuid.unscramble("");
		hardwareAddressAttribute = Uuid.unscramble("");
	}

	private NetworkSection(NetworkInterfaceInfo networkInterface)
	{
		this.networkInterface = networkInterface;
	}

	public void render(StringBuffer sb)
	{
		writeElement(sb, tagName);
	}
	protected void writeAttributes(StringBuffer sb)
	{
		addStringAttr(sb, nameAttribute, networkInterface.name);
		appendStringAttr(sb, addressAttribute, networkInterface.address);
		addStringAttr(sb, hardwareAddressAttribute, toHexColon(networkInterface.hardwareAddress));
	}

	/**
	 * Interfaces with a null address are dropped and the rest keep their array order; an empty
	 * array gives an empty Vector.
	 */
	static Vector collectInterfaces()
	{
		Vector v = new Vector();
		NetworkInterfaceInfo interfaces[] = context.getNetworkInterfaces();
		for (int i = 0; i < interfaces.length; i++)
		{
			NetworkInterfaceInfo ni = interfaces[i];
			if (ni.address != null)
			{
				NetworkSection s = new NetworkSection(ni);
				v.addElement(s);
			}
		}
		return v;
	}

	/**
	 * Each byte is masked with 0xff so negative bytes read as 0 to 255, padded to two lowercase
	 * hex digits and joined by colons: {0x00, 0x1A, (byte) 0xFF} gives 00:1a:ff. A null array
	 * yields null and an empty one an empty string.
	 */
	private static String toHexColon(byte[] b)
	{
		if (b == null)
		{
			return null;
		}
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < b.length; i++)
		{
			if (i > 0)
			{
				s.append(':');
			}
			int bb = b[i] & 0xff;
			if (bb < 16)
			{
				s.append('0');
			}
			s.append(Integer.toHexString(bb));
		}
		return s.toString();
	}
}
