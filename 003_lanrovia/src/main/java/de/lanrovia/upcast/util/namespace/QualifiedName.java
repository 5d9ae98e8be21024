/*
 * Represents an XML name as prefix, local name and namespace URI. It can be built from
 * "{uri}local" or "prefix:local" text, from DOM nodes, from explicit parts, or from the engine's
 * own name type. Constructors that take a NamespaceManager resolve the missing half through it,
 * and some of them add a new prefix to that manager as a side effect. The qualified and expanded
 * strings are built on first use and cached. matches compares URI and local name exactly, while
 * matchesWildcard also understands "*:*", ":*", "*:local" and "prefix:*" selectors.
 */
package de.lanrovia.upcast.util.namespace;

import de.lanrovia.util.Pair;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * All name parts are interned so they can be compared with ==, which matchesWildcard relies on.
 * Equality and hash use only the expanded name {uri}local and ignore the prefix.
 */
public class QualifiedName implements Comparable {

	private String prefix = null;
	private String localName = null;
	private String namespaceUri = null;

	/**
	 * The fields are assigned only in constructors, so these caches never go stale.
	 */
	private String qualifiedNameCache = null;
	private String expandedNameCache = null;

	/**
	 * An empty tag throws StringIndexOutOfBoundsException at charAt(0). The braced form needs a
	 * URI with no '}' or whitespace and a local name with no ':', braces or whitespace. For
	 * example, "{urn:a}b" gives URI "urn:a" and local "b".
	 */
	public QualifiedName(NamespaceManager namespaces, String tag)
	{
		// Pattern {namespace-uri}localname
		if ( tag.charAt(0) == '{' && tag.matches("\\{([^\\}\\s]+)\\}([^:\\s\\{\\}]+)")) {
			String namespaceUri = tag.replaceAll( "\\{([^\\}\\s]+)\\}([^:\\s\\{\\}]+)", "$1");
			String localName = tag.replaceAll( "\\{([^\\}\\s]+)\\}([^:\\s\\{\\}]+)", "$2");
			// findPrefix adds a prefix for an unknown URI. The first call may register it, and the
			// second call then finds the same prefix.
			prefix = namespaces.findPrefix( namespaceUri) == null ? null : namespaces.findPrefix( namespaceUri).intern();
			this.localName = localName == null ? null : localName.intern();
			this.namespaceUri = namespaceUri == null ? null : namespaceUri.intern();
		}

		// Pattern: [<qualifiedName>|:<localName>]
		else {
			// Splits at the first colon, and ":b" leaves an empty prefix that becomes null. The
			// prefix "*" gets no URI, which lets selectors like "*:*" be built.
			int i = tag.indexOf(':');

			if ( i>= 0) {
				prefix = tag.substring( 0, i).intern();
				localName = tag.substring( i+1).intern();
			} else {
				prefix = null;
				localName = tag.intern();
			}

			if ( prefix != null && prefix.length() == 0) prefix = null;
			if ( prefix != null && prefix != "*") {
				namespaceUri = namespaces.getUri( prefix);
				if ( namespaceUri != null) namespaceUri = namespaceUri.intern();
			}

			// For example, "a:b" with "a" unbound in the manager throws here.
			if ( prefix != null && prefix != "*" && namespaceUri == null)
				throw new IllegalArgumentException( "no namespace name bound to prefix '" + prefix + "'");
		}
	}

	public QualifiedName(String localName)
	{
		this.prefix = null;
		this.localName = localName.intern();
		this.namespaceUri = null;
	}


	/**
	 * A null URI gives a null prefix. A URI unknown to the manager gets a newly registered prefix.
	 */
	public QualifiedName(String namespaceUri, NamespaceManager namespaces, String localName)
	{
		this.prefix = namespaces.findPrefix( namespaceUri) == null ? null : namespaces.findPrefix( namespaceUri).intern();
		this.localName = localName == null ? null : localName.intern();
		this.namespaceUri = namespaceUri == null ? null : namespaceUri.intern();
	}

