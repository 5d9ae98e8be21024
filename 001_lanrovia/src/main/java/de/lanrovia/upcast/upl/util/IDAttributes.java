/*
 * Decides which attributes count as IDs. An attribute qualifies if the DOM already marks it as an
 * ID, or if it matches one of several element/attribute name patterns. The patterns are parsed
 * once, in the constructor, from a specification string, after a built-in default pattern.
 */
package de.lanrovia.upcast.upl.util;

import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.upcast.util.namespace.QualifiedName;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class IDAttributes {

	// INNER CLASS FOR PATTERN MATCHING
	private class IDAttribute {
		/**
		 * A null element pattern matches an attribute on any element.
		 */
		QualifiedName elemPattern = null;
		QualifiedName attrPattern = null;
		
		public IDAttribute(QualifiedName elem, QualifiedName attr) {
			elemPattern = elem;
			attrPattern = attr;
		}
		
		public boolean matchesPattern(Element elem, Attr attr) {
			boolean result = true;
			if(elemPattern!=null) {
				result &= new QualifiedName(elem).matches(elemPattern);
			}
			result &= new QualifiedName(attr).matches(this.attrPattern);
			return result;
		}
	}
	
	// MEMBER
	NamespaceManager nsm = new NamespaceManager();
	ArrayList <IDAttribute> patterns = new ArrayList<IDAttribute>();

	/**
	 * Constructs ID attributes, which are allowed to be charged with unique values, from a list of name specifications
	 */
	public IDAttributes(String idSpecs, NamespaceManager nsm) {
		// Replaces the field's initial manager, so all spec names resolve against the caller's
		// namespaces.
		this.nsm = nsm;
		addDefaultAttributes();	
		updateIDAttributes(idSpecs);
	}

	private void updateIDAttributes(String idSpecs) {
		ArrayList options = new ArrayList();
		// Specs are separated by spaces, tabs or commas, e.g. "para/@id, @xml:id".
		StringTokenizer idSpecTokens = new StringTokenizer(idSpecs, " \t,");
		while (idSpecTokens.hasMoreTokens()) {
			options.add(idSpecTokens.nextToken());
		}
		
		for (int i = 0; i < options.size(); i++) {
			String option = options.get(i).toString();
			
			String split = "";
			String elementName = null;
			String attributeName = null;
			// Only the first two "/" parts are read, and a part starting with "@" names the
			// attribute. So "para/@id" gives element para, attribute id, and "@xml:id" gives any
			// element. "para" alone gets attribute pattern "*". Two element parts leave the second
			// name.
			StringTokenizer t2 = new StringTokenizer(option, "/");
			if (t2.hasMoreTokens()) {
				split = t2.nextToken();
			}
			if (split.length() > 0) {
				if (split.startsWith("@")) {
					attributeName = split.substring(1);
				} else {
					elementName = split;
				}
			}

			split = "";
			if (t2.hasMoreTokens()) {
				split = t2.nextToken();
			}
			if (split.length() > 0) {
				if (split.startsWith("@")) {
					attributeName = split.substring(1);
				} else {
					elementName = split;
				}
			}
			this.patterns.add(new IDAttribute(elementName == null ? null : new QualifiedName(this.nsm, elementName),
					attributeName == null ? new QualifiedName(this.nsm, "*") : new QualifiedName(this.nsm, attributeName)));
		}
	}
	
	// returns true, if attributes is one of the ID attributes
	public boolean isID(Attr attr) {
		// The DOM flag, which schemas or setIdAttribute can set, wins before any pattern is tried.
		if(attr.isId()) return true;
		for(int i=0; i < this.patterns.size(); i++) {
			if( this.patterns.get(i).matchesPattern(attr.getOwnerElement(), attr) ) {
				return true;
			}
		}
		return false;
	}
	
	private void addDefaultAttributes() {
		// Default pattern: the node-id attribute in the internal namespace, on any element.
		this.patterns.add(new IDAttribute(null, new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal","node-id")));
	}
}
