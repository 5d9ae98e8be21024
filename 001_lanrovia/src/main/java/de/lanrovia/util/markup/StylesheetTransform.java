/*
 * Runs a source document through a chain of XSLT stylesheets into a destination, or copies the
 * source unchanged when no stylesheet is given. execute checks both endpoints and reads the
 * scrambling flag and the intermediates folder from params. It then switches on XInclude in the
 * shared configuration and wraps each stylesheet in a TransformationChainElement. Finally it hands
 * the chain to one of three transform methods, chosen by the processor name. Those methods turn
 * any failure into a numbered logger message and close both proxies afterwards.
 */
package de.lanrovia.util.markup;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.util.Crypt;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.LogSource;

import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.SAXParseException;

public class StylesheetTransform {

	private InputProxy source;

	/**
	 * Kept in list order in the chain; an empty list makes execute copy the source instead of
	 * transforming it.
	 */
	private ArrayList<InputProxy> stylesheets;

	/**
	 * Read for the scrambling flag and the intermediates folder, and also handed whole to every
	 * chain element.
	 */
	private Map<String, Object> params;

	private OutputProxy destination;

	/**
	 * Matched case-insensitively against "saxon" and "saxon6", with anything else going to Xalan;
	 * execute writes "xalan" back here when it is null.
	 */
	private String processor;

	private XMLProcessingConfiguration configuration;

	private LogSource logger;

	/**
	 * Optional; only used to look up a version string for the log line.
	 */
	private Pipeline pipeline = null;

	/**
	 * Key handed to Crypt to unwrap each stylesheet stream when the scrambled flag is set.
	 */
	private static final String SCRYPT_KEY = "SCRAMBLE_KEY_PLACEHOLDER";

	public StylesheetTransform(InputProxy source, ArrayList<InputProxy> stylesheets, Map<String, Object> params, OutputProxy destination, String processor, XMLProcessingConfiguration configuration, Pipeline pipeline, LogSource logger) {
		this.source = source;
		this.stylesheets = stylesheets;
		this.params = params;
		this.destination = destination;
		this.processor = processor;
		this.configuration = configuration;
		this.pipeline = pipeline;
		this.logger = logger;
	}

	/**
	 * Logs and returns on every problem instead of throwing. The exceptions caught here cover
	 * failures while building chain elements or closing proxies, because the transform methods
	 * handle errors from the chain call themselves.
	 */
	public void execute() {

		if (source == null) {
			logger.error("no source file specified");
			return;
		} else if (destination == null) {
			logger.error("no destination file specified");
			return;
		}

		if (stylesheets.size() == 0) {
			logger.warn("not (at least) one transformation sheet specified - directly copying source " + source.getSystemId() + " to destination " + destination.getSystemId() + " (unchanged)");
			// The copy goes through DiskFile objects built from both system ids; a false result is
			// reported as message -151 with both ids and a fixed reason text.
			if (!(new DiskFile(source.getSystemId()).copy(new DiskFile(destination.getSystemId())))) {
				logger.message(-151, new Object[] {source.getSystemId(), destination.getSystemId(), "(unknown error)"});
			}
			return;
		}

		// Handling of stylesheet scrambling
		boolean isScrambled = false;
		// The value's toString is parsed with Boolean, so "true" in any letter case enables it,
		// and any other text such as "yes" leaves it off.
		if (params.get("il.stylesheet.is.scrambled") != null)
			isScrambled = new Boolean(params.get("il.stylesheet.is.scrambled").toString()).booleanValue();
		// END: Handling of stylesheet scrambling

		String intermediatesFolder = (String) params.get("il.stylesheet.intermediates.folder");

		// XInclude is switched on in the configuration that every TransformationChainElement below
		// receives.
		configuration.setFeature("http://apache.org/xml/features/xinclude", Boolean.TRUE);

		try {

			// build list of stylesheets
			ArrayList stylesheetList = new ArrayList();
			for (int i = 0; i < stylesheets.size(); i++) {
				InputProxy stylesheet = stylesheets.get(i);

				// decrypt stylesheets if scrambled
				if (isScrambled) {
					// The decrypting stream replaces the original but keeps its system id.
					stylesheet = new InputProxy(new Crypt(stylesheet.getByteStream(), SCRYPT_KEY), stylesheet.getSystemId());
				}

				// Every element shares the same params map and configuration object, including the
				// XInclude feature set above.
				stylesheetList.add(new TransformationChainElement(stylesheet, params, configuration));
			}

			// determine processor
			String usedProcessor;
			// The default is stored in the field, so later reads of processor also see "xalan".
			if (processor == null)
				processor = "xalan";
			usedProcessor = "[" + processor + "]";
			// Without a pipeline the log shows only the bracketed name, e.g. "[xalan]"; with one,
			// the matching version property is appended after a space.
			if (pipeline != null) {
				if (processor.equalsIgnoreCase("saxon")) {
					usedProcessor += " " + pipeline.getProperty("de.lanrovia.upcast.xslt.saxon.version");
				} else if (processor.equalsIgnoreCase("saxon6")) {
					usedProcessor += " " + pipeline.getProperty("de.lanrovia.upcast.xslt.saxon6.version");
				} else {
					usedProcessor += " " + pipeline.getProperty("de.lanrovia.upcast.xslt.xalan.version");
				}
			}
			logger.info("applying " + (isScrambled ? "scrambled":"") + " stylesheet(s): '" + source + "' + '" + stylesheets.toString() + "'(params: " + params + ") = '" + destination + "' using xslt-processor " + usedProcessor);

			// apply transformation
			if (processor.equalsIgnoreCase("saxon")) {
				transformSaxon9B(configuration, source, stylesheetList, destination, intermediatesFolder);
			} else if (processor.equalsIgnoreCase("saxon6")) {
				transformSaxon6(configuration, source, stylesheetList, destination, intermediatesFolder);
			} else {
				transformXalan(configuration, source, stylesheetList, destination, intermediatesFolder);
			}

		} catch (UpcastException e) {
			// UpcastException writes its own messages to the logger; anything else is logged as
			// message -1 with the exception.
			e.flushToLogger(logger);
		} catch (Exception e) {
			logger.message(-1, new Object[] {e});
		}

	}


