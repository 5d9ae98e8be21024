package de.lanrovia.upcast.c.d.namespace;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/*
<p><strong>Description:</strong> in order to be able to handle qualified
   names in the Namespace processing, a class is needed to associate
   the local part of the name with an URI of the namespace in which the
   local name is defined.</p>
<p> This class also provides convenient capabilites to compare qualified
	 names, to obtain the expanded name (URI + local), or to generate or
	 parse the QName syntax (prefix:localName).</p>
**/


public class QualifiedName implements Comparable {

  // the name qualifiers (prefix may only be present if a namespace name is)
	private String prefix = null, localName = null, namespaceUri = null;
  // the cache for the qualified name
  private String qualifiedNameCache = null;
  // the cache for the expanded name
  private String expandedNameCache = null;

  /**
   * parses qualified name (with a given namespace context), resolving the namespace prefix
   * with the supplied context
   * @param context
   * @param qualifiedName
   */
  public QualifiedName(
    UpcastNamespaceContext context,
    String qualifiedName) {

    // resolve namespace prefix
    // (prefix may only be present if a namespace name is)
    int secondColonIndex = qualifiedName.indexOf(':');
    // Only the first colon splits the name. For example, "a:b:c" gives prefix "a" and local name
    // "b:c".
    if (secondColonIndex >= 0) {
      // prefixed name segment given, extract prefix
      prefix = qualifiedName.substring(0, secondColonIndex).intern();
      localName  = qualifiedName.substring(secondColonIndex + 1).intern();
    }
    else {
      prefix = null;
      localName  = qualifiedName.intern();
    }


    // an empty prefix is treated as no prefix
    if (prefix!= null && prefix.length()==0) {
      // A leading colon, as in ":x", leaves no prefix and therefore no namespace.
      prefix = null;
    }
    // get the namespace name associated (might be null)
    if (prefix!=null && prefix != "*") {
      // The "*" test above compares by identity, which works because prefix was interned. Every
      // field in this class is interned for the same reason.
      namespaceUri = context.getUriForPrefix(prefix);
      if (namespaceUri!=null) {
        namespaceUri = namespaceUri.intern();
      }
    }

    // if still no namespace name could be found,
    // and  name is not a bare '*' or '*:*' combination, throw an exception!
    if ((prefix!=null && prefix != "*") && namespaceUri == null) {
      // An unbound prefix is an error here, while the prefix "*" passes with a null namespace.
      throw new IllegalArgumentException("no namespace name bound to prefix '" + prefix + "'");
    }
    return;
  }

  /**
   * Creates a name with no namespace and no prefix. A null argument throws NullPointerException.
   */
  public QualifiedName(
    String simpleLocalName) {

    prefix = null;
    localName = simpleLocalName.intern();
    namespaceUri = null;

    return;
  }

  public QualifiedName(
    String namespaceUri,
    UpcastNamespaceContext context,
    String localName) {

    // getOrAssignPrefix may bind a new prefix in the context. The second call returns that same
    // prefix. A null URI yields a null prefix.
    this.prefix = context.getOrAssignPrefix(namespaceUri)==null?null:context.getOrAssignPrefix(namespaceUri).intern();
    this.localName = localName==null?null:localName.intern();
    this.namespaceUri = namespaceUri==null?null:namespaceUri.intern();
  }

  /**
   * creates a qualified name from a prefix and a local name, resolving the
   * namespace name with the supplied context
   * @param context The NamespaceContext
   * @param prefix
   * @param localName
   */
  public QualifiedName(
    UpcastNamespaceContext context,
    String prefix,
    String localName) {

    this.prefix = prefix==null?null:prefix.intern();
    this.localName = localName==null?null:localName.intern();

    // Unlike the parsing constructor, an unbound prefix does not throw and simply leaves the
    // namespace null. The empty-prefix check runs only after this lookup.
    this.namespaceUri = context.getUriForPrefix(prefix)==null?null:context.getUriForPrefix(prefix).intern();

    if (this.prefix!=null && this.prefix.length()==0) {
      this.prefix = null;
    }
  }

  /**
   * creates a qualified name from a namespace name, a prefix and a local name
   * @param namespaceUri
   * @param prefix
   * @param localName
   */
  public QualifiedName(
    String namespaceUri,
    String prefix,
    String localName) {

    // All three arguments must be non-null. An empty prefix is then dropped.
    this.namespaceUri = namespaceUri.intern();
    this.prefix = prefix.intern();
    this.localName = localName.intern();

    if (this.prefix!=null && this.prefix.length()==0) {
      this.prefix = null;
    }
  }

