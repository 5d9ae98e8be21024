/*
 * Keeps a two-way mapping between namespace prefixes and namespace URIs, plus an optional binding
 * for each prefix, and serves as the Jaxen namespace context for XPath prefix lookups. Every write
 * goes through putNamespace. Given a null prefix, it picks a preferred short prefix for a fixed
 * list of known URIs, or else the first free one of "ns", "ns1", "ns2" and so on. Given a prefix,
 * it stores it only if that prefix is free, and otherwise either throws (strict) or falls back to
 * a generated prefix. The find-or-add lookups change state on a miss. The map getters hand out the
 * live uriByPrefix map, so callers share it.
 */
package de.lanrovia.upcast.util.namespace;

import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;
import de.lanrovia.upcast.upl.binding.NamespaceBinding;

import java.util.HashMap;
import java.util.Iterator;

import org.jaxen.SimpleNamespaceContext;

public class NamespaceManager extends SimpleNamespaceContext {

	/**
	 * Holds the prefix most recently added for each URI. uriByPrefix may hold several prefixes for
	 * one URI, so lookupPrefix returns only the last one.
	 */
	HashMap<String,String> prefixByUri = new HashMap<String,String>();
	HashMap<String,String> uriByPrefix = new HashMap<String,String>();
	/**
	 * A prefix's binding is null when it was added through the constructor, addNamespace or
	 * findOrAddPrefix.
	 */
	HashMap<String,NamespaceBinding> bindingByPrefix = new HashMap<String,NamespaceBinding>();

	/**
	 * Preloads xml and xmlns in strict mode, so any later strict attempt to bind either prefix to
	 * another URI throws IllegalArgumentException.
	 */
	public NamespaceManager() {
		putNamespace("xml",   "http://www.w3.org/XML/1998/namespace",null, true);
		putNamespace("xmlns", "http://www.w3.org/2000/xmlns/",null, true);
	}

