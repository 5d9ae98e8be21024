package de.lanrovia.upcast.modules.context;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.editor.RelaxNgPanel;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;

import java.util.List;

import javax.swing.JComponent;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *
 * Validates an XML file against the specified schema.
 *
 */

public class XmlValidator extends Module
{
   /**
     * creates the XML validator.
     * @param pipeline the pipeline that this component will belong to
     */
    public XmlValidator(Pipeline pipeline)
    {
        super(pipeline);
    }

    /** Creates an XML validator with the default settings. */
    public XmlValidator()
    {
        super();
    }


    @Override
    public int getVersion()
	{
		return 256;
	}

	/**
	 * returns the given name of the component.
	 * At the same time, this also specifies the name of the component's XML
	 * element inside the XCE file for correct execution flow scheduling.
	 */
	@Override
	public String getDisplayedComponentClassName()
	{
		return "XML Validator";
	}

	/**
	 * returns the shorthand for use in GUIs.
	 */
	@Override
	public String getModuleUIShorthand()
	{
		return "VALID";
	}

	/**
	 * returns the internal name of the component.
	 * At the same time, this also specifies the name of the component's XML
	 * element inside the XCE file for correct execution flow scheduling.
	 */
	@Override
	public String getInternalComponentClassName()
	{
		return "validator";
	}


	/// inner class SaxErrorHandler ///////////////////////////////////////////
	/// Collects validation errors raised by parser during SAX'ing.          ///
	//////////////////////////////////////////////////////////////////////////
	private class SaxErrorHandler extends DefaultHandler
	{
		/**
		 * depth counts currently open elements. hadError is never reset, so one error or fatal
		 * error turns the final report into a failure.
		 */
		XmlValidator owner;
		private int depth = 0;
		InputProxy inputProxy = null;
		boolean hadError = false;

		/**
		 * Locator captured
		 */
		Locator documentLocator = null;


		/// this is the constructor of class SaxErrorHandler //////////////////
		/// takes the validating module and the validated input              ///
		/// as parameters.                                                   ///
		//////////////////////////////////////////////////////////////////////
		public SaxErrorHandler(XmlValidator owner, InputProxy inputProxy)
		{
			super();
			this.owner = owner;
			this.inputProxy = inputProxy;
		}

		/// setDocumentLocator() //////////////////////////////////////////////
		/// captures the locator information to obtain Systems IDs.          ///
		//////////////////////////////////////////////////////////////////////
		@Override
		public void setDocumentLocator(Locator locator)
		{
			// hang on to this to resolve later
			this.documentLocator = locator;
		}

		/**
		 * reports a parser message or, for type 3, the final result.
		 */
		private void reportResult(SAXParseException x, int type)
		{
			// Type codes: 0 is a warning, 1 an error, 2 a fatal error and 3 the end-of-document
			// result. Case 3 matches even though it follows default; default handles only 1, 2 and
			// other values.
			switch (type)
			{
				case 0:	// warning
					owner.issueMessage(-30,
								  new Object[] {
									  inputProxy,
									  new Integer(x.getLineNumber()),
									  new Integer(x.getColumnNumber()),
									  x
								  });
					break;
				default: // error or fatal error
					hadError = true;
					owner.issueMessage(-32,
								  new Object[] {
									  inputProxy,
									  new Integer(x.getLineNumber()),
									  new Integer(x.getColumnNumber()),
									  x.getMessage()
								  });
					break;
				// x is null for type 3, so only this case may avoid reading it.
				case 3: // positive end of document recognized.
					if (!hadError)
					{
						if (owner.getParameterString("SchemaType", "dtd").equalsIgnoreCase("wellformedness"))
							owner.issueInfo("Well-formedness check succeeded: " +
											inputProxy + " is well-formed.");
						else
							owner.issueInfo("Validation succeeded: " +
											inputProxy + " is valid.");
					}
					else
					{
						if (owner.getParameterString("SchemaType", "dtd").equalsIgnoreCase("wellformedness"))
							owner.issueMessage(-192,
											   new Object[] 	{
													inputProxy
											   });
						else
							owner.issueMessage(-176,
											   new Object[] 	{
													inputProxy
											   });
					}
					break;
			}
		}

