/*
 * Serializes the pipeline's current document to an XML file or stream through an
 * XMLExporterUpcastSerializer. initializeConfiguration and updateConfiguration copy all module
 * parameters into serializerParams, which is handed to the serializer built in performAction.
 * performAction first sets up shared pipeline state (Unicode translation map, output DPI, CSS unit
 * map), then the document and image folders, then a buffered, encoded writer. Only after that does
 * it serialize and close the destination. When the setup or the writing fails, the incomplete
 * output is deleted unless debug logging is on.
 */
package de.lanrovia.upcast.modules.impl;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.impl.util.XMLExporterUpcastSerializer;
import de.lanrovia.upcast.modules.ui.XMLRawUI;
import de.lanrovia.upcast.util.UpcastXMLSerializer;
import de.lanrovia.util.IntegerFactory;
import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.style.CSSUnitsMap;
import de.lanrovia.util.sys.HostProperties;

import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.swing.JComponent;

public class XMLExporter extends Module
{

	protected static int kModuleVersion = 0x100;

	/**
	 * Created anew on each performAction call.
	 */
	XMLExporterUpcastSerializer serializer = null;

	/**
	 * Stack of whitespace-preservation flags. reset rebuilds it with FALSE at the bottom, so
	 * preservation starts off.
	 */
	protected Stack<Boolean> whitespacePreserving = new Stack<Boolean>();

	/**
	 * Buffered writer for the current export. It is set back to null after a successful close.
	 */
	protected Writer out = null;
	
	public XMLExporter(Pipeline owner)
	{
		super(owner);
	}
	public XMLExporter()
	{
	}

	public int getVersion()
	{
		return kModuleVersion;
	}

	/**
	 * Takes the lowest ordinal among the rtfimport status, the upl status and FullyLicensed. The
	 * result is therefore the weaker module status, and never one declared after FullyLicensed. A
	 * null license defers to the superclass.
	 */
	public UpcastLicense.LicenseStatus getLicensingState(UpcastLicense license, ClientType execEnvirom)
	{
		if (license != null)
		{
			// minimum of rtfimport and upl licensing state
			return UpcastLicense.LicenseStatus.values()[ Math.min(
					Math.min(
							license.getLicenseStatus(execEnvirom, UpcastLicense.Module.rtfimport.toString()).ordinal(),
							license.getLicenseStatus(execEnvirom, UpcastLicense.Module.upl.toString()).ordinal()),
							UpcastLicense.LicenseStatus.FullyLicensed.ordinal()) ];
		}
		else
			return super.getLicensingState(license, execEnvirom);
	}

	public String getDisplayedComponentClassName()
	{
		return "XML Exporter";
	}

	
	public String getModuleUIShorthand()
	{
		return "XMLE";
	}