	/**
	 * creates a qualified name, registering its prefix in the supplied context
	 * @param context The NamespaceContext
	 * @param namespaceUri
	 * @param qname
   * @param preferredPrefix the local name used if no namespace name is given
	 */
	public QualifiedName(
    UpcastNamespaceContext context,
    String namespaceUri,
    String qname,
    String preferredPrefix) {

    // With no namespace and a non-blank preferredPrefix, preferredPrefix becomes the local name
    // and qname is not used.
    if ((namespaceUri==null || namespaceUri.trim().length() == 0) &&
        preferredPrefix!=null &&
        preferredPrefix.trim().length() >  0) {
      prefix = null;
      localName = preferredPrefix.intern();

      this.namespaceUri = null;

      return;
    }

    // With no namespace, the whole qname becomes the local name, colon included. For example,
    // "a:b" stays "a:b".
    if (namespaceUri==null || namespaceUri.trim().length() == 0) {
      prefix = null;
      localName = qname.intern();

      this.namespaceUri = null;

      return;
    }

		// resolve namespace prefix
		// (prefix may only be present if a namespace name is)
		int secondColonIndex = qname.indexOf(':');
		if (secondColonIndex >= 0) {
			// prefixed name segment given, extract prefix
			prefix = qname.substring(0, secondColonIndex).intern();
			localName  = qname.substring(secondColonIndex + 1).intern();
		}
		else {
			prefix = null;
			localName  = qname.intern();
		}
		
		
		// an empty prefix is treated as no prefix
		if (prefix!= null && prefix.length()==0) {
			prefix = null;
		}
		// register the the namespace set (might be null)
		if (prefix!=null && prefix != "*") {
      // Binds the qname's own prefix to the given URI in the context. Throws
      // IllegalArgumentException if that prefix is already bound elsewhere. An unprefixed or "*"
      // qname leaves namespaceUri null.
      context.addNamespace(prefix,namespaceUri);

      this.namespaceUri = namespaceUri.intern();
    }
		
		// if still no namespace name could be found,
		// and  name is not a bare '*' or '*:*' combination, throw an exception!
		if (prefix!=null && prefix != "*" && this.namespaceUri == null) {
      this.namespaceUri = null;
			throw new IllegalArgumentException("no namespace name bound to prefix '" + prefix + "'");
		}
		return;
	}

  /**
	 * The QName class using namespace name and local name instead of prefix
   * @param namespaceUri
   * @param qname the qualified name, optionally prefixed
	 */
	public QualifiedName(
    String namespaceUri,
    String qname) {

    // A blank URI counts as no namespace. The prefix is taken from qname without consulting any
    // context.
    if (namespaceUri!=null && namespaceUri.trim().length()==0) {
      this.namespaceUri = null;
    } 
    else if(namespaceUri==null) {
      this.namespaceUri = null;
    } 
    else {
      this.namespaceUri = namespaceUri.intern();
    }

		// resolve namespace prefix
		// (prefix may only be present if a namespace name is)
		int secondColonIndex = qname.indexOf(':');
		if (secondColonIndex >= 0) {
			// prefixed name segment given, extract prefix
			prefix = qname.substring(0, secondColonIndex).intern();
			localName  = qname.substring(secondColonIndex + 1).intern();
		}
		else {
			prefix = null;
			localName  = qname.intern();
		}
		
		
		// an empty prefix is treated as no prefix
		if (prefix!=null && prefix.length()==0) {
			prefix = null;
		}
		
		return;
	}

	/*** accepts isolated XML names ***/

  public QualifiedName(
    org.w3c.dom.Element elem) {

    // getTagName includes any prefix. For nodes created without namespace support, the URI is
    // null.
    this(elem.getNamespaceURI(), elem.getTagName());
  }

  public QualifiedName(
    org.w3c.dom.Attr attr) {

    this(attr.getNamespaceURI(), attr.getName());
  }

	
	
	
	public final String getLocalName() {
		return localName;
	}

	public final String getPrefix() {
		return prefix;
	}

	public String getQualifiedName() {

		if (qualifiedNameCache!=null)
      return qualifiedNameCache;

		// A bare "*" with no prefix and no namespace renders as ":*". matchesPattern reads that as
		// the wildcard for names without a namespace.
		if (localName=="*" && prefix==null && namespaceUri==null) {
			qualifiedNameCache = (":" + localName).intern();
			return qualifiedNameCache;
		}
		// Interned so matchesPattern can compare the result with literals by identity. The fields
		// are only set in constructors, so the cache never goes stale.
		qualifiedNameCache = ((prefix == null ? "" : prefix + ":") + localName).intern();
		return qualifiedNameCache;
	}

  public String getExpandedName() {

    if (expandedNameCache!=null)
      return expandedNameCache;

    // The namespace appears whenever one is set, with or without a prefix. For example, URI
    // "urn:a", local "b" gives "{urn:a}b", while a name with no namespace and no prefix gives "b".
    expandedNameCache = ((namespaceUri == null && prefix == null ? "" : "{" + namespaceUri + "}") + localName).intern();
    return expandedNameCache;
  }

