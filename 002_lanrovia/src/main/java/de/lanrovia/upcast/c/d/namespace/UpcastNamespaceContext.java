package de.lanrovia.upcast.c.d.namespace;

import de.lanrovia.upcast.upl.core.Token;

import java.util.HashMap;
import java.util.Iterator;

import org.jaxen.SimpleNamespaceContext;

/**
 * This class keeps bindings between namespace names and namespace prefixes.
 * It also implements the Jaxen "NamespaceContext" interface, to make it
 * possible to let this class be used for XPath evaluations.
 * 
 */
public class UpcastNamespaceContext extends SimpleNamespaceContext {

	/**
	 * Reverse table holding one prefix per URI. Binding a URI under a second prefix overwrites
	 * this entry, so lookups return the latest prefix while prefixToUri keeps both.
	 */
	HashMap uriToPrefix = new HashMap();
	/**
	 * Main table. Once a prefix is in it, it can never be rebound to a different URI;
	 * declareNamespace throws instead.
	 */
	HashMap prefixToUri = new HashMap();
	/** the Token that declared this namespace */
	HashMap prefixToDefinition = new HashMap();

	/** creates a new UPL namespace context
	 */
	public UpcastNamespaceContext() {

    // "xml" namespace is always visible
    declareNamespace("xml", "http://www.w3.org/XML/1998/namespace", null);
    // "xmlns" namespace is always visible
    declareNamespace("xmlns", "http://www.w3.org/2000/xmlns/", null);

 	}