	public String getInternalComponentClassName()
	{
		return "xmlexport";
	}
	
	
	public AbstractComponent.ExecutionResult performAction()
	{
		AbstractComponent.ExecutionResult result = AbstractComponent.ExecutionResult.CONTINUE;

		OutputProxy destinationHandle = toOutputProxy(getParameterObjectResolve("DestinationFile", "out.xml"));
		OutputStreamWriter	writer = null;
		// A null or empty system id means the destination is a stream, so log messages show
		// "(streamed data)" instead of a path.
		String filename = (destinationHandle.getSystemId() == null || destinationHandle.getSystemId().equals("")) ? new String("(streamed data)") : new DiskFile(destinationHandle.getSystemId()).toLocalPathString();		
			
		try
		{
			// get the unicode translation map, if specified
			this.getUnicodeTranslator().loadMap(this.getParameterStringResolve("UnicodeTranslationMap", ""));

			// set resolution
			this.getPipeline().getUnitConverter().setDPI(getParameterDouble("OutputResolution", 96.0));

			// set css unit map
			this.getPipeline().setCssUnitsMap(new CSSUnitsMap(new InputProxy(new StringReader(getParameterStringResolve("CSSPropertyUnitMap", "")))));
			// The licensing state and the parameter map filled by fillSerializerParams are fixed
			// when the serializer is built, so parameters changed after the last configuration
			// update are not seen here.
			serializer = new XMLExporterUpcastSerializer(this, 
					this.getLicensingState(getPipeline().getEffectiveLicense(), getPipeline().getRunMode()), 
					getPipeline().getUpcastDocument(), getUnicodeTranslator(), serializerParams);
			// The document folder is the directory of the destination file when it has a system
			// id. Otherwise it is the directory part of DestinationFolder, which defaults to the
			// current directory.
			String destinationFolder = (destinationHandle.getSystemId() != null && !destinationHandle.getSystemId().equals("")) ? new DiskFile(destinationHandle.getSystemId()).getPathOnly().toLocalPathString() : new DiskFile(getParameterStringResolve("DestinationFolder", HostProperties.getCurrentDir())).getPathOnly().toLocalPathString();
			serializer.setDocumentDestinationFolder(new DiskFile(destinationFolder, true));
			serializer.getDocumentDestinationFolder().ensurePath();		// we actually need to have a place to put the files
			// The folder actually used is written back as a URL, so later expressions that read
			// DestinationFolder see it.
			setParameter("DestinationFolder", serializer.getDocumentDestinationFolder().toURLString());
			// A blank ImageDestinationFolder is removed, so the lookup below can fall back to its
			// default, the document destination folder.
			if (getParameterString("ImageDestinationFolder", "").trim().length() == 0)
				removeParameter("ImageDestinationFolder");
			serializer.setImageDestinationFolder(new DiskFile(
					getParameterStringResolve("ImageDestinationFolder", serializer.getDocumentDestinationFolder().toURLString()), true));
				
			// Output is buffered in 8192-character blocks and encoded with OutputEncoding, default
			// UTF-8. The inner writer is kept in writer so it can be flushed separately below.
			out = new BufferedWriter(writer = new OutputStreamWriter(destinationHandle.getByteStream(true), 
					getParameterString("OutputEncoding", "UTF-8")), 8192);
			
			issueInfo("exporting to " + filename);
			
			getProgressMeter().setStatusText("processing...");
			
			// The progress sub-range is sized by the pipeline's state counter.
			this.getProgressMeter().setSubMax(this.getPipeline().getStateCounter());
						
			// generate output or export field content
			if (getDoc().getDocument().getDocumentElement() != null)
			{
				try
				{
					// TableModel is upper-cased before valueOf, so "html" selects HTML. An unknown
					// name throws and is handled by the catch below like any other serialization
					// failure.
					serializer.setTableModel(UpcastXMLSerializer.TableModel.valueOf(getParameterString("TableModel", UpcastXMLSerializer.TableModel.HTML.toString()).toUpperCase()));
					serializer.setUnitConverter(new UnitConverter(getParameterDouble("OutputResolution", 96.0)));
					serializer.serialize(out);
				}
				catch (Exception ex)
				{
					// A serialization failure is logged, but execution goes on to flush and close,
					// so the partial output is kept and not deleted.
					ex.printStackTrace();
					new UpcastException(ex).flushToLogger(getLogger());
				}
			}
			else
				new UpcastException(new LogEvent(-177, (Object []) null)).flushToLogger(getLogger());
			
			result = AbstractComponent.ExecutionResult.CONTINUE;

			// The buffer is flushed before the destination is closed, so buffered characters reach
			// the stream. Failures when flushing the inner writer are ignored.
			out.flush();
			
			try
			{
				writer.flush();
			}
			catch (Exception ex)
			{
				// ignored
			}
			
			destinationHandle.close();
			out = null;
		}
		catch (Exception ex)
		{
			// Reached on setup or I/O failures. The destination is closed before any attempt to
			// delete it.
			new UpcastException(ex).flushToLogger(getLogger());
			
			
			destinationHandle.close();
			
			// remove the probably incomplete output unless debugging
			if (!getLogger().isDebugEnabled())
			{
				try
				{
					// If deletion fails, for example because no file path can be built, only a
					// warning naming the file is logged.
					new DiskFile(destinationHandle.getSystemId()).getFile().delete();
				}
				catch (Exception ex1)
				{
					issueWarning("could not delete " + filename + ": handle with care, it is probably corrupt or incomplete [" + ex1.getMessage() + "]");
				}
			}
		}
		
		return result;
	}
	
	
	
	
	/*
	 * 
	 * PROPERTIES
	 * 
	 */	
	