	/**
	 * Unlike the string constructor, an unbound prefix leaves the URI null without throwing. The
	 * URI is looked up before an empty prefix is turned into null.
	 */
	public QualifiedName(NamespaceManager namespaces, String prefix, String localName)
	{
		this.prefix = prefix == null ? null : prefix.intern();
		this.localName = localName == null ? null : localName.intern();
		this.namespaceUri = namespaces.getUri( prefix) == null ? null : namespaces.getUri( prefix).intern();
		if ( this.prefix != null && this.prefix.length() == 0) this.prefix = null;
	}

	/**
	 * Takes the parts as given, without any manager, so the prefix and URI are not checked against
	 * each other.
	 */
	public QualifiedName(String namespaceUri, String prefix, String localName)
	{
		this.namespaceUri = namespaceUri != null ? namespaceUri.intern() : null;
		this.prefix = prefix != null ? prefix.intern() : null;
		this.localName = localName != null ? localName.intern() : null;
		if ( this.prefix != null && this.prefix.length() == 0) this.prefix = null;
	}

	/**
	 * With a non-blank URI, the tag's prefix is only a wish passed to findOrAddPrefix and may come
	 * back as a generated prefix. With no prefix, the manager picks or reuses one. Without a URI,
	 * a non-blank localName wins over the whole tag. A "*" prefix with a URI falls through both
	 * branches and leaves the URI null.
	 */
	public QualifiedName(NamespaceManager namespaces, String namespaceUri, String tag, String localName)
	{
		if ( namespaceUri != null && namespaceUri.trim().length() != 0) {
			int i = tag.indexOf(':');

			if ( i>= 0) {
				prefix = tag.substring( 0, i).intern();
				this.localName = tag.substring( i+1).intern();
			} else {
				prefix = null;
				this.localName = tag.intern();
			}

			if ( prefix != null && prefix.length() == 0) prefix = null;
			if ( prefix != null && prefix != "*") {
				// Non-null because the URI is non-blank, so findOrAddPrefix always registers or
				// finds a prefix.
				prefix = namespaces.findOrAddPrefix( namespaceUri, prefix).intern();
				this.namespaceUri = namespaceUri.intern();
			} else if ( ( prefix == null || prefix.length() == 0) && namespaceUri != null && namespaceUri.trim().length() > 0) {
				namespaces.addNamespace( prefix, namespaceUri);
				this.namespaceUri = namespaceUri.intern();
				prefix = namespaces.lookupPrefix( namespaceUri);
			}

			if ( prefix != null && prefix != "*" && this.namespaceUri == null) {
				this.namespaceUri = null;
				throw new IllegalArgumentException( "no namespace name bound to prefix '" + prefix + "'");
			}
		} else if ( localName != null && localName.trim().length() > 0) {
			prefix = null;
			this.localName = localName.intern();
			this.namespaceUri = null;
		} else {
			prefix = null;
			this.localName = tag.intern();
			this.namespaceUri = null;
		}

	}

	/**
	 * A blank URI becomes null. The prefix is taken from qtag as written and is not checked
	 * against any manager.
	 */
	public QualifiedName(String namespaceUri, String qtag)
	{
		if ( namespaceUri != null && namespaceUri.trim().length() == 0) this.namespaceUri = null;
		else if ( namespaceUri == null) this.namespaceUri = null;
		else this.namespaceUri = namespaceUri.intern();

		// Pattern: [<qualifiedName>|:<localName>]
		int i = qtag.indexOf(':');

		if ( i>= 0) {
			prefix = qtag.substring( 0, i).intern();
			localName = qtag.substring( i+1).intern();
		} else {
			prefix = null;
			localName = qtag.intern();
		}

		if ( prefix != null && prefix.length() == 0) prefix = null;
	}

	/**
	 * getTagName gives the qualified form, so "h:p" yields the prefix "h".
	 */
	public QualifiedName(Element element) {
		this( element.getNamespaceURI(), element.getTagName());
	}

	public QualifiedName(Attr attribute) {
		this( attribute.getNamespaceURI(), attribute.getName());
	}

