/*
 * Collects extra attributes as an ordered list of (qualified name, value) pairs, with names built
 * through one shared NamespaceManager. Index-based getters read each part back in insertion order.
 */
package de.lanrovia.upcast.modules.impl.util;

import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.Pair;

import java.util.ArrayList;

public class AdditionalAttributes
{
	private final NamespaceManager nsmn;

	public AdditionalAttributes(NamespaceManager nsmn)
	{
		this.nsmn = nsmn;
	}

	/**
	 * Keeps insertion order and does not merge duplicates, so the same name pushed twice appears
	 * twice.
	 */
	ArrayList atts = new ArrayList();

	public void pushUpcastAttr(String name, String value)
	{
		// The name always goes into the fixed upcast-internal namespace URI.
		atts.add(new Pair(new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal", nsmn, name), value));
	}

	public void pushAttr(String namespaceURI, String localName, String value)
	{
		atts.add(new Pair(new QualifiedName(namespaceURI, nsmn, localName), value));
	}

	public void pushAttr(String name, String value)
	{
		atts.add(new Pair(new QualifiedName(nsmn, name), value));
	}

	public int size()
	{
		return atts.size();
	}

	public String getNamespace(int index)
	{
		return ((QualifiedName) ((Pair) atts.get(index)).first()).getNamespaceURI();
	}

	public String getPrefix(int index)
	{
		return ((QualifiedName) ((Pair) atts.get(index)).first()).getPrefix();
	}

	public String getLocalName(int index)
	{
		return ((QualifiedName) ((Pair) atts.get(index)).first()).getLocalName();
	}

	public String getQName(int index)
	{
		return ((QualifiedName) ((Pair) atts.get(index)).first()).getQName();
	}

	public String getValue(int index)
	{
		// A null value stays null; any other value is returned through toString.
		Object tmp = ((Pair) atts.get(index)).second();
		// a null value stands for an attribute value of NULL
		return (tmp == null) ? null : tmp.toString();
	}
}
