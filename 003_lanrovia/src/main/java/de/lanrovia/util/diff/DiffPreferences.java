/*
 * Names the option keys read by the XML and directory comparisons and turns stored preference
 * objects into typed xmlunit collaborators. Each typed getter looks its key up through the
 * inherited getPreference with a null default and casts the result. It returns the caller's
 * fallback only when that lookup or cast throws, so a null lookup result comes back as null.
 * XmlDiff calls every getter with a null fallback and installs only the non-null results on its
 * DiffBuilder.
 */
package de.lanrovia.util.diff;

import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.util.Preferences;

import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.xmlunit.diff.ComparisonController;
import org.xmlunit.diff.ComparisonListener;
import org.xmlunit.diff.DifferenceEvaluator;
import org.xmlunit.diff.NodeMatcher;
import org.xmlunit.util.Predicate;

public class DiffPreferences extends Preferences {

	/**
	 * String keys naming a source that XmlDiff runs over the test or control document before
	 * parsing; with no value, that side is parsed as given.
	 */
	public static String preprocTest = "preproc-test";
	public static String preprocControl = "preproc-control";
	
	/**
	 * Boolean switches read by XmlDiff, each defaulting to false there; when set, each adds the
	 * matching DiffBuilder option.
	 */
	public static String ignoreComments = "ignore-comments";
	public static String ignoreWhitespace = "ignore-whitespace";
	public static String normalizeWhitespace = "normalize-whitespace";
	
	public static String attributeFilter = "attribute-filter";
	public static String comparisonController = "comparison-controller";
	public static String comparisonListener = "comparison-listener";
	public static String differenceEvaluator = "difference-evaluator";
	public static String differenceListener = "difference-listener";
	public static String namespaceContext = "namespace-context";
	public static String nodeFilter = "node-filter";
	public static String nodeMatcher = "node-matcher";
	/**
	 * Read as a string by XmlDiff, defaulting to "equal": "similar" in any letter case selects
	 * similarity checking, and every other value selects identity checking.
	 */
	public static String diffMode = "diff-mode";
		
	
	public Predicate<Attr> getAttributeFilter(Predicate<Attr> value) {
		try {
			return (Predicate<Attr>)getPreference(attributeFilter, null); // TODO: This causes a warning which we should avoid
		}
		catch (Throwable e) {
			return value;
		}
	}

	public Predicate<Node> getNodeFilter(Predicate<Node> value) {
		try {
			return (Predicate<Node>)getPreference(nodeFilter, null); // TODO: This causes a warning which we should avoid
		}
		catch (Throwable e) {
			return value;
		}
	}

	/**
	 * Accepts either a NamespaceManager, whose prefix-to-URI map is returned, or an object used
	 * directly as that map. Unlike the other getters, a missing entry yields the fallback.
	 */
	public Map<String, String> getNamespaceContext(Map<String, String> value) {
		try {
			Object obj;
			
			if ((obj = getPreference(namespaceContext, null)) == null) {
				return value;
			}
			if (obj instanceof NamespaceManager) {
				return ((NamespaceManager)obj).getPrefixToUriMap();
			}
			// TODO: This cast is causing a warning which we should avoid
			return (Map<String,String>) obj; 
		}
		catch (Throwable e) {
			return value;
		}
	}

	public NodeMatcher getNodeMatcher(NodeMatcher value) {
		try {
			return (NodeMatcher)getPreference(nodeMatcher, null);
		}
		catch (Throwable e) {
			return value;
		}
	}

	public ComparisonController getComparisonController(ComparisonController value) {
		try {
			return (ComparisonController)getPreference(comparisonController, null);
		}
		catch (Throwable e) {
			return value;
		}
	}

	public ComparisonListener getComparisonListener(ComparisonListener value) {
		try {
			return (ComparisonListener)getPreference(comparisonListener, null);
		}
		catch (Throwable e) {
			return value;
		}
	}

	public DifferenceEvaluator getDifferenceEvaluator(DifferenceEvaluator value) {
		try {
			return (DifferenceEvaluator)getPreference(differenceEvaluator, null);
		}
		catch (Throwable e) {
			return value;
		}
	}

	/**
	 * Reads its own key but returns the same listener type as getComparisonListener, because
	 * xmlunit difference listeners are ComparisonListeners.
	 */
	public ComparisonListener getDifferenceListener(ComparisonListener value) {
		try {
			return (ComparisonListener)getPreference(differenceListener, null);
		}
		catch (Throwable e) {
			return value;
		}
	}

	public DiffPreferences(String name, int flags) {
		super(name,flags);
	}
}