 	/** declares (binds) a namespace name to a prefix
 	 *  @param prefix the namespace prefix
 	 *  @param uri the namespace name
 	 */
 	public void declareNamespace(String prefix, String uri, de.lanrovia.upcast.upl.core.Token definition) {

		// if there is no prefix given, a well-known or a generated prefix
		// is bound to the namespace name
		if (prefix == null) {
		  // 'null' prefixes are also not accepted if there is *no* uri
  		if (uri == null) {
        // A null prefix with a null URI is ignored without error and records nothing.
        return;
      }
      // The URI is already bound, so no second prefix is made. The given definition token is not
      // recorded in this case.
      if (getPrefixForUri(uri) != null) {
        // already declared inside?
        return;
  		}

      // Counter for generated prefixes. 0 yields "ns" and 1 yields "ns1".
      int i = 0;
      String selectedPrefix = null;
      // A well-known URI gets its fixed prefix only while that prefix is still free. If it is
      // taken, the generated "ns..." prefix below is used.
      if ("http://www.infinity-loop.de/namespace/2006/upcast-cssclass".equals(uri)) {
        // resolve known URI to a well-known namespace prefix
        if (getUriForPrefix("cssc") == null) {
          selectedPrefix = "cssc";
        }
      } else if ("http://www.infinity-loop.de/namespace/2006/upcast-css".equals(uri)) {
        // resolve known URI to a well-known namespace prefix
        if (getUriForPrefix("css") == null) {
          selectedPrefix = "css";
        }
      } else if ("http://www.infinity-loop.de/namespace/cssx".equals(uri)) {
        // resolve known URI to a well-known namespace prefix
        if (getUriForPrefix("cssx") == null) {
          selectedPrefix = "cssx";
        }
      } else if ("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride".equals(uri)) {
        // resolve known URI to a well-known namespace prefix
        if (getUriForPrefix("csso") == null) {
          selectedPrefix = "csso";
        }
      } else if ("http://www.infinity-loop.de/namespace/2006/upcast-internal".equals(uri)) {
        // resolve known URI to a well-known namespace prefix
        if (getUriForPrefix("uci") == null) {
          selectedPrefix = "uci";
        }

      } else if ("http://www.infinity-loop.de/namespace/upcast-realm/application".equals(uri)) {
        // resolve known URI to a well-known namespace prefix
        if (getUriForPrefix("application") == null) {
          selectedPrefix = "application";
        }      
      } else if ("http://www.infinity-loop.de/namespace/upcast-realm/include".equals(uri)) {
        // resolve known URI to a well-known namespace prefix
        if (getUriForPrefix("include") == null) {
          selectedPrefix = "include";
        }      
      } else if ("http://www.infinity-loop.de/namespace/upcast-realm/javaproperty".equals(uri)) {
        // resolve known URI to a well-known namespace prefix
        if (getUriForPrefix("javaproperty") == null) {
          selectedPrefix = "javaproperty";
        }
      } else if ("http://www.infinity-loop.de/namespace/upcast-realm/map".equals(uri)) {
        // resolve known URI to a well-known namespace prefix
        if (getUriForPrefix("map") == null) {
          selectedPrefix = "map";
        }      
      } else if ("http://www.infinity-loop.de/namespace/upcast-realm/module".equals(uri)) {
        // resolve known URI to a well-known namespace prefix
        if (getUriForPrefix("module") == null) {
          selectedPrefix = "module";
        }
      } else if ("http://www.infinity-loop.de/namespace/upcast-realm/pipeline".equals(uri)) {
        // resolve known URI to a well-known namespace prefix
        if (getUriForPrefix("pipeline") == null) {
          selectedPrefix = "pipeline";
        }      
    		
      } else if ("http://www.w3.org/HTML/1998/html4".equals(uri)) {
        // resolve known URI to a well-known namespace prefix
        if (getUriForPrefix("html") == null) {
          selectedPrefix = "html";
        }      
      } else if ("http://www.infinity-loop.de/namespace/2006/upcast-cals".equals(uri)) {
        // resolve known URI to a well-known namespace prefix
        if (getUriForPrefix("cals") == null) {
          selectedPrefix = "cals";
        }
        
        
        
        
      } else if ("http://www.w3.org/1999/xlink".equals(uri)) {
        // resolve known URI to a well-known namespace prefix
        if (getUriForPrefix("xlink") == null) {
          selectedPrefix = "xlink";
        }      
      } else if ("http://www.w3.org/2001/XMLSchema-instance".equals(uri)) {
        // resolve known URI to a well-known namespace prefix
        if (getUriForPrefix("xsi") == null) {
          selectedPrefix = "xsi";
        }
        
        
        
      } else if ("http://www.infinity-loop.de/namespace/upl/utility-functions".equals(uri)) {
        // resolve known URI to a well-known namespace prefix
        if (getUriForPrefix("util") == null) {
          selectedPrefix = "util";
        }      
      } else if ("http://www.infinity-loop.de/namespace/upl/regex-context".equals(uri)) {
        // resolve known URI to a well-known namespace prefix
        if (getUriForPrefix("regex") == null) {
          selectedPrefix = "regex";
        }      
      }

      // Picks the first free name in the order "ns", "ns1", "ns2", and so on. For example, with
      // "ns" and "ns1" taken, "ns2" is chosen.
      if (selectedPrefix == null) {
        // no known URI 
        do {
          // try to generate a new prefix
          selectedPrefix = 
            "ns" + (i == 0 ? "" : ("" + i));
          i++;
        } 
        while (getUriForPrefix(selectedPrefix) != null);
      }

      // The recursive call always has a non-null, unbound prefix, so it reaches the add branch and
      // ends there.
      declareNamespace(selectedPrefix, uri, definition);
      
			return;
		}

		// if the prefix is already taken, and we try to bind another namespace
		// name to this prefix, throw an exception
		if (!prefixToUri.containsKey(prefix)) {

			// add a new binding to the tables
			uriToPrefix.put(uri, prefix);
			prefixToUri.put(prefix, uri);
			// The definition may be null. The constructor, addNamespace and ensurePrefix all pass
			// null.
			prefixToDefinition.put(prefix, definition);
			
			return;
		} 
		else if (getUriForPrefix(prefix).equals(uri)) {
			// if the associated namespace name is the *same* as the one we want
			// in the call, do not attempt to add (not necessary, but don't throw an exception
			// in this case)
			return;
		} 
		else {
			// Re-declaring a prefix with the same URI returns above without error and keeps the
			// first definition token. Only a different URI reaches this throw.
			throw new IllegalArgumentException("namespace prefix '" + prefix + "' already taken - it is assigned to the different namespace name '"+getUriForPrefix(prefix)+"'");			
		}
 	}

 	/** gets the prefix assigned to a namespace name
 	 *  @param uri the namespace name
 	 *  @return the prefix bound to the namespace name
 	 */
	public String getPrefixForUri(String uri) {

		// return null (to indicate an unknown prefix) if 'null' is specified,
		// not something that is really in the map
		if (uri == null) {
			return null;
		}

		return (String)uriToPrefix.get(uri);
	}