	/**
	 * The same name as a qualified name of the UPL engine (its values and ids use that type).
	 */
	public de.lanrovia.upcast.c.d.namespace.QualifiedName toEngineName() {
		// without a namespace only the wildcard prefix "*" (as in "*:*") is kept
		if ( namespaceUri == null) return new de.lanrovia.upcast.c.d.namespace.QualifiedName( new de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext(), getQualifiedName());
		// The engine type receives "" for a missing prefix.
		return new de.lanrovia.upcast.c.d.namespace.QualifiedName( namespaceUri, prefix == null ? "" : prefix, localName);
	}

	public static QualifiedName fromEngineName(de.lanrovia.upcast.c.d.namespace.QualifiedName name) {
		return name == null ? null : new QualifiedName( name.getNamespaceUri(), name.getPrefix(), name.getLocalName());
	}

	public final String getLocalName() {
		return localName;
	}

	public final String getPrefix() {
		return prefix;
	}
	/**
	 * A bare "*" with no prefix and no URI becomes ":*", which distinguishes it from "*:*". Other
	 * names give "prefix:local" or just "local". The result is interned, so matchesWildcard can
	 * compare it with ==.
	 */
	public String getQualifiedName() {
		if ( qualifiedNameCache != null) return qualifiedNameCache;

		if ( localName == "*" && prefix == null && namespaceUri == null) {
			qualifiedNameCache = (":" + localName).intern();
			return qualifiedNameCache;
		}

		qualifiedNameCache = (
			(prefix == null ? "" : (prefix + ":")) + localName
		).intern();

		return qualifiedNameCache;
	}

	/**
	 * For example, "{urn:a}b", or just "b" when there is no URI.
	 */
	public String getExpandedName() {
		if ( expandedNameCache != null) return expandedNameCache;

		expandedNameCache = (
			(namespaceUri == null ? "" : ("{" + namespaceUri + "}")) + localName
		).intern();

		return expandedNameCache;
	}

	/**
	 * The prefix comes from the given manager, with this name's prefix as a wish. For example, URI
	 * "urn:a" with prefix "x", where "x" is bound elsewhere, yields "ns:local". A null URI gives
	 * an unprefixed result.
	 */
	public String toPrefixedName(NamespaceManager namespaces) {
		return new QualifiedName(
			namespaces, namespaces.findOrAddPrefix( this.namespaceUri, this.getPrefix()), this.getLocalName()
		).getQualifiedName();
	}

	/**
	 * Exact comparison: a null URI matches only a null URI, and localName must be non-null.
	 */
	public boolean matches(String namespaceUri, String localName) {
		if ( namespaceUri == null)
			if ( this.namespaceUri == null)
				if ( localName.equals( getLocalName()))
					return true;
				else
					return false;

			else
				return false;

		else if ( this.namespaceUri == null)
			return false;

		else
			return namespaceUri.equals( this.namespaceUri) && localName.equals( getLocalName());
	}

	public final String getNamespaceUri() {
		return namespaceUri;
	}

	public String toString() {
		String name = null;

		// A name with a URI but no prefix prints only its local name.
		if ( prefix != null) name = "{" + prefix + "=" + namespaceUri + "}" + localName;
		else name = localName;

		return name;
	}

	/**
	 * Names are ordered by their expanded names; equal expanded names give 0. A String is compared
	 * against the "{uri}local" form and gives only 0 or 1.
	 */
	public int compareTo(Object o) throws ClassCastException {
		if ( o instanceof QualifiedName)
			return this.getExpandedName().compareTo( ((QualifiedName) o).getExpandedName());

		else if ( o instanceof String)
			return this.getExpandedName().equals( o.toString() )? 0 : 1;

		else throw new ClassCastException("a QualifiedName object or String is expected for QualifiedName.compareTo()");
	}

	@Override
	public boolean equals( Object o) {
		// A String equal to the expanded form, for example "{urn:a}b", counts as equal.
		if ( !( o instanceof QualifiedName) && !( o instanceof String)) return false;
		return compareTo( o) == 0;
	}

