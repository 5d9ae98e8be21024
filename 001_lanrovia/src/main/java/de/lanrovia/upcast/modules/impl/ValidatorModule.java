/*
 * Validates the XML input named by the SourceFile parameter in one of four ways, chosen by
 * SchemaType: DTD validation, a well-formedness check, XML Schema, or RELAX NG. performAction
 * resolves the input and hands it to runValidation. runValidation opens an optional XML report,
 * builds a ReportingHandler and an XMLProcessingConfiguration wired to the pipeline's resolver,
 * and calls the matching XMLTools routine. The handler sends every parser problem to both the log
 * and the report, and it writes a success or failure summary when the root element closes. In the
 * DTD branch the resolver is locked while its external subset is swapped, and the subset is
 * restored afterwards.
 */
package de.lanrovia.upcast.modules.impl;

import de.lanrovia.security.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.ComponentCore;
import de.lanrovia.upcast.modules.ModuleBase;
import de.lanrovia.upcast.modules.ui.ValidatorPanel;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.markup.EntityResolverAdapter;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.sys.HostProperties;

import java.awt.Frame;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import javax.swing.JComponent;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ValidatorModule extends ModuleBase
{
	/**
	 * SAX handler that one validation run uses to collect parser problems and emit the final
	 * verdict; a new instance is built for each run, so its flags start clean.
	 */
	private class ReportingHandler extends DefaultHandler
	{
		ValidatorModule owner = null;
		private int depth = 0; // 0 means document level (no elements open)
		InputProxy input = null;
		OutputProxy report = null;
		/**
		 * Set by error and fatalError, and never reset; read only when the root element closes to
		 * choose between the success and failure summary.
		 */
		boolean errorSeen = false;
		Locator locator = null;
		boolean reportWriteFailed = false; // a failing report output is announced only once

		public ReportingHandler(ValidatorModule owner, InputProxy input, OutputProxy report)
		{
			this.owner = owner;
			this.input = input;
			this.report = report;
		}

		/**
		 * Entity lookups go to the same pipeline resolver that runValidation also installs on the
		 * configuration.
		 */
		public InputSource resolveEntity(String publicID, String systemID) throws IOException, SAXException
		{
			return owner.getPipeline().getResolver().resolveEntity(publicID, systemID);
		}

		public void setDocumentLocator(Locator locator)
		{
			this.locator = locator;
		}

		/**
		 * @param type 0=warning, 1=error, 2=fatal 3=success
		 */
		private void reportParseProblem(SAXParseException e, int type)
		{
			// Only endElement uses type 3, and it passes a null exception, so only cases 0 to 2
			// may touch e.
			switch (type)
			{
				case 0:
					owner.issueMessage(-30, new Object[]{
							input,
							new Integer(e.getLineNumber()),
							new Integer(e.getColumnNumber()),
							e});
					// The report location comes from the exception's own system id, so problems
					// inside included or external entities point at that entity rather than at the
					// input.
					writeReportMessage(new DiskFile(e.getSystemId()).toURLString(),
							e.getLineNumber(), e.getColumnNumber(), e.getMessage());
					break;
				case 1: // e fallthrough
				case 2:
					// Errors and fatal errors both mark the run as failed, so the summary at the
					// root's end becomes message -192 or -176 instead of the success text.
					errorSeen = true;
					owner.issueMessage(-32, new Object[]{
							input,
							new Integer(e.getLineNumber()),
							new Integer(e.getColumnNumber()),
							e.getMessage()});
					writeReportMessage(new DiskFile(e.getSystemId()).toURLString(),
							e.getLineNumber(), e.getColumnNumber(), e.getMessage());
					break;
				case 3:
					// This is NOT a "fatal", but simply a validation terminating successfully:
					// we got to the end of the document...
					// but still, errors may have been reported...
					if (!errorSeen)
					{
						// The wording follows the SchemaType parameter, compared ignoring case.
						if (owner.getParameterString("SchemaType", "dtd").equalsIgnoreCase("wellformedness"))
							owner.issueInfo("Well-formedness check succeeded: " + input + " is well-formed.");
						else
							owner.issueInfo("Validation succeeded: " + input + " is valid.");
					}
					else
					{
						// Same SchemaType test as in the success branch: the well-formedness
						// wording gets -192, every other schema type gets -176.
						if (owner.getParameterString("SchemaType", "dtd").equalsIgnoreCase("wellformedness"))
							owner.issueMessage(-192, new Object[]{input});
						else
							owner.issueMessage(-176, new Object[]{input});
					}
					break;
			}
		}

		private void writeReportMessage(String systemID, int lineNumber, int columnNumber, String text)
		{
			if (report != null)
			{
				try
				{
					report.getCharacterStream("UTF-8").write(
							"<msg system-id=\"" + XMLTools.makePCDATAAttr_XML(systemID) + "\" line=\"" + lineNumber + "\" col=\"" + columnNumber + "\">" + XMLTools.makePCDATA_XML(text) + "</msg>");
					report.getCharacterStream(false).write(HostProperties.getLineSep());
				}
				catch (Exception e)
				{
					// Only the first write failure is logged, as message -181; later failures are
					// swallowed so a broken report output cannot flood the log.
					if (!reportWriteFailed)
					{
						reportWriteFailed = true;
						owner.issueMessage(-181, new Object[]{report.getSystemIdLocalFormat(), e.toString()});
					}
				}
			}
		}

		public void error(SAXParseException arg0)
		{
			reportParseProblem(arg0, 1);
		}

		public void fatalError(SAXParseException arg0)
		{
			reportParseProblem(arg0, 2);
		}

		public void warning(SAXParseException arg0)
		{
			reportParseProblem(arg0, 0);
		}

		/**
		 * Opening the root raises depth to 1; for <a><b/></a> depth runs 1, 2, 1, 0.
		 */
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			depth++;
		}

		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			depth--;
			// Depth returns to 0 only when the root element closes, so the summary fires once; if
			// parsing aborts earlier, no summary is issued here.
			if (depth == 0)
				reportParseProblem(null, 3);
		}
	}

	public ValidatorModule(final Pipeline parent)
	{
		super(parent);
	}

	public ValidatorModule()
	{
		super();
	}

	public int getVersion()
	{
		return 256;
	}

	public String getDisplayedComponentClassName()
	{
		return "XML Validator";
	}

	public String getModuleUIShorthand()
	{
		return "VALID";
	}

	public String getInternalComponentClassName()
	{
		return "validator";
	}

	/**
	 * A SourceFile that can't be resolved is logged, and the pipeline continues. Every path
	 * returns CONTINUE, so a failed validation never stops the pipeline.
	 */
	protected ComponentCore.ActionResult performAction()
	{
		InputProxy source = resolveInputSource(getParameterObjectResolve("SourceFile", null));

		if (source == null)
		{
			issueError("cannot resolve the SourceFile expression >" + getParameterObject("SourceFile", "[not specified]") + "<.");
			return ComponentCore.ActionResult.CONTINUE;
		}

		getProgressMeter().setDescription("validating " + source.toString());

		try
		{
			runValidation(source);
		}
		catch (UpcastException e)
		{
			// UpcastExceptions carry their own log events and are flushed as they are; any other
			// exception is wrapped into message -1.
			e.flushToLogger(getLogger());
		}
		catch (Exception e)
		{
			issueMessage(-1, new Object[]{e});
		}

		return ComponentCore.ActionResult.CONTINUE;
	}

	private void runValidation(InputProxy source) throws Exception
	{
		String schemaType = getParameterStringResolve("SchemaType", "dtd");
		String reportDestination = getParameterStringResolve("ReportDestination", "");
		String reportVariable = null;
		StringWriter reportBuffer = new StringWriter();
		OutputProxy report = null;

		// An empty ReportDestination means no report. An "upcast:" prefix collects the report in
		// memory for a pipeline variable, e.g. "upcast:valReport" fills variable valReport. Any
		// other value is used as an output location.
		if (reportDestination.equals(""))
			report = null;
		else
			if (reportDestination.startsWith("upcast:"))
			{
				reportVariable = reportDestination.substring("upcast:".length());
				report = new OutputProxy(reportBuffer);
				report.setEncoding("UTF-8");
			}
			else
			{
				report = new OutputProxy(reportDestination);
				report.setEncoding("UTF-8");
			}
		// The prolog and opening root tag are written before validating, so the finally block can
		// always close the element.
		if (report != null)
			report.getCharacterStream("UTF-8").write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + HostProperties.getLineSep() + "<validation-report>" + HostProperties.getLineSep());

		// The finally block closes and delivers the report even when validation throws, an unknown
		// schema type is rejected, or the RELAX NG branch returns early.
		try
		{
		// Holds the resolver's previous override flag so the DTD branch can put it back after
		// parsing.
		boolean externalEntityLexical = false;
		if (schemaType.equalsIgnoreCase("dtd"))
		{
			ReportingHandler handler = new ReportingHandler(this, source, report);

			XMLProcessingConfiguration xpc = new XMLProcessingConfiguration(handler);

			// --------------------------------------------------------------

			InputProxy externalEntityCleanup = null;

			// the complete push-setup-parse-pop cycle runs inside this
			//  synchronized block
			synchronized (getPipeline().getResolver())
			{
				String externalEntityLocation = getParameterStringResolve("ExternalSubsetLocation", "");

				// A leading "!" is stripped and turns on the identity flag passed to
				// setExternalSubset, e.g. "!doc.dtd" gives location "doc.dtd" with the flag true.
				boolean isIdentity = externalEntityLocation.startsWith("!");
				if (isIdentity)
					externalEntityLocation = externalEntityLocation.substring(1);

				if (externalEntityLocation.equals(""))
				{
					externalEntityLexical = getPipeline().getResolver().isExternalSubsetOverride();
					externalEntityCleanup = getPipeline().getResolver().setExternalSubset((InputProxy) null, false);
				}
				else
				{
					externalEntityLexical = getPipeline().getResolver().isExternalSubsetOverride();
					externalEntityCleanup = getPipeline().getResolver().setExternalSubset(new InputProxy(externalEntityLocation), isIdentity);
				}

				// +--------------------------------------------------+
				// | connect handler                                  |
				// +--------------------------------------------------+

				xpc.setEntityResolver(getPipeline().getResolver());
				xpc.setUriResolver(getPipeline().getResolver());

				// +--------------------------------------------------+
				// | propagate known processor profile state          |
				// +--------------------------------------------------+
				xpc.setFeature("http://xml.org/sax/features/validation", Boolean.TRUE);
				// These two features are set before the preference loop, so a preference naming
				// the same feature URI overrides them.
				xpc.setFeature("http://apache.org/xml/features/xinclude", Boolean.TRUE);

				// propagate all "http://*" preferences
				List names = findPreferences("http://");
				for (int i = 0; i < names.size(); i++)
				{
					String featureURI = names.get(i).toString();
					xpc.setFeature(featureURI.substring(featureURI.lastIndexOf((char) 167) + 1),
							new Boolean(getParameterString(featureURI.substring(featureURI.lastIndexOf((char) 167) + 1), "true")));
				}

				// will either throw an exception or not
				try
				{
					// Parsing stays inside the lock, so other users of the shared resolver can't
					// see the temporary external subset while it is in place.
					XMLTools.validateAgainstDTD(xpc, source);
				}
				finally
				{
					getPipeline().getResolver().setExternalSubset(externalEntityCleanup, externalEntityLexical);
				}
			} // synchronized(getPipeline().getResolver()) ///////////////////////////
		}
		else
			if (schemaType.equalsIgnoreCase("wellformedness"))
			{
				// Well-formedness checking sets no features and leaves the external subset and the
				// lock untouched.
				ReportingHandler handler = new ReportingHandler(this, source, report);

				XMLProcessingConfiguration xpc = new XMLProcessingConfiguration(handler);

				// +--------------------------------------------------+
				// | connect handler                                  |
				// +--------------------------------------------------+

				xpc.setEntityResolver(getPipeline().getResolver());
				xpc.setUriResolver(getPipeline().getResolver());

				// will either throw an exception or not
				XMLTools.checkWellformedness(xpc, source);
			}
			else
				if (schemaType.equalsIgnoreCase("xmlschema"))
				{
					ReportingHandler handler = new ReportingHandler(this, source, report);

					XMLProcessingConfiguration xpc = new XMLProcessingConfiguration(handler);

					// +--------------------------------------------------+
					// | connect handler                                  |
					// +--------------------------------------------------+

					xpc.setEntityResolver(getPipeline().getResolver());
					xpc.setUriResolver(getPipeline().getResolver());

					// +--------------------------------------------------+
					// | propagate known processor profile state          |
					// +--------------------------------------------------+

					// propagate all "http://*" preferences
					List names = findPreferences("http://");
					for (int i = 0; i < names.size(); i++)
					{
						String featureURI = names.get(i).toString();
						// Unlike the DTD branch, the value is read from the parameter named by the
						// full preference name, not by the trailing feature URI.
						xpc.setFeature(featureURI.substring(featureURI.lastIndexOf((char) 167) + 1),
								new Boolean(getParameterString(featureURI, "true")));
					}

					// Installs the configuration's entity resolver, wrapped in an adapter, under
					// the Xerces internal entity-resolver property for schema processing.
					xpc.setProperty("http://apache.org/xml/properties/internal/entity-resolver", new EntityResolverAdapter(xpc.getEntityResolver()));

					// will either throw an exception or not
					XMLTools.validateAgainstXMLSchema(xpc, source);
				}
				else
					if (schemaType.equalsIgnoreCase("relaxng"))
					{
						// RELAX NG needs its own schema source; if it can't be resolved, the error
						// is logged and the method returns, and the finally block still completes
						// the report.
						InputProxy schemaSource = resolveInputSource(getParameterObjectResolve("RelaxSchemaLocation", null));

						if (schemaSource == null)
						{
							issueError("cannot resolve the RelaxSchemaLocation expression >" + getParameterObject("RelaxSchemaLocation", "[not specified]") + "<.");
							return;
						}

						ReportingHandler handler = new ReportingHandler(this, source, report);

						XMLProcessingConfiguration xpc = new XMLProcessingConfiguration(handler);

						// +--------------------------------------------------+
						// | connect handler                                  |
						// +--------------------------------------------------+

						xpc.setEntityResolver(getPipeline().getResolver());
						xpc.setUriResolver(getPipeline().getResolver());

						// will either throw an exception or not
						try
						{
							// Only the exact, case-sensitive value "compact" selects the compact
							// syntax; anything else means XML syntax.
							XMLTools.validateAgainstRelaxNG(xpc, source, schemaSource, getParameterStringResolve("RelaxSyntax", "xml").equals("compact"));
						}
						catch (Exception e)
						{
							// Any exception from RELAX NG validation is logged and reported as a
							// failed validation rather than passed on.
							issueMessage(-1, new Object[]{e});
							// Uses the same failure message, -176, that the handler issues for an
							// invalid document.
							issueMessage(-176, new Object[]{source.getSystemId()});
						}
					}
					else
						throw new UpcastException(new LogEvent(-1, "invalid schema type value {0}",
								new Object[]{schemaType}, null));

		}
		finally
		{
			// For an "upcast:" destination the buffered text becomes the pipeline variable and the
			// report is not closed; other destinations are closed.
			if (report != null)
			{
				report.getCharacterStream("UTF-8").write("</validation-report>");
				if (reportVariable != null)
					getPipeline().setPipelineVariable(reportVariable, reportBuffer.toString());
				else
					report.close();
			}
		}
	}

	/**
	 * Returns FullyLicensed whatever license and environment are passed.
	 */
	public UpcastLicense.LicensingState getLicensingState(UpcastLicense license, ModuleBase.ExecutionEnvironment environment)
	{
		return UpcastLicense.LicensingState.FullyLicensed;
	}

	/**
	 * Defaults: the input comes from the pipeline's SourceFile variable, and validation is by DTD.
	 */
	public void initializeConfiguration()
	{
		super.initializeConfiguration();
		setParameter("SourceFile", "${pipeline:SourceFile}");
		setParameter("SchemaType", "dtd");
	}

	private ValidatorPanel editorPanel = null;

	/**
	 * The panel is created on the first call with that call's frame; later calls return the same
	 * panel and ignore their frame argument.
	 */
	public JComponent getEditorUI(Frame mainFrameOfLauncher)
	{
		if (editorPanel == null)
			editorPanel = new ValidatorPanel(mainFrameOfLauncher, this);

		return editorPanel;
	}

	/**
	 * Uses editorPanel directly, so getEditorUI must have run first.
	 */
	public void readCurrentUIValues()
	{
		super.readCurrentUIValues();
		editorPanel.readCurrentValues();
	}

	public void storeCurrentUIValues()
	{
		super.storeCurrentUIValues();
		editorPanel.storeCurrentValues();
	}
}
