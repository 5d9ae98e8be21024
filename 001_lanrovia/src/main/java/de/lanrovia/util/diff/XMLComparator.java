/*
 * Compares one control and one test XML input with XMLUnit and returns each reported difference as
 * a DiffDesc. compare can first rewrite either input through XMLTools.executeSaxon9B, then parses
 * both to DOM, configures a DiffBuilder from DiffParams (mode, comment and whitespace switches,
 * and any stored callbacks) and builds the Diff. Each XMLUnit difference is then mapped by its
 * result to a DiffKind, with the URL and XPath taken from the control side.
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
import org.xmlunit.diff.Diff;
import org.xmlunit.diff.Difference;

public class XMLComparator {

	protected InputProxy testXML;
	protected InputProxy controlXML;
	protected XMLProcessingConfiguration xpc;
	DiffParams diffParams;
	LogSource logger = StaticLogger.getLogger();

	public XMLComparator(LogSource logger, InputProxy testXML, InputProxy controlXML,
			DiffParams diffParams, XMLProcessingConfiguration xpc) {

		this.testXML = testXML;
		this.controlXML = controlXML;
		this.xpc = xpc;
		this.diffParams = diffParams;

		if (logger != null)
			this.logger = logger;
	}

	public ArrayList<DiffDesc> compare() throws Exception {

		InputProxy test = this.testXML;
		InputProxy control = this.controlXML;
		
		ArrayList<DiffDesc> result = new ArrayList<DiffDesc>();

		/* PROCESS PREPROCESSING, IF ANY */
		
		if(this.diffParams.getPreferenceAsString(DiffParams.PREPROC_TEST, null) != null) {
			StringWriter sw = new StringWriter();
			OutputProxy oproxy = new OutputProxy(sw);
			XMLTools.executeSaxon9B(this.xpc, this.testXML, 
					new InputProxy(
							this.diffParams.getPreferenceAsString(DiffParams.PREPROC_TEST, null)), 
					null, oproxy);
			oproxy.close();
			test = new InputProxy(new StringReader(sw.toString()));
			// The string-backed input gets the original public and system identifiers, which a
			// bare StringReader source would lack.
			test.setPublicId(this.testXML.getPublicId());
			test.setSystemId(this.testXML.getSystemId());
		}
		
		// The control side is preprocessed the same way and independently, so either, both or
		// neither input may be transformed.
		if(this.diffParams.getPreferenceAsString(DiffParams.PREPROC_CONTROL, null) != null) {
			StringWriter sw = new StringWriter();
			OutputProxy oproxy = new OutputProxy(sw);
			XMLTools.executeSaxon9B(this.xpc, this.controlXML, 
					new InputProxy(
							this.diffParams.getPreferenceAsString(DiffParams.PREPROC_CONTROL, null)), 
					null, oproxy);
			oproxy.close();
			control = new InputProxy(new StringReader(sw.toString()));
			control.setPublicId(this.controlXML.getPublicId());
			control.setSystemId(this.controlXML.getSystemId());
		}

		/* SET UP AND RUN DIFF ALGO */
		
		DiffBuilder db = DiffBuilder.compare(XMLTools.parseDOM(this.xpc, control))
				.withTest(XMLTools.parseDOM(this.xpc, test));

		// The mode is matched case-insensitively: "similar" or "Similar" selects checkForSimilar,
		// while "equal", an unset key or any other value falls through to checkForIdentical.
		if(this.diffParams.getPreferenceAsString(DiffParams.DIFF_MODE, "equal") != null) {
			switch(this.diffParams.getPreferenceAsString(DiffParams.DIFF_MODE, "equal").toLowerCase()) {
			case "similar": db.checkForSimilar(); break;
			default:
			case "equal": db.checkForIdentical(); break;
			}
		}
		
		// The three text switches default to off and are set independently of each other and of
		// the mode.
		if (this.diffParams.getPreferenceAsBoolean(DiffParams.IGNORE_COMMENTS, false))
			db.ignoreComments();

		if (this.diffParams.getPreferenceAsBoolean(DiffParams.IGNORE_WHITESPACE, false))
			db.ignoreWhitespace();

		if (this.diffParams.getPreferenceAsBoolean(DiffParams.NORMALIZE_WHITESPACE, false))
			db.normalizeWhitespace();

		// Each callback getter is called twice, once to test and once to pass the value on, always
		// with a null fallback, so a missing or mistyped entry leaves the builder's own default in
		// place.
		if(this.diffParams.getAttributeFilter(null) != null)
			db.withAttributeFilter(this.diffParams.getAttributeFilter(null));
		
		if(this.diffParams.getNodeFilter(null) != null)
			db.withNodeFilter(this.diffParams.getNodeFilter(null));
		
		if(this.diffParams.getNamespaceContext(null) != null)
			db.withNamespaceContext(this.diffParams.getNamespaceContext(null));
		
		if(this.diffParams.getNodeMatcher(null) != null)
			db.withNodeMatcher(this.diffParams.getNodeMatcher(null));
		
		if(this.diffParams.getComparisonController(null) != null)
			db.withComparisonController(this.diffParams.getComparisonController(null));
		
		// XMLUnit calls comparison listeners for every comparison it makes, and difference
		// listeners only for outcomes other than EQUAL.
		if(this.diffParams.getComparisonListener(null) != null)
			db.withComparisonListeners(this.diffParams.getComparisonListener(null));
		
		if(this.diffParams.getDifferenceEvaluator(null) != null)
			db.withDifferenceEvaluator(this.diffParams.getDifferenceEvaluator(null));
		
		if(this.diffParams.getDifferenceListener(null) != null)
			db.withDifferenceListeners(this.diffParams.getDifferenceListener(null));		

		// build runs the comparison; control went to compare and test to withTest, which fixes the
		// side that getControlDetails describes below.
		Diff myDiff = db.build();
		
		/* PROCESS RESULT */
		
		for (Difference diff : myDiff.getDifferences()) {
			Comparison comp = diff.getComparison();
			switch (diff.getResult()) {
			// A DIFFERENT result with no control node, such as a node present only in the test
			// document, gets a null URL but still takes its position from the control XPath.
			case DIFFERENT: result.add(
					new DiffDesc(
							DiffKind.DIFFERENT, 
							diff.toString(), 
							comp.getControlDetails().getTarget() != null
									? comp.getControlDetails().getTarget().getBaseURI() : null, 
							comp.getControlDetails().getXPath()));
				break;
			// SIMILAR results and all other results read the control node's base URI directly.
			case SIMILAR:
				result.add(
						new DiffDesc(
								DiffKind.SIMILAR, 
								diff.toString(), 
								comp.getControlDetails().getTarget().getBaseURI(), 
								comp.getControlDetails().getXPath()));
				break;
			default:
				result.add(
						new DiffDesc(
								DiffKind.NO_DIFFERENCE, 
								diff.toString(), 
								comp.getControlDetails().getTarget().getBaseURI(), 
								comp.getControlDetails().getXPath()));
				break;
			}
		}
		return result;
	}
}
