/*
 * Runs sheets through runUplProcessor on a fresh tree, a uci:doc holding one uci:par and one
 * uci:span. The run returns the value of finalize(), or null when the sheet fails to parse. HEAD
 * declares a string that the par rule extends with p each time it fires, plus a finalize() that
 * reports it, so the count of p letters shows how often the rule ran. Further tests cover the
 * compiled runner, a server-style call with provided parameters, and a sheet that reads styles an
 * RTF import put on its tree.
 */
package de.lanrovia.upcast.upl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.util.inout.DiskFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** UPLRunner's run sequence: initialize() decides on the tree walk, leave events, finalize()'s value, a broken sheet, a server call, styles of an imported tree. */
class UPLRunnerRunTest {

	private static final String UCI = "http://www.infinity-loop.de/namespace/2006/upcast-internal";
	/**
	 * One firing of the par rule adds one p: 'seen p' means a single visit, and 'seen pp' means
	 * the rule also ran when leaving the element.
	 */
	private static final String HEAD = "#namespace uci \"" + UCI + "\";\nvariable $seen as String := \"\";\n"
		+ "function finalize() as String { return \"seen \" + $seen; }\n"
		+ "[element(uci:par)] { $seen := $seen + \"p\"; }\n";

	private Pipeline pipeline;
	private Element root;

	@BeforeEach
	void tree() throws Exception {
		// Each test gets its own application, pipeline and tree, so checks on attributes and
		// deletions see only that test's runs.
		UpcastApplication app = new UpcastApplication();
		app.initialize();
		pipeline = new Pipeline(app, null, Module.ClientType.API, "run-test", null);
		Document doc = pipeline.getDocument();
		root = doc.createElementNS(UCI, "uci:doc");
		doc.appendChild(root);
		root.appendChild(doc.createElementNS(UCI, "uci:par"));
		root.appendChild(doc.createElementNS(UCI, "uci:span"));
	}

	private String run(String sheet) {
		// A null value means the run produced nothing, as when the sheet does not parse.
		UPLValue v = UPLRunner.runUplProcessor(pipeline, pipeline.getLogger(), sheet, root, false, false);
		return v == null ? null : v.getAsString();
	}

	@Test
	void initializeLeaveEventsAndFinalize() {
		assertEquals("seen p", run(HEAD));
		// With leaveEvents set, the single par fires the rule on entering and on leaving, which
		// gives two p.
		assertEquals("seen pp", run("#set leaveEvents := true;\n" + HEAD));
		// any initialize() value that counts as true skips the tree; finalize() still runs
		assertEquals("seen ", run(HEAD + "function initialize() as Numeric { return 1; }\n"));
		// An initialize() of 0 lets the walk run: the par adds its p and the span rule deletes the
		// span, leaving one child under uci:doc.
		assertEquals("seen p", run(HEAD + "function initialize() as Numeric { return 0; }\n[element(uci:span)] { delete(); }\n"));
		assertEquals(1, root.getChildNodes().getLength());
	}

	@Test
	void unparsableSheetRunsNothing() {
		// The sheet fails to parse, so no rule runs and the first par gets no n attribute.
		assertNull(run("[element(uci:par)] { set-attr(n, ; }"));
		assertFalse(((Element) root.getFirstChild()).hasAttribute("n"));
	}

	@Test
	void unparsableSheetOfTheCompiledRunnerRunsNothing() {
		// The compiled runner's runUpl also returns null for a sheet that fails to parse.
		assertNull(de.lanrovia.upcast.upl.compile.UPLRunner.runUpl(pipeline, pipeline.getLogger(), "[true] { set-attr(n, ; }", root, false, false));
	}

	@Test
	void serverCallSeesProvidedParameter() throws Exception {
		String sheet = "parameter $p as String default \"none\";\nfunction twice($s as String) as String { return $s + $s; }\n";
		// The provided map sets p to ab, overriding the default none, so twice($p) gives abab;
		// first() reads the value from the returned pair.
		assertEquals("abab", UPLRunner.runUplForServer(null, "twice($p)", null, null, pipeline, null,
			Collections.<String, UPLValue>singletonMap("p", new UPLString("ab")), sheet, new DiskFile("run-test.upl")).first().getAsString());
	}

	@Test
	void sheetReadsTheStylesOfAnImportedTree(@TempDir File dir) throws Exception {
		File rtf = new File(dir, "in.rtf");
		// Style s1 is centred and is applied to the Title paragraph, while the Text paragraph uses
		// plain settings.
		Files.writeString(rtf.toPath(), "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\froman Times;}}{\\stylesheet{\\s0 Normal;}{\\s1\\qc Heading 1;}}"
			+ "{\\s1\\qc Title\\par}\\pard Text\\par}");
		UpcastApplication app = new UpcastApplication();
		app.initialize();
		pipeline = new Pipeline(app, null, Module.ClientType.API, "import-test", null);
		// The importer is added to the pipeline before it runs, and it is passed to
		// runUplProcessor below in place of the pipeline.
		RtfImporter importer = new RtfImporter(pipeline);
		pipeline.addModule(importer, "rtfimport");
		importer.setParameter("SourceFile", rtf.getAbsolutePath());
		importer.performAction();
		Element body = (Element) pipeline.getDocument().getElementsByTagNameNS(UCI, "body").item(0);
		// The sheet copies each par's css:text-align value into a plain align attribute so the
		// test can read it.
		UPLRunner.runUplProcessor(importer, pipeline.getLogger(), "#namespace uci \"" + UCI + "\";\n"
			+ "#namespace css \"http://www.infinity-loop.de/namespace/2006/upcast-css\";\n"
			+ "[element(uci:par)] { set-attr(align, to-string(get-attr(css:text-align))); }\n", body, false, false);
		assertEquals("center", ((Element) body.getElementsByTagNameNS(UCI, "par").item(0)).getAttribute("align"));
		assertEquals("left", ((Element) body.getElementsByTagNameNS(UCI, "par").item(1)).getAttribute("align"));
	}
}