	private HashMap<String,Object> serializerParams = new HashMap<String,Object>();

	
	/**
	 * Collects the module's parameters into the serializer parameter map.
	 */
	private void fillSerializerParams()
	{
		// Cleared first so parameters removed since the last call do not linger. Each key is the
		// part of a preference id after its last '§', or the whole id when there is no '§', and
		// maps to that parameter's current value, which may be null.
		serializerParams.clear();
		
		List preferencesList1 = findPreferences("");
		for (int i=0; i<preferencesList1.size(); i++)
		{
			String oneID = preferencesList1.get(i).toString();
			serializerParams.put(	oneID.substring(oneID.lastIndexOf('§') + 1), 
									getParameterObject(oneID.substring(oneID.lastIndexOf('§') + 1), null));
		}
		

	}
	
	
	public void reset()
	{
		super.reset();
		
		// A fresh stack per run, with FALSE as the base, so an earlier run's state cannot carry
		// over.
		whitespacePreserving = new Stack<Boolean>();
		whitespacePreserving.push(Boolean.FALSE);	
	}
	
	public void updateConfiguration()
	{
		super.updateConfiguration();
	
		// Refreshes the serializer parameter map after the configuration changes.
		fillSerializerParams();
	}
	
	public void cleanup()
	{
		super.cleanup();
	}
	