		/** SAX Callback: error() */
		@Override
		public void error(SAXParseException e)
		{
			reportResult(e, 1);
		}

		/** SAX Callback: fatalError() */
		@Override
		public void fatalError(SAXParseException e)
		{
			reportResult(e, 2);
		}

		/** SAX Callback: warning() */
		@Override
		public void warning(SAXParseException e)
		{
			reportResult(e, 0);
		}

		@Override
		public void startElement(String namespaceURI,
								 String localName,
								 String qName,
								 Attributes atts)
						  throws SAXException
		{
			depth++;
		}

		@Override
		public void endElement(String namespaceURI, String localName,
							   String qName) throws SAXException
		{
			// end of the root element reports the result
			if (--depth == 0)
			{
				reportResult(null, 3);
			}
		}
	}





	/**
	 * Validate a file according to configuration.
	 */
	@Override
	protected AbstractComponent.ExecutionResult performAction()
	{
		InputProxy src = toInputProxy(getParameterObjectResolve("SourceFile", null));
		// An unresolvable source is logged and the pipeline still continues.
		if (src == null)
		{
			issueError("cannot resolve the SourceFile expression >" +
							getParameterObject("SourceFile", "[not specified]") + "<.");
			return AbstractComponent.ExecutionResult.CONTINUE;
		}

		getProgressMeter().setTaskName("validating " + src.toString());

		try
		{
			validate(src);
		}
		catch (UpcastException x)
		{
			// An UpcastException carries its own log events; any other exception becomes message
			// -1. The pipeline continues in both cases.
			x.flushToLogger(getLogger());
		}
		catch (Exception ex)
		{
			issueMessage(-1, new Object[] { ex });
		}
		return AbstractComponent.ExecutionResult.CONTINUE;
	}

