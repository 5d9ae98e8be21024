/*
 * Checks one XML source against a DTD, an XML Schema or a RELAX NG schema, or only for
 * well-formedness, as a pipeline module, and can write every problem into an XML report.
 * performAction resolves the SourceFile parameter and hands it to performValidation.
 * performValidation opens the report, picks a branch from the SchemaType parameter and runs the
 * matching XMLTools call with a Validator as the SAX handler. Validator turns parser warnings and
 * errors into log messages and report entries, and issues a success or failure summary when the
 * root element closes. The report is closed or stored in the finally block, whichever branch ran.
 */
package de.lanrovia.upcast.modules.impl;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.ui.ValidationProcessorUI;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.markup.CatalogEntityResolver;
import de.lanrovia.util.markup.XMLEntityResolverWrapper;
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

public class ValidationProcessor extends Module
{
	private final static int kVersion = 0x100;

	public ValidationProcessor(Pipeline bASE)
	{
		super(bASE);
	}

	public ValidationProcessor()
	{
	}

	public int getVersion()
	{
		return kVersion;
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
	 * SAX handler used for one validation run. It counts element depth, remembers whether any
	 * error or fatal error was reported, and sends each problem both to the parent module's log
	 * and to the optional report writer.
	 */
	private class Validator extends DefaultHandler
	{
		ValidationProcessor parent;
		/**
		 * Element nesting depth: raised in startElement and lowered in endElement, so it returns
		 * to 0 only when the root element closes.
		 */
		private int level = 0;
		InputProxy userRef = null;
		OutputProxy reportWriter = null;
		/**
		 * Set only by errors and fatal errors, not warnings, so a document with only warnings
		 * still gets the success summary.
		 */
		boolean errorsSeen = false;
		Locator locator = null;
		/**
		 * Makes sure a failing report stream is logged once per run, not once for every message
		 * that cannot be written.
		 */
		boolean ioExceptionreported = false;
		
		public Validator(ValidationProcessor parent, InputProxy userRef, OutputProxy reportWriter)
		{
			this.parent = parent;
			this.userRef = userRef;
			this.reportWriter = reportWriter;
		}
		
		/**
		 * Entities are looked up through the pipeline's shared resolver, so catalog settings and
		 * any external-subset override set in performValidation apply here too.
		 */
		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
		{
			return parent.getPipeline().getResolver().resolveEntity(publicId, systemId);
			
		}
		
		public void setDocumentLocator (Locator l)
		{
			locator = l;
		}
		
		public Locator getDocumentLocator()
		{
			return locator;
		}
		
		static private final int kWarningType				= 0;
		static private final int kErrorType					= 1;
		static private final int kFatalErrorType			= 2;
		static private final int kMessageType				= 3;
		
		/**
		 * Sends one parser event to the log and, except for the summary type, to the report. For
		 * the summary type the exception argument is null and is never read.
		 */
		private void issueError(SAXParseException e, int type)
		{
			switch (type)
			{
				case kMessageType:
					// The summary depends only on errorsSeen. The wording depends on whether
					// SchemaType is "wellformedness", read here without resolving expressions.
					if (!errorsSeen)
					{
						if (parent.getParameterString("SchemaType", "dtd").equalsIgnoreCase("wellformedness"))
							parent.issueInfo("Well-formedness check succeeded: " + userRef + " is well-formed.");
						else
							parent.issueInfo("Validation succeeded: " + userRef + " is valid.");
					}
					else
					{
						if (parent.getParameterString("SchemaType", "dtd").equalsIgnoreCase("wellformedness"))
							parent.issueMessage(-192, new Object[] {userRef});
						else
							parent.issueMessage(-176, new Object[] {userRef});
					}
					break;
				// Warnings are logged and written to the report but leave errorsSeen false.
				case kWarningType:
					parent.issueMessage(-30, new Object[] { userRef, 
									new Integer(e.getLineNumber()), 
									new Integer(e.getColumnNumber()),
									e });
					writeToReport(new DiskFile(e.getSystemId()).toURLString(), e.getLineNumber(), e.getColumnNumber(), e.getMessage());
					break;
				// Both error and fatalError end up here, and both mark the run as failed.
				default:
					errorsSeen = true;
					parent.issueMessage(-32, new Object[] { userRef, 
									new Integer(e.getLineNumber()), 
									new Integer(e.getColumnNumber()),
									e.getMessage() });
					writeToReport(new DiskFile(e.getSystemId()).toURLString(), e.getLineNumber(), e.getColumnNumber(), e.getMessage());
					break;
			}
		}
		
		/**
		 * Appends one msg element whose system-id, line and col attributes and text content are
		 * escaped by XMLTools, followed by the host line separator. Nothing is written when no
		 * report was requested.
		 */
		private void writeToReport(String systemId, int line, int col, String message)
		{
			if (reportWriter != null)
			{
				try
				{
					reportWriter.getCharacterStream("UTF-8").write("<msg system-id=\"" + XMLTools.makePCDATAAttr_XML(systemId) + "\""
								+ " line=\"" + line + "\" col=\"" + col + "\">"
								+ XMLTools.makePCDATA_XML(message) + "</msg>");
					reportWriter.getCharacterStream(false).write(HostProperties.getLineSep());
				}
				catch (Exception e)
				{
					// Any exception is caught so that a broken report never stops validation.
					if (!ioExceptionreported)
					{
						ioExceptionreported = true;
						parent.issueMessage(-181, new Object[] { reportWriter.getSystemIdLocalFormat(), e.toString() });
					}
				}
			}
		}
		
		public void error(SAXParseException e)
		{
			issueError(e, kErrorType);
		}

		public void fatalError(SAXParseException e)
		{
			issueError(e, kFatalErrorType);
		}

		public void warning(SAXParseException e)
		{
			issueError(e, kWarningType);
		}

		public void message(SAXParseException e)
		{
			issueError(e, kMessageType);
		}


		/**
		 * Only depth is tracked. Element names and attributes play no part in the result.
		 */
		public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs) 
																					throws SAXException
		{
			level++;
		}
		
		public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException
		{
			// if we're at level 0 we've just closed the last element, so we know how everything went.
			if (--level == 0)
			{
				issueError(null, kMessageType);
			}
		}	
	}
	
	
	/**
	 * Logs every failure instead of rethrowing, and returns CONTINUE in every case, so a failed or
	 * impossible validation never stops the pipeline.
	 */
	protected AbstractComponent.ExecutionResult performAction()
	{
		InputProxy source = toInputProxy(getParameterObjectResolve("SourceFile", null));
		if (source == null)
		{
			// A SourceFile expression that resolves to nothing is logged with its unresolved text.
			issueError("cannot resolve the SourceFile expression >" + getParameterObject("SourceFile", "[not specified]") + "<.");
			return AbstractComponent.ExecutionResult.CONTINUE;
		}
		
		
		getProgressMeter().setStatusText("validating " + source.toString());

		try
		{
			// UpcastExceptions, such as the one thrown for an unknown SchemaType, carry their own
			// log events and are flushed as they are. Any other exception is wrapped in a generic
			// message.
			this.performValidation(source);
		}
		catch (UpcastException up)
		{
			up.flushToLogger(getLogger());
		}
		catch (Exception e)
		{
			this.issueMessage(-1, new Object[] { e });
		}
		
		return AbstractComponent.ExecutionResult.CONTINUE;
	}

