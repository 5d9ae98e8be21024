/*
 * Runs an XMLUnit comparison of a control and a test XML input, configured from DiffParams.
 * compare can first transform either input through XMLTools.executeSaxon9B into an in-memory copy.
 * It then parses both inputs to DOM, sets the mode, comment and whitespace handling and any stored
 * callback objects on a DiffBuilder, and builds the Diff. The collected differences are converted
 * in XMLUnit's order, with each kind chosen by its comparison result.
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
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.xmlunit.builder.DiffBuilder;
import org.xmlunit.diff.Comparison;
import org.xmlunit.diff.ComparisonController;
import org.xmlunit.diff.ComparisonListener;
import org.xmlunit.diff.Diff;
import org.xmlunit.diff.Difference;
import org.xmlunit.diff.DifferenceEvaluator;
import org.xmlunit.diff.NodeMatcher;
import org.xmlunit.util.Predicate;

/**
 * Compares one test and one control XML document with XMLUnit and maps each reported difference to
 * a DiffDesc.
 */
public class XmlDiffer {

	/**
	 * These inputs are kept as given; compare swaps in transformed copies only in its local
	 * variables.
	 */
	protected InputProxy testXML;
	protected InputProxy controlXML;
	protected XMLProcessingConfiguration processingConfig;
	DiffParams diffParams;
	LogSource logger = StaticLogger.getLogger();

	public XmlDiffer(LogSource logger, InputProxy testXML, InputProxy controlXML,
			DiffParams diffParams, XMLProcessingConfiguration processingConfig) {

		this.testXML = testXML;
		this.controlXML = controlXML;
		this.processingConfig = processingConfig;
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
			XMLTools.executeSaxon9B(this.processingConfig, this.testXML, 
					new InputProxy(
							this.diffParams.getPreferenceAsString(DiffParams.PREPROC_TEST, null)), 
					null, oproxy);
			oproxy.close();
			test = new InputProxy(new StringReader(sw.toString()));
			// Copying the original public and system ids gives the string-backed input the
			// identity of the document it came from.
			test.setPublicId(this.testXML.getPublicId());
			test.setSystemId(this.testXML.getSystemId());
		}
		
		// The control side is handled the same way and independently, so one side may be
		// transformed while the other is compared raw.
		if(this.diffParams.getPreferenceAsString(DiffParams.PREPROC_CONTROL, null) != null) {
			StringWriter sw = new StringWriter();
			OutputProxy oproxy = new OutputProxy(sw);
			XMLTools.executeSaxon9B(this.processingConfig, this.controlXML, 
					new InputProxy(
							this.diffParams.getPreferenceAsString(DiffParams.PREPROC_CONTROL, null)), 
					null, oproxy);
			oproxy.close();
			control = new InputProxy(new StringReader(sw.toString()));
			control.setPublicId(this.controlXML.getPublicId());
			control.setSystemId(this.controlXML.getSystemId());
		}

		/* SET UP AND RUN DIFF ALGO */
		
		DiffBuilder db = DiffBuilder.compare(XMLTools.parseDOM(this.processingConfig, control))
				.withTest(XMLTools.parseDOM(this.processingConfig, test));

		// Only "similar", in any letter case, selects checkForSimilar; "equal", an unset key or an
		// unrecognised value such as "loose" all yield checkForIdentical.
		if(this.diffParams.getPreferenceAsString(DiffParams.DIFF_MODE, "equal") != null) {
			switch(this.diffParams.getPreferenceAsString(DiffParams.DIFF_MODE, "equal").toLowerCase()) {
			case "similar": db.checkForSimilar(); break;
			default:
			case "equal": db.checkForIdentical(); break;
			}
		}
		
		// The comment and whitespace switches default to false and apply in either mode.
		if (this.diffParams.getPreferenceAsBoolean(DiffParams.IGNORE_COMMENTS, false))
			db.ignoreComments();

		if (this.diffParams.getPreferenceAsBoolean(DiffParams.IGNORE_WHITESPACE, false))
			db.ignoreWhitespace();

		if (this.diffParams.getPreferenceAsBoolean(DiffParams.NORMALIZE_WHITESPACE, false))
			db.normalizeWhitespace();

		// The casts only type the null fallback; each getter returns null when nothing usable is
		// stored, and the builder option is then left unset.
		if(this.diffParams.getAttributeFilter((Predicate<Attr>)null) != null)
			db.withAttributeFilter(this.diffParams.getAttributeFilter((Predicate<Attr>)null));
		
		if(this.diffParams.getNodeFilter((Predicate<Node>)null) != null)
			db.withNodeFilter(this.diffParams.getNodeFilter((Predicate<Node>)null));
		
		// A stored NamespaceManager arrives here already converted to its prefix-to-URI map.
		if(this.diffParams.getNamespaceContext((Map<String, String>)null) != null)
			db.withNamespaceContext(this.diffParams.getNamespaceContext((Map<String, String>)null));
		
		if(this.diffParams.getNodeMatcher((NodeMatcher)null) != null)
			db.withNodeMatcher(this.diffParams.getNodeMatcher((NodeMatcher)null));
		
		if(this.diffParams.getComparisonController((ComparisonController)null) != null)
			db.withComparisonController(this.diffParams.getComparisonController((ComparisonController)null));
		
		// Comparison listeners hear of every comparison; the difference listeners below hear only
		// of those not judged EQUAL.
		if(this.diffParams.getComparisonListener((ComparisonListener)null) != null)
			db.withComparisonListeners(this.diffParams.getComparisonListener((ComparisonListener)null));
		
		if(this.diffParams.getDifferenceEvaluator((DifferenceEvaluator)null) != null)
			db.withDifferenceEvaluator(this.diffParams.getDifferenceEvaluator((DifferenceEvaluator)null));
		
		if(this.diffParams.getDifferenceListener((ComparisonListener)null) != null)
			db.withDifferenceListeners(this.diffParams.getDifferenceListener((ComparisonListener)null));		

		// build runs the comparison; control was given to compare and test to withTest, which
		// decides the side getControlDetails reports.
		Diff myDiff = db.build();
		
		/* PROCESS RESULT */
		
		for (Difference diff : myDiff.getDifferences()) {
			// Every entry takes its URL and position from the control side: the base URI and XPath
			// of its node. A DIFFERENT entry without a control node uses the test side instead.
			Comparison comp = diff.getComparison();
			// where is computed for every difference but used only by the DIFFERENT branch.
			// Example: an element that exists only in the test document has no control target, so
			// its URL and XPath come from the test node.
			Comparison.Detail where = comp.getControlDetails().getTarget() != null
					? comp.getControlDetails() : comp.getTestDetails();
			switch (diff.getResult()) {
			case DIFFERENT: result.add(
					new DiffDesc(
							DiffKind.DIFFERENT, 
							diff.toString(), 
							where.getTarget().getBaseURI(), 
							where.getXPath()));
				break;
			// A SIMILAR outcome always needs a control node here, because its URL is read from the
			// control target without a fallback.
			case SIMILAR:
				result.add(
						new DiffDesc(
								DiffKind.SIMILAR, 
								diff.toString(), 
								comp.getControlDetails().getTarget().getBaseURI(), 
								comp.getControlDetails().getXPath()));
				break;
			// Any result other than DIFFERENT or SIMILAR maps to NO_DIFFERENCE, still with
			// control-side location.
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
		// The list keeps XMLUnit's order and is empty when no differences were collected.
		return result;
	}
}
