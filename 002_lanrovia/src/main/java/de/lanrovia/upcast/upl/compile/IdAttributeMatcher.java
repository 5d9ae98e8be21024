package de.lanrovia.upcast.upl.compile;

import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.Attr;

/**
 * Decides which attributes count as IDs, from the 'IDAttributes' setting: specs separated by
 * blanks or commas, "para/@id" (id on para), "@id" (id anywhere) or "para" (any attribute of
 * para). The internal node-id attribute and attributes the DOM reports as IDs always count.
 */
public class IdAttributeMatcher {
	/** pairs of element pattern (null: any element) and attribute pattern */
	private ArrayList<QualifiedName[]> patterns = new ArrayList<QualifiedName[]>();

	public IdAttributeMatcher(String idSpecs, UpcastNamespaceContext context) {
		patterns.add(new QualifiedName[] { null,
				new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal", "node-id") });
		StringTokenizer specs = new StringTokenizer(idSpecs, " \t,");
		while (specs.hasMoreTokens()) {
			String elementName = null;
			String attributeName = null;
			StringTokenizer parts = new StringTokenizer(specs.nextToken(), "/");
			for (int i = 0; i < 2 && parts.hasMoreTokens(); i++) {
				String part = parts.nextToken();
				if (part.startsWith("@")) {
					attributeName = part.substring(1);
				} else if (part.length() > 0) {
					elementName = part;
				}
			}
			patterns.add(new QualifiedName[] { elementName == null ? null : new QualifiedName(context, elementName),
					new QualifiedName(context, attributeName == null ? "*" : attributeName) });
		}
	}

	public boolean matches(Attr attr) {
		if (attr.isId()) {
			return true;
		}
		for (QualifiedName[] p : patterns) {
			if ((p[0] == null || new QualifiedName(attr.getOwnerElement()).matchesPattern(p[0]))
					&& new QualifiedName(attr).matchesPattern(p[1])) {
				return true;
			}
		}
		return false;
	}
}