	/**
	 * The first case that applies decides, in this order. A null selector matches everything.
	 * "*:*" matches names with a URI, and ":*" matches names without one. "*:local" matches that
	 * local name in any namespace. "p:*" matches any local name in p's URI, or any name without a
	 * URI when the selector has none. Otherwise URI and local name must both be equal. The == and
	 * != tests against literals such as "" and "*" work because the fields are interned.
	 */
	public boolean matchesWildcard(QualifiedName querySelector ) {
		boolean doesMatch = false;

		if ( querySelector == null) doesMatch = true;
		else if (
			querySelector.getQualifiedName() == "*:*" &&
			this.getNamespaceUri() != null &&
			this.getNamespaceUri() != ""
		) doesMatch = true;
		else if (
			querySelector.getQualifiedName() == ":*" &&
			( this.getNamespaceUri() == null || this.getNamespaceUri() == "")
		) doesMatch = true;
		else if ( querySelector.getPrefix() != null && querySelector.getPrefix() == "*") {
			if(
				this.getNamespaceUri() != null &&
				this.getNamespaceUri() != "" &&
				(
					querySelector.getLocalName() == "*" ||
					querySelector.getLocalName() == this.getLocalName()
				)
			) doesMatch = true;
		}  else if ( querySelector.getLocalName() != null && querySelector.getLocalName() == "*") {
			if(
				(
					(
						querySelector.getNamespaceUri() == null ||
						querySelector.getNamespaceUri() == ""
					) && (
						this.getNamespaceUri() == null ||
						this.getNamespaceUri() == ""
					)
				) || (
					this.getNamespaceUri() != null &&
					querySelector.getNamespaceUri() != null &&
					querySelector.getNamespaceUri() == this.getNamespaceUri()
				)
			) doesMatch = true;
		} else {
			if (
				( querySelector.getNamespaceUri() == null && this.getNamespaceUri() == null) || (
					querySelector.getNamespaceUri() != null && this.getNamespaceUri() != null &&
					querySelector.getNamespaceUri() == this.getNamespaceUri()
				)
			)
				if (
					this.getLocalName() != null &&
					querySelector.getLocalName() != null &&
					querySelector.getLocalName() == this.getLocalName()
				) doesMatch = true;
		}

		return doesMatch;
	}

	/**
	 * Splits at the first colon, so "a:b:c" gives ("a", "b:c"). Unlike the constructors, ":b"
	 * keeps the empty prefix "" rather than null.
	 */
	public static Pair<String, String> splitName(String qualifiedName) {
		String prefix = null;
		String localName = null;
		int i = qualifiedName.indexOf(':');

		if ( i>= 0) {
			prefix = qualifiedName.substring( 0, i).intern();
			localName = qualifiedName.substring( i+1).intern();
		} else {
			prefix = null;
			localName = qualifiedName.intern();
		}

		return new Pair<String, String>( prefix, localName);
	}

	@Override
	public int hashCode() {
		return this.getExpandedName().hashCode();
	}

	// The members below are further names for the members and fields above.

	public final String getNamespaceURI() {
		return namespaceUri;
	}

	public final String getNamespace() {
		return namespaceUri;
	}

	public final String getNamespaceName() {
		return namespaceUri;
	}

	public final String getLocalPart() {
		return localName;
	}

	public String toQName() {
		return getQualifiedName();
	}

	public String getQName() {
		return getQualifiedName();
	}

	public String getPrefixedName() {
		return getQualifiedName();
	}

	public String getName() {
		return getQualifiedName();
	}

	public String toDisplayString() {
		return toString();
	}

	public boolean matchesName(String namespaceUri, String localName) {
		return matches(namespaceUri, localName);
	}

	/**
	 * Wildcard matching, unlike matches(String, String), which is exact.
	 */
	public boolean matches(QualifiedName querySelector) {
		return matchesWildcard(querySelector);
	}

	public static Pair<String, String> parseQName(String qualifiedName) {
		return splitName(qualifiedName);
	}

	public static Pair<String, String> splitPrefix(String qualifiedName) {
		return splitName(qualifiedName);
	}
}