	public void initializeConfiguration()
	{
		super.initializeConfiguration();
		// Defaults: HTML table model, destination file named after the source file's base name
		// inside the pipeline's destination folder, and images next to the destination file.
		setParameter("TableModel", new String(UpcastXMLSerializer.TableModel.HTML.toString()));
		setParameter("ImageDestinationFolder", "${local:DestinationFile#urlpath}");
		setParameter("DestinationFile", "${pipeline:DestinationFolder#url}/${pipeline:SourceFile#urlbasename}.xml");
		setParameter("PrettyPrint", new Boolean(false));
		setParameter("IncludeGeneratorInfo", new Boolean(true));
		setParameter("OutputEncoding", new String("UTF-8"));
		setParameter("OutputResolution", IntegerFactory.get(96));
		setParameter("MarkTextNodes", Boolean.FALSE);
		setParameter("ExplodeStyleInfo", Boolean.FALSE);
		// Each rule first excludes every attribute and then includes only chosen namespace
		// prefixes for its element group. The last rule covers all remaining elements and also
		// excludes three uci style attributes.
		setParameter("SerializationFilter", 
				"#namespace uci \"http://www.infinity-loop.de/namespace/2006/upcast-internal\";\n" +
				"#namespace css \"http://www.infinity-loop.de/namespace/2006/upcast-css\";\n" +
				"#namespace cssc \"http://www.infinity-loop.de/namespace/2006/upcast-cssclass\";\n" +
				"#namespace csso \"http://www.infinity-loop.de/namespace/2006/upcast-cssoverride\";\n" +
				"#namespace html \"http://www.w3.org/HTML/1998/html4\";\n" +
				"#namespace cals \"http://www.infinity-loop.de/namespace/2006/upcast-cals\";\n" +
				"#namespace xlink \"http://www.w3.org/1999/xlink\";\n" +
				"\n" +
				"/*** Paragraphs and Inlines ***/\n" +
				"[\n" +
				"  element(uci:par) \n" +
				"  or element(uci:inline)\n" +
				"] {\n" +
				"  filter-attrs(\n" +
				"  {\n" +
				"    { EXCLUDE, *:* },\n" +
				"    { INCLUDE, xml:* },\n" +
				"    { INCLUDE, uci:* },\n" +
				"    { INCLUDE, css:* },\n" +
				"    { INCLUDE, csso:* }\n" +
				"  } );\n" +
				"}\n" +
				"\n" +
				"/*** Part ***/\n" +
				"[element(uci:part)] {\n" +
				"  filter-attrs(\n" +
				"  {\n" +
				"    { EXCLUDE, *:* },\n" +
				"    { INCLUDE, uci:diffStyle }\n" +
				"  } );\n" +
				"}\n" +
				"\n" +
				"/*** Tables ***/\n" +
				"[\n" +
				"  element(html:col) \n" +
				"  or element(html:colgroup) \n" +
				"] {\n" +
				"  filter-attrs(\n" +
				"  {\n" +
				"    { EXCLUDE, *:* },\n" +
				"    { INCLUDE, uci:* },\n" +
				"    { INCLUDE, html:* }\n" +
				"  } );\n" +
				"}\n" +
				"\n" +
				"[\n" +
				"  element(cals:*)\n" +
				"] {\n" +
				"  filter-attrs(\n" +
				"  {\n" +
				"    { EXCLUDE, *:* },\n" +
				"    { INCLUDE, cals:* }\n" +
				"  } );\n" +
				"}\n" +
				"\n" +
				"[\n" +
				"  element(uci:table) \n" +
				"  or element(uci:row)\n" +
				"  or element(uci:cell)\n" +
				"  or element(html:*)\n" +
				"] {\n" +
				"  filter-attrs(\n" +
				"  {\n" +
				"    { EXCLUDE, *:* },\n" +
				"    { INCLUDE, uci:* },\n" +
				"    { INCLUDE, css:* },\n" +
				"    { INCLUDE, html:* },\n" +
				"    { INCLUDE, csso:* },\n" +
				"    { INCLUDE, uci:diffStyle }\n" +
				"  } );\n" +
				"}\n" +
				"\n" +
				"\n" +
				"/*** Lists ***/\n" +
				"[\n" +
				"  element(uci:list) \n" +
				"] {\n" +
				"  filter-attrs(\n" +
				"  {\n" +
				"    { EXCLUDE, *:* },\n" +
				"    { INCLUDE, uci:* },    \n" +
				"    { INCLUDE, css:* },\n" +
				"    { INCLUDE, csso:* }\n" +
				"  } );\n" +
				"}\n" +
				"\n" +
				"[\n" +
				"  element(uci:item) \n" +
				"] {\n" +
				"  filter-attrs(\n" +
				"  {\n" +
				"    { EXCLUDE, *:* },\n" +
				"    { INCLUDE, uci:* }\n" +
				"  } );\n" +
				"}\n" +
				"\n" +
				"\n" +
				"/*** All other elements ***/\n" +
				"[element()] {\n" +
				"  filter-attrs(\n" +
				"  {\n" +
				"    { EXCLUDE, *:* },\n" +
				"    { INCLUDE, xml:* },\n" +
				"    { INCLUDE, xmlns:* },\n" +
				"    { INCLUDE, csso:* },\n" +
				"    { INCLUDE, uci:* },\n" +
				"    { INCLUDE, html:* },\n" +
				"    { INCLUDE, cals:* },\n" +
				"    { INCLUDE, xlink:* },\n" +
				"    { EXCLUDE, uci:fullStyle },\n" +
				"    { EXCLUDE, uci:diffStyle },\n" +
				"    { EXCLUDE, uci:classStyle }\n" +
				"  } );\n" +
				"}\n" +
				"\n");
		setParameter("HTMLNamespace", "http://www.w3.org/HTML/1998/html4");
		setParameter("CALSNamespace", "http://www.infinity-loop.de/namespace/2006/upcast-cals");
		
		// Fills the map right away, so the serializer sees these defaults even before any
		// configuration update.
		fillSerializerParams();
	}

	
	/**
	 * Cancelling needs no cleanup here.
	 */
	protected void userCancelled()
	{
	}
	
	
    private XMLRawUI editorUISingleton = null;
	public JComponent getEditorUI(Frame parentFrameForDialog)
	{
		// Built once, on the first call. Later calls return the same UI and ignore their frame
		// argument.
		if (this.editorUISingleton == null)
			this.editorUISingleton = new XMLRawUI(parentFrameForDialog, this);
        
        return this.editorUISingleton;
    }
	
	
	public void readCurrentUIValues()
	{
		super.readCurrentUIValues();
		// The UI may never have been opened, so the value transfer is skipped while it is null.
		if (editorUISingleton != null)
			editorUISingleton.readCurrentUIValues();
	}
	
	public void storeCurrentUIValues()
	{
		super.storeCurrentUIValues();
		if (editorUISingleton != null)
			editorUISingleton.storeCurrentUIValues();
	}

}