	/**
	 * Sets up the report, runs the validation branch chosen by SchemaType (compared ignoring case)
	 * and always finishes the report in the finally block, even on the early return in the RELAX
	 * NG branch or on an exception.
	 */
	private void performValidation(InputProxy source) throws Exception
	{
		String type = getParameterStringResolve("SchemaType", "dtd");
		String reportDest = getParameterStringResolve("ReportDestination", "");
		String reportTob = null;
		StringWriter sW = new StringWriter();
		OutputProxy reportWriter = null;
		
		// An empty ReportDestination means no report. A value starting with "upcast:" collects the
		// report in memory for a pipeline variable. Any other value is opened as an output
		// location.
		if (reportDest.equals(""))
			reportWriter = null;
		else if (reportDest.startsWith("upcast:"))
		{
			// For example "upcast:valReport" names the pipeline variable "valReport".
			reportTob = reportDest.substring("upcast:".length());
			reportWriter = new OutputProxy(sW);
			reportWriter.setEncoding("UTF-8");
		}
		else
		{
			reportWriter = new OutputProxy(reportDest);
			reportWriter.setEncoding("UTF-8");
		}
		
		// The XML declaration and the opening root tag are written before parsing, so every msg
		// entry falls inside validation-report.
		if (reportWriter != null)
			reportWriter.getCharacterStream("UTF-8").write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + HostProperties.getLineSep() + "<validation-report>"
							+ HostProperties.getLineSep());
		
