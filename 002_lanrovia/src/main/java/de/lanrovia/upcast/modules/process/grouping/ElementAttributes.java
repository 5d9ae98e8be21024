package de.lanrovia.upcast.modules.process.grouping;

import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;
import de.lanrovia.util.Pair;

import java.util.ArrayList;

/**
 * A collection class for attributes, stored as pairs of qualified name and value in an ArrayList.
 */


public class ElementAttributes {

	private final UpcastNamespaceContext context;

	public ElementAttributes(final UpcastNamespaceContext context) {
		this.context = context;
	}

	/**
	 * Insertion-ordered pairs of qualified name and value; duplicate names are kept as separate
	 * entries.
	 */
	ArrayList attributes = new ArrayList();

	/**
	 * add an attribute with the internal namespace and a local name
	 */
	public void addAttribute(String localName, String value) {

		// Attributes added here always use the internal namespace.
		attributes.add(new Pair(new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal", context, localName), value));
	}

	/**
	 * add an attribute with explicit namespace and local name
	 */
	public void addNamespacedAttribute(String nsuri, String prefix, String value) {

		attributes.add(new Pair(new QualifiedName(nsuri, context, prefix), value));
	}

	public int getAttributeCount() {
		return attributes.size();
	}

	/**
	 * The index must be in 0 to getAttributeCount()-1; otherwise ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public String getLocalName(int index) {
		return ((QualifiedName) ((Pair) attributes.get(index)).first()).getLocalName();
	}

	public String getNamespace(int index) {
		return ((QualifiedName) ((Pair) attributes.get(index)).first()).getNamespaceUri();
	}

	public String getPrefix(int index) {
		return ((QualifiedName) ((Pair) attributes.get(index)).first()).getPrefix();
	}

	/** the prefixed name of the attribute, or its local name when it has no prefix */
	public String getQualifiedName(int index) {
		String prefix = getPrefix(index);
		return prefix == null || prefix.length() == 0 ? getLocalName(index) : prefix + ":" + getLocalName(index);
	}

	public String getValue(int index) {
		Object val = ((Pair) attributes.get(index)).second();
		// A null value is returned as null, not as the text "null".
		if (val != null) {
			return val.toString();
		} else {
			return null;
		}
	}


}
