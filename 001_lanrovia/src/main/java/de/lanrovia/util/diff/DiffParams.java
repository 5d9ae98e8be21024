/*
 * Extends Preferences with the keys the diff classes read, and with typed getters for XMLUnit
 * callback objects stored as preferences. Each getter looks its key up with a null default, casts
 * the stored object, and returns its own argument only when the lookup or cast throws. The
 * namespace getter also accepts a NamespaceManager and turns it into its prefix-to-URI map. The
 * comparers call each getter with null and hand any non-null result to an XMLUnit DiffBuilder.
 */
package de.lanrovia.util.diff;

import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.inout.InputProxy;

import java.util.Map;
import java.util.zip.DataFormatException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.xmlunit.diff.ComparisonController;
import org.xmlunit.diff.ComparisonListener;
import org.xmlunit.diff.DifferenceEvaluator;
import org.xmlunit.diff.NodeMatcher;
import org.xmlunit.util.Predicate;

public class DiffParams extends Preferences {

	/**
	 * When set, these string values name a source that XMLTools.executeSaxon9B applies to the test
	 * or control input before the comparison.
	 */
	public static String PREPROC_TEST = "preproc-test";
	public static String PREPROC_CONTROL = "preproc-control";
	
	/**
	 * Boolean switches and callback keys read by the comparers; the callback keys hold objects,
	 * not strings, and are read through the getters below.
	 */
	public static String IGNORE_COMMENTS = "ignore-comments";
	public static String IGNORE_WHITESPACE = "ignore-whitespace";
	public static String NORMALIZE_WHITESPACE = "normalize-whitespace";
	public static String ATTRIBUTE_FILTER = "attribute-filter";
	public static String COMPARISON_CONTROLLER = "comparison-controller";
	public static String COMPARISON_LISTENER = "comparison-listener";
	public static String DIFFERENCE_EVALUATOR = "difference-evaluator";
	public static String DIFFERENCE_LISTENER = "difference-listener";
	public static String NAMESPACE_CONTEXT = "namespace-context";
	public static String NODE_FILTER = "node-filter";
	public static String NODE_MATCHER = "node-matcher";
	/**
	 * Only "similar", in any letter case, selects similarity; any other value selects identical
	 * matching.
	 */
	public static String DIFF_MODE = "diff-mode";
	
	/**
	 * Default attribute filter function, as a callback delegate
	 */
	public Predicate<Attr> getAttributeFilter(Predicate<Attr> def) {
		
				try {
					// The cast checks only against Predicate, so a stored object of another type
					// throws here and def is returned; an unset key yields whatever getPreference
					// gives for a null default, not def.
					return (Predicate<Attr>)this.getPreference(ATTRIBUTE_FILTER, null);
				} catch (Throwable t) {
					return def;
				}
			}

	/**
	 * Default node filter function, as a callback delegate
	 */
	public Predicate<Node> getNodeFilter(Predicate<Node> def) {
		
		try {
			return (Predicate<Node>)this.getPreference(NODE_FILTER, null);
		} catch (Throwable t) {
			return def;
		}
	}

	/**
	 * Default namespace context, as an instance of either a NamespaceManager or a Map
	 */
	public Map<String, String> getNamespaceContext(Map<String, String> def) {
		
		try {
			Object pref;
			// Here, unlike the other getters, an absent entry falls back to def explicitly.
			if ((pref = this.getPreference(NAMESPACE_CONTEXT, null)) == null)
				return def;
			
			if (pref instanceof NamespaceManager) 
				return ((NamespaceManager)pref).getPrefixToUriMap();
				
			// Any other Map is accepted as is; its key and value types are not checked by this
			// cast.
			return (Map<String, String>)pref;
			
		} catch (Throwable t) {
			return def;
		}
	}
	
	/**
	 * Default xml node matcher, as a callback delegate
	 */
	public NodeMatcher getNodeMatcher(NodeMatcher def) {
		
		try {
			return (NodeMatcher)this.getPreference(NODE_MATCHER, null);
		} catch (Throwable t) {
			return def;
		}
	}

	/**
	 * Default comparison controller, as a callback delegate
	 */
	public ComparisonController getComparisonController(ComparisonController def) {
		
		try {
			return (ComparisonController)this.getPreference(COMPARISON_CONTROLLER, null);
		} catch (Throwable t) {
			return def;
		}
	}

	/**
	 * Default comparison listener, as a callback delegate
	 */
	public ComparisonListener getComparisonListener(ComparisonListener def) {
		
		try {
			return (ComparisonListener)this.getPreference(COMPARISON_LISTENER, null);
		} catch (Throwable t) {
			return def;
		}
	}

	/**
	 * Default difference evaluator, as a callback delegate
	 */
	public DifferenceEvaluator getDifferenceEvaluator(DifferenceEvaluator def) {
		
		try {
			return (DifferenceEvaluator)this.getPreference(DIFFERENCE_EVALUATOR, null);
		} catch (Throwable t) {
			return def;
		}
	}

	/**
	 * Default difference listener, as a callback delegate
	 */
	public ComparisonListener getDifferenceListener(ComparisonListener def) {
		
		try {
			// Stored under its own key but typed as ComparisonListener; the comparers register it
			// as a difference listener.
			return (ComparisonListener)this.getPreference(DIFFERENCE_LISTENER, null);
		} catch (Throwable t) {
			return def;
		}
	}

	/* CONSTRUCTORS */
	
	public DiffParams(String varPrefix, int varMode) {
		// Each constructor only forwards to the matching Preferences constructor.
		super(varPrefix, varMode);
	}


	public DiffParams(String varPrefix, int varMode, InputProxy varProxy) throws DataFormatException {
		super(varPrefix, varMode, varProxy);
	}


	public DiffParams(Preferences varPrefs) {
		super(varPrefs);
	}
}