		try
		{
		if (type.equalsIgnoreCase("dtd"))
		{
			Validator v = new Validator(this, source, reportWriter);
			XMLProcessingConfiguration handlerSet = new XMLProcessingConfiguration(v);
			
			InputProxy externalSubsetOverride = null;
			boolean externalSubsetOverrideforced = false;

			// The resolver's external-subset override is shared pipeline state. Holding its lock
			// from setting the override through parsing to restoring it keeps other users of the
			// same resolver from seeing or changing this run's override.
			synchronized (getPipeline().getResolver()) 
			{
				String explicitExternalSubset = getParameterStringResolve("ExternalSubsetLocation", "");
				// A leading "!" asks for the subset to be forced: "!doc.dtd" becomes the location
				// "doc.dtd" with the force flag true.
				boolean forceExternalSubset = explicitExternalSubset.startsWith("!");
				if (forceExternalSubset)
					explicitExternalSubset = explicitExternalSubset.substring(1);
				// An empty location clears the override. The previous override is kept in either
				// branch so it can be restored after parsing.
				// The previous force flag is read before it is replaced, in either branch.
				externalSubsetOverrideforced = ((CatalogEntityResolver) getPipeline().getResolver()).isExternalSubsetEnabled();
				// setExternalSubsetOverride returns the previous override, which is kept so the
				// finally block below can put it back.
				if (explicitExternalSubset.equals(""))
					externalSubsetOverride = ((CatalogEntityResolver) getPipeline().getResolver()).setExternalSubsetOverride(null, false);
				else
				{
					externalSubsetOverride = ((CatalogEntityResolver) getPipeline().getResolver()).setExternalSubsetOverride(new InputProxy(explicitExternalSubset), forceExternalSubset);
				}
				
				
				handlerSet.setEntityResolver(getPipeline().getResolver());
				handlerSet.setUriResolver(getPipeline().getResolver());
				
				// DTD validation and XInclude are switched on first, so preferences applied by the
				// loop below can override them.
				handlerSet.setFeature("http://xml.org/sax/features/validation", Boolean.TRUE);
				handlerSet.setFeature("http://apache.org/xml/features/xinclude", Boolean.TRUE);
				List preferencesList1 = findPreferences("http://");
				for (int i=0; i<preferencesList1.size(); i++)
				{
					String oneID = preferencesList1.get(i).toString();
					handlerSet.setFeature(oneID.substring(oneID.lastIndexOf('§') + 1), 
							new Boolean(getParameterString(oneID.substring(oneID.lastIndexOf('§') + 1), "true")));
				}

				try
				{
					// The finally block restores the previous override and force flag even when
					// parsing throws, so the next user of the resolver is not affected by this
					// run.
					XMLTools.validateAgainstDTD(handlerSet, source);
				}
				finally
				{
					((CatalogEntityResolver) getPipeline().getResolver()).setExternalSubsetOverride(externalSubsetOverride, externalSubsetOverrideforced);
				}
			}
		}
		else if (type.equalsIgnoreCase("wellformedness"))
		{
			Validator v = new Validator(this, source, reportWriter);
			XMLProcessingConfiguration handlerSet = new XMLProcessingConfiguration(v);
			handlerSet.setEntityResolver(getPipeline().getResolver());
			handlerSet.setUriResolver(getPipeline().getResolver());
			
			// Well-formedness checking needs only the resolvers. No features or schema settings
			// are applied.
			XMLTools.checkWellformedness(handlerSet, source);
		}
		else if (type.equalsIgnoreCase("xmlschema"))
		{
			Validator v = new Validator(this, source, reportWriter);
			XMLProcessingConfiguration handlerSet = new XMLProcessingConfiguration(v);

			handlerSet.setEntityResolver(getPipeline().getResolver());
			handlerSet.setUriResolver(getPipeline().getResolver());

			List preferencesList1 = findPreferences("http://");
			for (int i=0; i<preferencesList1.size(); i++)
			{
				String oneID = preferencesList1.get(i).toString();
				handlerSet.setFeature(oneID.substring(oneID.lastIndexOf('§') + 1), 
						new Boolean(getParameterString(oneID, "true")));
			}
			// Wraps the SAX entity resolver so that the parser's internal entity-resolver
			// property, which schema loading goes through, uses the same resolver.
			handlerSet.setProperty("http://apache.org/xml/properties/internal/entity-resolver", new XMLEntityResolverWrapper(handlerSet.getEntityResolver()));

			XMLTools.validateAgainstXMLSchema(handlerSet, source);
		}
		else if (type.equalsIgnoreCase("relaxng"))
		{
			// The schema location must resolve. If it does not, the error is logged and the method
			// returns, and the finally block still closes the report.
			InputProxy relax = toInputProxy(getParameterObjectResolve("RelaxSchemaLocation", null));
			if (relax == null)
			{
				issueError("cannot resolve the RelaxSchemaLocation expression >" + getParameterObject("RelaxSchemaLocation", "[not specified]") + "<.");
				return;
			}
			
			Validator v = new Validator(this, source, reportWriter);
			XMLProcessingConfiguration handlerSet = new XMLProcessingConfiguration(v);
			handlerSet.setEntityResolver(getPipeline().getResolver());
			handlerSet.setUriResolver(getPipeline().getResolver());
			
			try
			{
				// RelaxSyntax "compact" selects the compact syntax. Any other value, including the
				// default "xml", selects XML syntax. Exceptions here are logged together with the
				// failure summary instead of being passed on.
				XMLTools.validateAgainstRelaxNG(handlerSet, source, relax, getParameterStringResolve("RelaxSyntax", "xml").equals("compact") ? true : false);
			}
			catch (Exception ee)
			{
				this.issueMessage(-1, new Object[] { ee });
				this.issueMessage(-176, new Object[] { source.getSystemId() });
			}
		}
		else
			throw new UpcastException(new LogEvent(-1, "invalid schema type value {0}", new Object[] {type}, null));
		}
		finally
		{
			// The closing tag is always written. An in-memory report is stored as the pipeline
			// variable, and a file report is closed.
			if (reportWriter != null)
			{
				reportWriter.getCharacterStream("UTF-8").write("</validation-report>");
				if (reportTob != null)
					getPipeline().setPipelineVariable(reportTob, sW.toString());
				else
					reportWriter.close();
			}
		}
	}


	public UpcastLicense.LicenseStatus getLicensingState(UpcastLicense license, Module.ClientType env)
	{
		// Returns FullyLicensed for any license and client type.
		return UpcastLicense.LicenseStatus.FullyLicensed;
	}


	
	public void initializeConfiguration()
	{
		super.initializeConfiguration();
		// SourceFile defaults to the pipeline's SourceFile variable, so the module validates the
		// pipeline input unless configured otherwise.
		setParameter("SourceFile", "${pipeline:SourceFile}");
		setParameter("SchemaType", "dtd");
	}

	
    private ValidationProcessorUI editorUISingleton = null;
	/**
	 * The editor UI is built on the first call only. Later calls return the same instance and
	 * ignore their frame argument.
	 */
	public JComponent getEditorUI(Frame parentFrameForDialog)
	{
		if (editorUISingleton == null)
			editorUISingleton = new ValidationProcessorUI(parentFrameForDialog, this);
        
        return editorUISingleton;
    }
	public void readCurrentUIValues()
	{
		super.readCurrentUIValues();
		// Relies on getEditorUI having created the UI first.
		editorUISingleton.readCurrentUIValues();
	}

	public void storeCurrentUIValues()
	{
		super.storeCurrentUIValues();
		editorUISingleton.storeCurrentUIValues();
	}
}
