/*
 * Captures what the developer main methods of the translator and the parameter store print to
 * standard output, and checks it for marker text.
 */
package de.lanrovia.upcast.upl.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The developer entry points of the UPL dialect: UPLTranslator.main parses its sheet, Parameters.main sets a variable. */
class DeveloperMainsTest {

	private static String run(Runnable main) {
		// System.out is restored in finally, so a main that throws does not leave later tests
		// writing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			main.run();
		}
		finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	void translatorPrintsTheParsedSheet() {
		String printed = run(() -> UPLTranslator.main(new String[0]));
		assertTrue(printed.contains("ASSIGN(a,Numeric(1.0))"), printed);
	}

	@Test
	void parametersMainSetsAndReadsAVariable() {
		String printed = run(() -> Parameters.main(new String[0]));
		assertTrue(printed.contains("exists(a)=true"), printed);
		assertTrue(printed.contains("exists(b)=false"), printed);
		assertTrue(printed.contains("a=false"), printed);
	}
}