	/**
	 * validates the source file with the appropriate schema type and
	 * settings.
	 * @param src the input source to validate.
	 */
	private void validate(InputProxy src) throws Exception
	{
		// determine the parser to do the work
		String schemaType = getParameterStringResolve("SchemaType", "dtd");
		if (schemaType.equalsIgnoreCase("dtd"))
		{
			// xml 1.0 with dtd support
			SaxErrorHandler eh = new SaxErrorHandler(this, src);
			XMLProcessingConfiguration procConfig = new XMLProcessingConfiguration(eh);

			// add entity and uri resolver
			procConfig.setEntityResolver(getPipeline().getResolver());
			procConfig.setUriResolver(getPipeline().getResolver());
			// DTD mode turns on validation and XInclude before the preferences are applied, so a
			// preference naming the same feature overrides these.
			procConfig.setFeature("http://xml.org/sax/features/validation", Boolean.TRUE);
			procConfig.setFeature("http://apache.org/xml/features/xinclude",
										Boolean.TRUE);

			// scan preferences for custom settings
			List prefs = findPreferences("http://");
			for (int i = 0; i < prefs.size(); i++)
			{
				String key = prefs.get(i).toString();
				procConfig.setFeature(key.substring(key.lastIndexOf('§') + 1),
									  new Boolean(getParameterString(key, "true")));
			}

			XMLTools.validateAgainstDTD(procConfig, src);
		}
		else if (schemaType.equalsIgnoreCase("wellformedness"))
		{
			// xml 1.0 only
			SaxErrorHandler eh = new SaxErrorHandler(this, src);
			XMLProcessingConfiguration procConfig = new XMLProcessingConfiguration(eh);

			procConfig.setEntityResolver(getPipeline().getResolver());
			procConfig.setUriResolver(getPipeline().getResolver());

			// Well-formedness mode sets no parser features and reads no preferences.
			XMLTools.checkWellformedness(procConfig, src);
		}
		else if (schemaType.equalsIgnoreCase("xmlschema"))
		{
			SaxErrorHandler eh = new SaxErrorHandler(this, src);
			XMLProcessingConfiguration procConfig = new XMLProcessingConfiguration(eh);

			// add entity and uri resolver
			procConfig.setEntityResolver(getPipeline().getResolver());
			procConfig.setUriResolver(getPipeline().getResolver());

			// scan preferences for custom settings
			List prefs = findPreferences("http://");
			for (int i = 0; i < prefs.size(); i++)
			{
				String key = prefs.get(i).toString();
				procConfig.setFeature(key.substring(key.lastIndexOf('§') + 1),
									  new Boolean(getParameterString(key, "true")));
			}

			XMLTools.validateAgainstXMLSchema(procConfig, src);
		}
		else if (schemaType.equalsIgnoreCase("relaxng"))
		{
			// validate against the RELAX NG schema file specified
			InputProxy inp = toInputProxy(getParameterObjectResolve("RelaxSchemaLocation", null));
			// Without a resolvable schema location the source is not checked at all.
			if (inp == null)
			{
				issueError("cannot resolve the RelaxSchemaLocation expression >" +
								getParameterObject("RelaxSchemaLocation", "[not specified]") + "<.");
				return;
			}

			SaxErrorHandler eh = new SaxErrorHandler(this, src);
			XMLProcessingConfiguration procConfig = new XMLProcessingConfiguration(eh);

			procConfig.setEntityResolver(getPipeline().getResolver());
			procConfig.setUriResolver(getPipeline().getResolver());

			try
			{
				// "compact" selects the RELAX NG compact syntax; any other RelaxSyntax value uses
				// the XML syntax.
				XMLTools.validateAgainstRelaxNG(procConfig, src, inp,
												getParameterStringResolve("RelaxSyntax", "xml").equals("compact"));
			}
			catch (Exception ex)
			{
				// Any failure here is logged and reported as validation failure -176 for the source;
				// the exception itself is not passed on.
				issueMessage(-1, new Object[] { ex });
				issueMessage(-176, new Object[] { src.getSystemId() });
			}
		}
		else
		{
			// performAction() catches this and flushes it to the logger.
			throw new UpcastException(new LogEvent(-1, "invalid schema type value {0}",
											new Object[] {
												schemaType
											}, null));
		}
	}

    /**
     * Returns version-dependent information about the state of the component license.
     * @return the licensing state of the component.
     */
    @Override
    public UpcastLicense.LicenseStatus getLicensingState(
    		UpcastLicense license,
			Module.ClientType ct)
    {
    	return UpcastLicense.LicenseStatus.FullyLicensed;
    }

    /** method initalizeConfiguration()
	 * called when the component has been allocated. Should perform any
	 * initialization that is necessary for the object to operate successfully.
	 * The implementation should do any basic setup and clean state required for the process.
	 */
	@Override
	public void initializeConfiguration()
	{
		super.initializeConfiguration();
		// By default the validator checks the pipeline's source file.
		setParameter("SourceFile", "${pipeline:SourceFile}");
		setParameter("SchemaType", "dtd");
	}




	private RelaxNgPanel editorPanel = null;

	/**
	 * returns the user interface object representing this UI editor.
	 */
	@Override
	public JComponent getEditorUI(java.awt.Frame outerFrame)
	{
		// The panel is built once and reused. readCurrentUIValues() and storeCurrentUIValues()
		// need getEditorUI() to have been called first.
		if (editorPanel == null)
			editorPanel = new RelaxNgPanel(outerFrame, this);
		return editorPanel;
	}

	/**
	 * called when the UI is becoming visible. The implementation should
	 * take the current parameter values and update the UI controls accordingly.
	 */
	@Override
	public void readCurrentUIValues()
	{
		super.readCurrentUIValues();
		editorPanel.loadSettings();
	}


	/**
	 * called before the UI disappears. The implementation should check
	 * the state of all controls and store it as the module parameter values.
	 */
	@Override
	public void storeCurrentUIValues()
	{
		super.storeCurrentUIValues();
		editorPanel.saveSettings();
	}
}

//
// End of XmlValidator.java
//