	/** gets the prefix assigned to a namespace name
 	 *  @param uri the namespace name
 	 *  @return the prefix bound to the namespace name; generates a new prefix 
   *          if no is assigned yet
   */
  public String getOrAssignPrefix(
    String uri) {
    
    // A null preferred prefix makes declareNamespace choose a well-known or generated prefix.
    return ensurePrefix(uri, null);
  }

  /**
   * Ensures that a certain URI is associated to a certain prefix
   * @param uri
   * @param prefix
   * @return the prefix that is really associated.
   */
  public String ensurePrefix(
    String uri, 
    String prefix) {
    
    // If the URI already has a prefix, the requested prefix is ignored and the existing one is
    // returned.
    String value = (String)uriToPrefix.get(uri);
    if (value == null) {
      // Throws IllegalArgumentException if the requested prefix is already bound to another URI.
      declareNamespace(prefix, uri, null);
      // The prefix is read back because a null request gets a generated or well-known prefix
      // chosen inside declareNamespace.
      return getPrefixForUri(uri);
    }
    return value;
  }

  /** gets the namespace name bound to a namespace prefix
 	 *  @param prefix the namespace prefix
 	 *  @return the namespace name bound to the prefix
 	 */
	public String getUriForPrefix(String prefix) {

		// return null (to indicate an unknown prefix) if 'null' is specified,
		// not something that is really in the map
		if (prefix == null) {
			return null;
		}

		return (String)prefixToUri.get(prefix);
	}

  /** gets the Token that (implicitly) declared the namespace
   *  @param prefix the namespace prefix
   *  @return the Token that asserted this declaration
   */
  public de.lanrovia.upcast.upl.core.Token getDefinition(String prefix) {

    // return null (to indicate an unknown prefix) if 'null' is specified,
    // not something that is really in the map
    if (prefix == null) {
      return null;
    }

    return (de.lanrovia.upcast.upl.core.Token)prefixToDefinition.get(prefix);
  }

/** ********************************************************************************************** **/
/** ********************************** jaxen Interface Functions ********************************* **/
/** ********************************************************************************************** **/

  /**
	 * Adds a namespace binding to this context. If no prefix is given,
	 * a well-known or a generated prefix is used.
	 *
	 * @param prefix the prefix which may be used in XPath
	 * @param uri the uri which the prefix assigned to.
	 *
	 * @throws IllegalArgumentException if the prefix is already bound to
	 * a different namespace name
	 */
	@Override
	public void addNamespace( String prefix, String uri )
	throws IllegalArgumentException {

    // Bindings made through the Jaxen interface never carry a definition token.
    declareNamespace(prefix, uri, null);
		return;
	}

  /**
   * Registers a namespace binding to this context.
   * @param prefix
   * @param uri uniform resource identificator
   */
  public void registerNamespace(
    String prefix,
    String uri,
    Token definition) {

    declareNamespace(prefix, uri, definition);
    return;
  }

	/**
	 * Translates a namespace prefix to a URI value, based on the current
	 * scope properties of this context.
	 *
	 * @param prefix The namespace prefix to be translated, without a
	 *        trailing colon.
	 *
	 * @return the namespace URI bound to the specified prefix in this
	 *         context, or null if this context does not contain a mapping
	 *         for the specified prefix.
	 */
	@Override
	public String translateNamespacePrefixToUri( String prefix ) {

    // XPath prefix resolution reads this class's own table, so addNamespace and declareNamespace
    // bindings are visible to Jaxen.
    return getUriForPrefix(prefix);
	}

   /**
   * Returns the <code>Map</code> containing all prefix to URI mappings
   * in scope for this context. The prefix is the key and the URI the value.
   *
   * @return A <code>Map</code> containing all the prefix, URI mappings
   *  of the namespace declarations for this <code>NamespaceContext</code>.
   */
  public HashMap getPrefixToUri() {

    // Returns the live table. Writing to it bypasses the reverse map and the definition table.
    return prefixToUri;
  }

  @Override
  public String toString() {

    StringBuffer sb = new StringBuffer();

    // Output order follows HashMap iteration, not declaration order.
    for (Iterator it=prefixToUri.keySet().iterator(); it.hasNext();) {
      String key = it.next().toString();
      String value = prefixToUri.get(key).toString();
      sb.append("'"+key+"'='"+value+"' ");
    }

    return sb.toString();
  }
}