	/**
	 * The result is 0 on both the success and the error path, and execute does not use it.
	 */
	private int transformXalan(XMLProcessingConfiguration configuration, InputProxy in, ArrayList stylesheets, OutputProxy out, String intermediatesFolder) throws Exception {
		int i = 0;
		try {
			XMLTools.chainXalanWithIntermediates(configuration, in, out, stylesheets, intermediatesFolder);
		} catch (Throwable e) {
			// A SAXParseException is reported with its location (system id, line, column) and text
			// as message -23. Every other Throwable, including Errors, becomes message -179 with
			// only its message text.
			if (e instanceof SAXParseException) {
				SAXParseException ex = (SAXParseException) e;
				logger.message(-23, new Object[] {ex.getSystemId(), new Integer(ex.getLineNumber()), new Integer(ex.getColumnNumber()), ex.getMessage()});
			} else {
				logger.message(-179, new Object[] {e.getMessage()});
			}
			return 0;
		} finally {
			// Runs after success and after the catch alike; an exception from close propagates to
			// execute.
			out.close();
			in.close();
		}
		return i;
	}

	/**
	 * Handles errors the same way as transformXalan, but closes the input before the output.
	 */
	private int transformSaxon9B(XMLProcessingConfiguration configuration, InputProxy in, ArrayList stylesheets, OutputProxy out, String intermediatesFolder) throws Exception {
		int i = 0;
		try {
			XMLTools.chainSaxon9BWithIntermediates(configuration, in, out, stylesheets, intermediatesFolder);
		} catch (Throwable e) {
			if (e instanceof SAXParseException) {
				SAXParseException ex = (SAXParseException) e;
				logger.message(-23, new Object[] {ex.getSystemId(), new Integer(ex.getLineNumber()), new Integer(ex.getColumnNumber()), ex.getMessage()});
			} else {
				logger.message(-179, new Object[] {e.getMessage()});
			}
			return 0;
		} finally {
			in.close();
			out.close();
		}
		return i;
	}

	private int transformSaxon6(XMLProcessingConfiguration configuration, InputProxy in, ArrayList stylesheets, OutputProxy out, String intermediatesFolder) throws Exception {
		int i = 0;
		try {
			// This chain call takes no intermediates folder, so intermediatesFolder is not used on
			// the Saxon 6 path.
			XMLTools.chainSaxon6(configuration, in, out, stylesheets);
		} catch (Throwable e) {
			if (e instanceof SAXParseException) {
				SAXParseException ex = (SAXParseException) e;
				logger.message(-23, new Object[] {ex.getSystemId(), new Integer(ex.getLineNumber()), new Integer(ex.getColumnNumber()), ex.getMessage()});
			} else {
				logger.message(-179, new Object[] {e.getMessage()});
			}
			return 0;
		} finally {
			out.close();
			in.close();
		}
		return i;
	}

}