  /**
   * returns the qualified name expressed relative to the context namespace
   * @param context
   * @return
   */
  public String toQualifiedName(
    UpcastNamespaceContext context) {

    // The context's existing prefix for the URI wins over this name's own prefix, so the output
    // may use a different prefix.
    return new QualifiedName(
        context,
        context.ensurePrefix(namespaceUri,getPrefix()),
        getLocalName()).getQualifiedName();
  }

  /**
   * check equality using expanded names
   * @param uri – expanded-name namespace URI; null means the default namespace
   * @param localName
   * @return
   */
  public boolean matches(String uri, String localName) {
      // A null uri matches only names that have no namespace. A null localName throws
      // NullPointerException.
      if (uri == null) {
          if (namespaceUri == null) {
              if (localName.equals( getLocalName() )) {
                  return true;
              }
          }
          return false;
      }
      if (namespaceUri == null) {
          return false;
      }
      return (uri.equals( namespaceUri ) && localName.equals( getLocalName() ));
  }

  public final String getNamespaceUri() {
    return namespaceUri;
  }


  public String toString() {

	  return (prefix != null ? "{" + prefix + "=" + namespaceUri + "}" + localName : localName);
  }

	public int compareTo(Object o)
	throws ClassCastException {

    if (o instanceof QualifiedName) {
      // Names are ordered by their expanded names; equal expanded names give 0.
      return this.getExpandedName().compareTo(((QualifiedName)o).getExpandedName());
    }
    else if (o instanceof String) {
      // A String is equal when it matches the expanded name text, for example "{urn:a}b".
      return (this.getExpandedName().equals(o.toString()) ? 0 : 1);
    }

    throw new ClassCastException("a QualifiedName object or String is expected for QualifiedName.compareTo()");
	}

  public boolean equals(Object o) {

    if (!(o instanceof QualifiedName) && !(o instanceof String)) return false;
    // Through compareTo, a String holding the same expanded name also counts as equal.
    return (this.compareTo(o) == 0);
  }

  /**
   * checks if this name matches a certain pattern or the
   * name is not the same and the pattern is wildcard
   *
   * you can use this method just for ucdoc internal patters
   * like '*:*' or '*:someIdentifierName' and so on..
   *
   * it will NOT return TRUE if you compare the pattern and
   * the expanded names without generating the appropriate
   * ucd-intern pattern
   *
   * becarefull with this method because it sometimes return
   * true if the pattern is containing an wildcard
   *
   * @param pattern
   * @return
   */

  public boolean matchesPattern(QualifiedName pattern) {

    // check for matching wildcards
    if (pattern==null)
      return true;

    // "*:*" matches any name in some non-empty namespace. Identity tests against literals rely on
    // interned strings.
    if (pattern.getQualifiedName()=="*:*" && getNamespaceUri()!=null && getNamespaceUri()!="")
      return true;

    // ":*" matches any name that has no namespace or an empty one.
    if (pattern.getQualifiedName()==":*" && (getNamespaceUri()==null || getNamespaceUri()==""))
      return true;

    if (pattern.getPrefix()==null || pattern.getPrefix()!="*") {
      if(pattern.getLocalName()!=null && pattern.getLocalName()=="*") {

        if ((pattern.getNamespaceUri() == null || pattern.getNamespaceUri() == "") &&
          (getNamespaceUri() == null || getNamespaceUri() == "")) {
          // neither has a namespace URI (but still a local name wildcard)
          return true;
        }
        else if (getNamespaceUri() != null &&
          pattern.getNamespaceUri() != null &&
        		pattern.getNamespaceUri() == getNamespaceUri()) {
          // local name wildcard pattern, namespace URI match from here
          return true;
        }
      }
      else if ((
          (pattern.getNamespaceUri() == null && getNamespaceUri() == null) ||
          (pattern.getNamespaceUri() != null && getNamespaceUri() != null &&
          pattern.getNamespaceUri() == getNamespaceUri())
          ) &&
        getLocalName()!=null &&
        pattern.getLocalName()!=null &&
        pattern.getLocalName() == getLocalName()) {
        // namespace URI matches, local names also match =>
        // this is definitively a match
        return true;
      }
    }
    else { // pattern.getPrefix()== "*"
      // A "*" prefix matches any namespaced name whose local name is "*" in the pattern or equal
      // to this name's local name.
      if (getNamespaceUri()!=null &&
          getNamespaceUri()!="" &&
          (pattern.getLocalName()=="*" ||
           pattern.getLocalName()==this.getLocalName())) {
        // local name wildcard pattern, namespace URI match from here
        return true;
      } // if - getNamespaceURI & Wildcard
    } // if - pattern.getPrefix()
    return false;
  }
  // matchesPattern

  public int hashCode() {
    // Built from the expanded name, the same value that equals compares, so equal names hash
    // alike.
    return this.getExpandedName().hashCode();
  }
}
