/*
 * Compares a test and a control XML document with xmlunit and converts each reported difference
 * into a DiffResult. compare optionally transforms either input first, parses both to DOM, and
 * configures a DiffBuilder from DiffPreferences. Those settings are the equal or similar mode,
 * comment and whitespace handling, and any stored filter, matcher, controller, listener or
 * evaluator. Finally it builds the diff and maps each xmlunit difference to a DiffResult located
 * by the control node.
 */
package de.lanrovia.util.diff;

import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlunit.builder.DiffBuilder;
import org.xmlunit.diff.Comparison;
import org.xmlunit.diff.ComparisonResult;
import org.xmlunit.diff.Difference;
import org.w3c.dom.Node;

public class XmlDiff {

	protected InputProxy testInput;
	protected InputProxy controlInput;

	protected XMLProcessingConfiguration config;
	DiffPreferences preferences;
	LogSource logger = StaticLogger.getLogger();
	
	public XmlDiff(LogSource logger, InputProxy testSource, InputProxy controlSource, DiffPreferences preferences, XMLProcessingConfiguration config) {
		this.testInput = testSource;
		this.controlInput = controlSource;
		this.config = config;
		this.preferences = preferences;		

		if (logger != null) {
			this.logger = logger;
		}
	}

	/**
	 * The originals stay in the fields; the locals are swapped for transformed copies, so each
	 * call starts from the unmodified inputs.
	 */
	public ArrayList<DiffResult> compare() throws Exception {
		InputProxy testSource = testInput;
		InputProxy controlSource = controlInput;
		
		ArrayList<DiffResult> results = new ArrayList<DiffResult>();

		// Pre-process one or the other file prior to comparison
		
		if (preferences.getPreferenceAsString(preferences.preprocTest,null) != null) {
			StringWriter writer = new StringWriter();
			OutputProxy target = new OutputProxy(writer);
			
			XMLTools.executeSaxon9B(config, testInput, new InputProxy(preferences.getPreferenceAsString(preferences.preprocTest,null)), null, target);
			target.close();

			testSource = new InputProxy(new StringReader(writer.toString()));
			testSource.setPublicId(testInput.getPublicId());
			testSource.setSystemId(testInput.getSystemId());
		}

		if (preferences.getPreferenceAsString(preferences.preprocControl,null) != null) {
			StringWriter writer = new StringWriter();
			OutputProxy target = new OutputProxy(writer);
			
			XMLTools.executeSaxon9B(config, controlInput, new InputProxy(preferences.getPreferenceAsString(preferences.preprocControl,null)), null, target);
			target.close();

			controlSource = new InputProxy(new StringReader(writer.toString()));
			controlSource.setPublicId(controlInput.getPublicId());
			controlSource.setSystemId(controlInput.getSystemId());
		}
		
		// Begin by adding important sources to the DiffBuilder

		DiffBuilder diff = DiffBuilder.compare(XMLTools.parseDOM(config,controlSource)).withTest(XMLTools.parseDOM(config,testSource));
		
		// Modes: EQUAL and SIMILAR

		if (preferences.getPreferenceAsString(preferences.diffMode, "equal") != null) {
			switch (preferences.getPreferenceAsString(preferences.diffMode, "equal").toLowerCase()) {
				case ("similar") : {
					diff = diff.checkForSimilar();
					break;
				}
				case ("equal"):
				default : {
					diff = diff.checkForIdentical();						
				}
			}
		}
		
		// Basic formatting issues
		
		if (preferences.getPreferenceAsBoolean(preferences.ignoreComments, false) ) {
			diff = diff.ignoreComments();
		}
		if (preferences.getPreferenceAsBoolean(preferences.ignoreWhitespace, false) ) {
			diff = diff.ignoreWhitespace();
		}
		if (preferences.getPreferenceAsBoolean(preferences.normalizeWhitespace, false) ) {
			diff = diff.normalizeWhitespace();
		}
		
		// Objects from preferences

		if (preferences.getAttributeFilter(null) != null) {
			diff = diff.withAttributeFilter(preferences.getAttributeFilter(null) );						
		}
		if (preferences.getNodeFilter(null) != null) {
			diff = diff.withNodeFilter(preferences.getNodeFilter(null) );						
		}
		if (preferences.getNamespaceContext(null) != null) {
			diff = diff.withNamespaceContext(preferences.getNamespaceContext(null) );						
		}

		// Objects which control or customize comparison operations

		if (preferences.getNodeMatcher(null) != null) {
			diff = diff.withNodeMatcher(preferences.getNodeMatcher(null) );						
		}
		if (preferences.getComparisonController(null) != null) {
			diff = diff.withComparisonController(preferences.getComparisonController(null) );						
		}
		if (preferences.getComparisonListener(null) != null) {
			diff = diff.withComparisonListeners(preferences.getComparisonListener(null) );						
		}
		
		// Objects which customize or govern the comparison evaluation

		if (preferences.getDifferenceEvaluator(null) != null) {
			diff = diff.withDifferenceEvaluator(preferences.getDifferenceEvaluator(null) );						
		}
		if (preferences.getDifferenceListener(null) != null) {
			diff = diff.withDifferenceListeners(preferences.getDifferenceListener(null) );						
		}

		// Results

		Iterable<Difference> differenceList = diff.build().getDifferences();
		for (Difference difference : differenceList) {
			Comparison comparison = difference.getComparison();
			ComparisonResult result = difference.getResult();
			switch (result) {
				case SIMILAR: {
					results.add(
							new DiffResult(DiffKind.SIMILAR, difference.toString(), controlBaseUri(comparison), comparison.getControlDetails().getXPath())
					);
					break;
				}
				case DIFFERENT : {
					results.add(
							new DiffResult(DiffKind.DIFFERENT, difference.toString(), controlBaseUri(comparison), comparison.getControlDetails().getXPath())
					);
					break;
				}
				default : {
					results.add(
							new DiffResult(DiffKind.NO_DIFFERENCE, difference.toString(), controlBaseUri(comparison), comparison.getControlDetails().getXPath())
					);
					break;
				}			
			}
		}
		
		return results;
	}

	/**
	 * Returns the base URI of the control node, or null when the comparison has no control node,
	 * for example when the node exists only in the test document.
	 */
	private static String controlBaseUri(Comparison comparison) {
		Node target = comparison.getControlDetails().getTarget();
		return target == null ? null : target.getBaseURI();
	}
}