	public void putNamespace(String prefix, String uri, NamespaceBinding binding, boolean strict) {

		if ( prefix == null) {

			// A URI that already has a prefix keeps it, and a null prefix with a null URI is
			// ignored, so this call adds nothing in either case.
			if ( uri == null || lookupPrefix(uri) != null ) return;

			prefix = null;

			// A known URI gets its preferred prefix only while that prefix is still unbound. If it
			// is taken, the prefix stays null and the generated-prefix loop below applies.
			if ( uri.equals("http://www.infinity-loop.de/namespace/2006/upcast-cssclass"))
			{ if ( getUri("cssc") == null)                        prefix = "cssc";             }

			else if ( uri.equals("http://www.infinity-loop.de/namespace/2006/upcast-css"))
			{ if ( getUri("css") == null)                        prefix = "css";              }

			else if ( uri.equals("http://www.infinity-loop.de/namespace/cssx"))
			{ if ( getUri("cssx") == null)                        prefix = "cssx";             }

			else if ( uri.equals("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride"))
			{ if ( getUri("csso") == null)                        prefix = "csso";             }

			else if ( uri.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal"))
			{ if ( getUri("uci") == null)                        prefix = "uci";             }

			else if ( uri.equals("http://www.infinity-loop.de/namespace/upcast-realm/application"))
			{ if (getUri("application") == null)            prefix = "application";         }

			else if ( uri.equals("http://www.infinity-loop.de/namespace/upcast-realm/include"))
			{ if (getUri("include") == null)               prefix = "include";             }

			else if ( uri.equals("http://www.infinity-loop.de/namespace/upcast-realm/javaproperty"))
			{ if ( getUri("javaproperty") == null)           prefix = "javaproperty";       }

			else if ( uri.equals("http://www.infinity-loop.de/namespace/upcast-realm/map"))
			{ if (getUri("map") == null)               prefix = "map";             }

			else if ( uri.equals("http://www.infinity-loop.de/namespace/upcast-realm/module"))
			{ if (getUri("module") == null)                prefix = "module";             }

			else if ( uri.equals("http://www.infinity-loop.de/namespace/upcast-realm/pipeline"))
			{ if ( getUri("pipeline") == null)                        prefix = "pipeline";             }

			else if ( uri.equals("http://www.w3.org/HTML/1998/html4"))
			{ if ( getUri("html") == null)                        prefix = "html";             }

			else if ( uri.equals("http://www.w3.org/1999/xhtml"))
			{ if ( getUri("xhtml") == null)                        prefix = "xhtml";             }

			else if ( uri.equals("http://www.infinity-loop.de/namespace/2006/upcast-cals"))
			{ if ( getUri("cals") == null)                prefix = "cals";             }

			else if ( uri.equals("http://www.w3.org/1999/xlink"))
			{ if ( getUri("xlink") == null)                        prefix = "xlink";             }

			else if ( uri.equals("http://www.w3.org/2001/XMLSchema-instance"))
			{ if ( getUri("xsi") == null)                        prefix = "xsi";             }

			else if ( uri.equals("http://www.infinity-loop.de/namespace/upl/utility-functions"))
			{ if ( getUri("util") == null)                        prefix = "util";             }

			else if ( uri.equals("http://www.infinity-loop.de/namespace/upl/regex-context"))
			{ if ( getUri("regex") == null)                        prefix = "regex";             }

			else if ( uri.equals("http://www.infinity-loop.de/namespace/upcast-shape"))
			{ if ( getUri("shp") == null)                        prefix = "shp";             }

			else if ( uri.equals("http://schemas.openxmlformats.org/officeDocument/2006/bibliography"))
			{ if ( getUri("bib") == null)                        prefix = "bib";             }

			// Index 0 yields "ns" with no digit. If "ns" and "ns1" are taken, the loop stops at
			// i=2 and yields "ns2".
			if ( prefix == null) {
				for(int i = 0; true; i++) {
					String p = "ns" + (i == 0 ? "" : ""+i);
					if ( getUri(p) == null) { prefix = p; break; }
				}
			}

			// Recurses in strict mode with the chosen prefix, which getUri has just reported as
			// unbound.
			putNamespace(prefix, uri, binding, true);
		}

		else {
			// All three maps are written together only for a new prefix. A prefix already bound to
			// the same URI returns unchanged, even when a different binding is passed.
			if ( !uriByPrefix.containsKey( prefix)) {
				prefixByUri.put( uri, prefix);
				uriByPrefix.put( prefix, uri);
				bindingByPrefix.put( prefix, binding);
			}

			else if ( getUri( prefix).equals(uri) ) return;

			else if (strict) throw new IllegalArgumentException(
				"namespace prefix '" + prefix + "' already taken - it is assigned to the "
				+ "different namespace name '" + getUri( prefix) + "'"
			);

			else {
				// In non-strict mode the requested prefix is dropped. For example, asking for "a"
				// when "a" is bound to another URI and "ns" is free stores the URI under "ns".
				prefix = null;

				for(int i = 0; true; i++) {
					String p = "ns" + (i == 0 ? "" : ""+i);
					if ( getUri(p) == null) { prefix = p; break; }
				}

				putNamespace(prefix, uri, binding, true);
			}
		}
	}

	/**
	 * A pure read. Null or unknown URIs give null, and nothing is added.
	 */
	public String lookupPrefix(String uri) {
		if ( uri == null) return null;
		return prefixByUri.get(uri);
	}

	/**
	 * Despite its name this can add a namespace: an unknown non-empty URI receives a preferred or
	 * generated prefix.
	 */
	public String findPrefix(String uri) {
		return findOrAddPrefix( uri, null);
	}

	/**
	 * The prefix argument is only a wish. The put is non-strict, so a taken prefix yields a
	 * generated one, and the actual prefix is read back through lookupPrefix because putNamespace
	 * returns nothing. A null URI, or an empty one not yet recorded, returns null without adding.
	 */
	public String findOrAddPrefix(String uri, String prefix) {
		String foundPrefix = prefixByUri.get(uri);

		if ( foundPrefix == null && uri != null && !uri.equals("")) {
			putNamespace( prefix, uri, null, false);
			return lookupPrefix(uri);
		}

		return foundPrefix;
	}

	public String getUri(String prefix) {
		if ( prefix == null) return null;
		return uriByPrefix.get(prefix);
	}

	/**
	 * Null means either that the prefix is unknown or that it was stored without a binding.
	 */
	public NamespaceBinding getBinding(String prefix) {
		if ( prefix == null) return null;
		return bindingByPrefix.get(prefix);
	}


	/**
	 * Routes Jaxen's add into this class's strict put, so a conflicting prefix throws. Lookups use
	 * the overridden translateNamespacePrefixToUri, so both reads and writes use this class's
	 * maps.
	 */
	@Override
	public void addNamespace(String prefix, String uri) {
		putNamespace(prefix, uri, null, true);
	}


	/**
	 * Strict like addNamespace, but keeps the binding. The two-argument declareNamespace further
	 * down takes the URI first, is non-strict and returns a prefix.
	 */
	public void declareNamespace(String prefix, String uri, NamespaceBinding binding) {
		putNamespace(prefix, uri, binding, true);
	}

	@Override
	public String translateNamespacePrefixToUri(String prefix){
		return getUri(prefix);
	}

	/**
	 * The live map. Entries changed through it bypass prefixByUri and bindingByPrefix.
	 */
	public HashMap<String, String> getPrefixToUriMap() {
		return uriByPrefix;
	}

	/**
	 * The same prefix bindings as a namespace context of the UPL engine, the type its ids and
	 * matchers take.
	 */
	public UpcastNamespaceContext toUpcastNamespaceContext() {
		// Copies every prefix, including the preloaded xml and xmlns.
		UpcastNamespaceContext context = new UpcastNamespaceContext();
		for (String prefix : uriByPrefix.keySet()) {
			context.addNamespace(prefix, uriByPrefix.get(prefix));
		}
		return context;
	}

	/**
	 * The prefix bindings of a namespace context of the UPL engine as a namespace manager.
	 */
	public static NamespaceManager fromUpcastNamespaceContext(UpcastNamespaceContext context) {
		// The new manager already holds xml and xmlns. Each entry is added strictly, so an entry
		// binding one of those prefixes to another URI throws.
		NamespaceManager namespaces = new NamespaceManager();
		for (Object prefix : context.getPrefixToUri().keySet()) {
			namespaces.addNamespace((String) prefix, (String) context.getPrefixToUri().get(prefix));
		}
		return namespaces;
	}

	@Override
	public String toString() {
		// Produces entries like "'a'='urn:a' ", each followed by a space, in the HashMap's key
		// order.
		StringBuffer b = new StringBuffer();

		for(Iterator iter = uriByPrefix.keySet().iterator(); iter.hasNext();) {
			String p = iter.next().toString();
			String n = uriByPrefix.get(p).toString();
			b.append("'" + p + "'='" + n + "' ");
		}

		return b.toString().toString();
	}

	// The members below are further names for the members and the map above.

	public String getPrefix(String uri) {
		// Like findPrefix, this and the next alias add a prefix for an unknown URI.
		return findPrefix(uri);
	}

	public String getPrefixForNamespace(String uri) {
		return findPrefix(uri);
	}

	public String getOrCreatePrefix(String uri, String prefix) {
		return findOrAddPrefix(uri, prefix);
	}

	public String getPrefixForNamespaceCreate(String uri, String prefix) {
		return findOrAddPrefix(uri, prefix);
	}

	public String getPrefixOrDefault(String uri, String prefix) {
		return findOrAddPrefix(uri, prefix);
	}

	/**
	 * URI comes first here, and the put is non-strict, unlike the three-argument declareNamespace.
	 */
	public String declareNamespace(String uri, String prefix) {
		return findOrAddPrefix(uri, prefix);
	}

	public String getNamespaceForPrefix(String prefix) {
		return getUri(prefix);
	}

	public String getNamespaceURI(String prefix) {
		return getUri(prefix);
	}

	public String getNamespaceName(String prefix) {
		return getUri(prefix);
	}

	/**
	 * This and the next alias return the same live map as getPrefixToUriMap.
	 */
	public HashMap<String, String> getPrefixMap() {
		return uriByPrefix;
	}

	public HashMap<String, String> getPrefixToNamespaceMappings() {
		return uriByPrefix;
	}

}
