package de.lanrovia.upcast.util;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.modules.impl.CSSExporter;
import de.lanrovia.upcast.modules.impl.util.NodeStyleContext;
import de.lanrovia.upcast.modules.process.grouping.CascadedStyleStack;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.upcast.upl.prg.UPLRunException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.UPLRunner;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.IntegerCache;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.enc.UnicodeEncodingConverter;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.CSSPropertyFilter;
import de.lanrovia.util.style.val.CSSValue;
import de.lanrovia.util.sys.HostProperties;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

//------------------------------------------------------------------------

/**
 * Abstract generic XMLSerializer class which provides functionality to traverse a given upcast document and serialize the data it contains.
 * Derived classes provide the output methods for the standard XML data structures.
 */
public abstract class UpcastXMLSerializer {
	
	
	//------------------------------------------------------------------------
	// public top-level types
	//------------------------------------------------------------------------
 
	//------------------------------------------------------------------------
	
	/**
	 * Enum type for table export models.
	 * 
	 * HTML: tables are written as HTML tables
	 * CALS: tables are written as CALS tables
	 * NATIVE: tables are written in the upcast-internal table model
	 * 
	 */
	public enum TableModel {HTML,CALS,NATIVE;
		/**
		 * Converts a string representation of an enum value to its enum representation.
		 * This method is case insensitive.
		 * @param value is the string to be converted.
		 * @return the enum value represented by the given string or, in case of a value that cannot be represented, the default value HTML
		 */
		static TableModel fromString(String value) {
			try {
				return valueOf(value.toUpperCase());
				} catch (IllegalArgumentException x) {
				return HTML;
			}
		}
		/**
		 * Converts TableModel enum values to string representations; NATIVE is written in lower case, the other models by their name.
		 * @return the string representation of this enum constant.
		 */
		public String toString() {
			if (this == NATIVE)
				return "native";
			else
				return this.name();
	    }
	}
	
	//------------------------------------------------------------------------

	/**
	 * Enum type for image handling modes.
	 * 
	 * DISCARD: don't write images, completely ignore image reference
	 * COPY: image is copied to destination folder, upon name collisions the images are made unique
	 * COPYREPLACE: image is copied to destination folder and replaces existing filenames without asking
	 * KEEP: keep specified image reference as is
	 * UPDATE: keep image in place and make the reference relative to the destination folder
	 * INTERNAL: keep the image reference of an embedded image
	 * DEFAULT: use system-defined default for destination format
	 */
	public enum ImageHandling {DISCARD, COPY, COPYREPLACE, KEEP, UPDATE, INTERNAL, DEFAULT;
		/**
		 * Converts a string representation of an enum value to its enum representation.
		 * This method is case insensitive.
		 * @param value is the string to be converted.
		 * @return the enum value represented by the given string or, in case of a value that cannot be represented, the default value DEFAULT
		 */
		static ImageHandling fromString(String value) {
			try {
				return valueOf(value.toUpperCase());
				} catch (IllegalArgumentException x) {
				return DEFAULT;
			}
		}
		/**
		 * Converts ImageHandling enum values to string representations by lower casing the enum constant.
		 * @return the string representation of this enum constant.
		 */
		public String toString() {
			return this.name().toLowerCase();
	    }
	}

	
	//------------------------------------------------------------------------
	// private inner-class types
	//------------------------------------------------------------------------
	 
	//------------------------------------------------------------------------
    
	private class SynchronizedStack extends Stack {
		/**
		 * Retrieves the topmost object from the stack.
		 * Note that this method is synchronized - don't use it in performance critical code...
		 */
		public synchronized Object pop() {
			return super.pop();
		}
		/**
		 * Adds an object to the top of the stack.
		 */
		public Object push(Object obj) {
			return super.push(obj);
		}
	}
	
    private class AttributesStack extends Stack {
		public synchronized Object pop() {
			return super.pop();
		}
		public Object push(Object obj) {
			return super.push(obj);
		}
		
	}

	//------------------------------------------------------------------------
	// members variables
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	
	private long nodeCount = 0L;	// number of nodes visited, reported to the pipeline as progress
	
	// helpers variables 

	protected RtfImporter rtfImporter = null; // provides the style table for style information
	
	private Stack<Boolean> theadOpen = new Stack<Boolean>(); // keeps track of thead elements being open
	private Stack<Boolean> tbodyOpen = new Stack<Boolean>(); // keeps track of tbody elements being open
	private Stack<Node> tableNodes = new Stack<Node>(); // table nodes are kept here; handy in case a row needs access to table information
	private Stack<Integer> columnCounters = new Stack<Integer>(); // to keep track of our column position so we can emit this stuff to CALS tables
	private Stack<Integer> levelStack = new Stack<Integer>(); // accumulated list levels of the enclosing lists
	private SynchronizedStack attributeStack = new SynchronizedStack(); // keeps track of attributes for endElement events
	
	private int sectionDepth = 0;
	
	protected String diffStyleName = "diffStyle";

	// cached namespace prefixes
	String uciPrefix = null, cssPrefix = null, cssOverridePrefix = null, cssClassPrefix = null, htmlPrefix = null, xlinkPrefix = null,
		xsiPrefix = null, genericPrefix = null, calsPrefix = null;
	
	// tracks style information for upcast tree traversals
	private CascadedStyleStack styleTracker = new CascadedStyleStack();
	
	// variables for serialization filter evaluation 
	
	private UPLRunner uplRunner = null; // the UPL runner for the serialization filter specification
	private boolean filterEnabled = true; // this is true if a non-empty serialization filter has been specified
	
	private Node startNode = null;	// keeps track of the node where serialization shall start at
	private boolean serializing = false; // is only true if the currently traversed node is within the startNode scope
	
	private TableModel currentTableModel = TableModel.HTML;
		
	private TableModel defaultTableModel = TableModel.HTML;
	
	private String htmlNamespace = "http://www.w3.org/HTML/1998/html4";
	
	private String calsNamespace = "http://www.infinity-loop.de/namespace/2006/upcast-cals";

	
	//------------------------------------------------------------------------
	// helper variables
	//------------------------------------------------------------------------

	private LogSource logger = StaticLogger.getLogger(); // replaced by the pipeline's logger in the constructor
	private UpcastDocument document = null; // this is our UpcastDocument - it represents the complete node tree model that shall be serialized
	
	private String serializationFilter = ""; // contains the serialization filter specification

	private UnitConverter unitConverter = new UnitConverter(); // used to convert column widths and image dimensions
	private int outputResolution = 96; // the output resolution

	private boolean markTextNodes = false; // if set to true, text nodes will be marked with our <uci:text> marker element
	private boolean serializeNodeIds = false; // if this is set, the unique upcast node id is serialized as an attribute

	private DiskFile destinationFolder = null; // the folder of the serialization result
	private DiskFile imageDestinationFolder = null; // the folder for the image files themselves

	private String outputEncoding = "UTF-8"; 

	private boolean prettyPrint = false;

	private ImageHandling linkedImagesHandling = ImageHandling.UPDATE; // handling of referenced images
	private ImageHandling embeddedImagesHandling = ImageHandling.COPY; // handling of embedded images
	
	/**
	 * The requested stylesheet mode; in mode "internal" the generated stylesheet is written after the document info.
	 */
	private String stylesheetMode = "none";
		
	// this is our contact point with charset and encoding resolution to and from Unicode (i.e. the java character storage format)
	private UnicodeEncodingConverter unicodeTranslator = null;
	
	private boolean flag = false;
	
	
	//------------------------------------------------------------------------
	// constructors
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	
	/**
	 * Creates a new UpcastXMLSerializer instance for a given document, configured with the given resource map.
	 * @param doc is the document that shall be serialized.
	 * @param uniTable is the unicode translator to use for character encoding resolution.
	 * @param rscMap is the map holding configuration parameters for this serializer instance
	 */
	public UpcastXMLSerializer(UpcastDocument doc, UnicodeEncodingConverter uniTable, Map<String, Object> rscMap) {

		Object rsc;

		// retrieve the values that we can obtain from the owning document
		document = doc;
		logger = document.getPipeline().getLogger();
		setUnicodeTranslator(uniTable);
		
		Iterator<String> keyIter = rscMap.keySet().iterator();
		String key;
		
		for (;keyIter.hasNext();) {	
			key = keyIter.next(); 
			rsc = rscMap.get(key); 
			switch (key) {
				case "TableModel":
					setTableModel(TableModel.fromString(rsc.toString()));
					break ;
				case "SerializationFilter":
					setSerializationFilter(rsc.toString());
					break ;
				case "LinkedImagesHandling":
					setLinkedImagesHandling(ImageHandling.fromString(rsc.toString()));
					break ;
				case "EmbeddedImagesHandling":
					setEmbeddedImagesHandling(ImageHandling.fromString(rsc.toString()));
					break ;
				case "OutputResolution":
					setOutputResolution((int)Double.parseDouble(rsc.toString()));
					break ;
				case "MarkTextNodes":
					setMarkTextNodes(Boolean.valueOf(rsc.toString()).booleanValue());
					break ;
				case "SerializeNodeId":
					setSerializeNodeId(Boolean.valueOf(rsc.toString()).booleanValue());
					break ;
				case "PrettyPrint":
					setPrettyPrint(Boolean.valueOf(rsc.toString()).booleanValue());
					break ;
				case "DestinationFolder":
					setDestinationFolder(new DiskFile(rsc.toString(),true));
					break ;
				case "ImageDestinationFolder":
					setImageDestinationFolder(new DiskFile(rsc.toString(),true));
					break ;
				case "OutputEncoding":
					setOutputEncoding(rsc.toString());
					break ;
				case "StylesheetMode":
					setStylesheetMode(rsc.toString());
					break ;
				case "HTMLNamespace":
					setHTMLNamespace(rsc.toString());
					break ;
				case "CALSNamespace":
					setCALSNamespace(rsc.toString());
					break ;
				default:
					break ;
			}
		}
		if (destinationFolder == null)
			destinationFolder = new DiskFile(document.getPipeline().getPipelineVariableString("DestinationFolder", HostProperties.getCurrentDir()), true);
		if (imageDestinationFolder == null)
			imageDestinationFolder = destinationFolder;
	}
	
	
	//------------------------------------------------------------------------
	// protected helper methods
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	
	protected void initSerialization() {

		rtfImporter = (RtfImporter)getPipeline().getPipelineVariable("rtfimport:ImporterObject", null);

		nodeCount = 0L;

		levelStack = new Stack<Integer>();
		levelStack.push(IntegerCache.valueOf(0));

		attributeStack = new SynchronizedStack();

		styleTracker = new CascadedStyleStack();
		styleTracker.push(NodeStyleContext.createRoot(getPipeline(), rtfImporter));

		sectionDepth = 0;
		columnCounters.clear();
		columnCounters.push(0);
		
		if (document != null && document.getNamespaceContext() != null) {
			calsPrefix = null;
			cssClassPrefix = null;
			cssPrefix = null;
			cssOverridePrefix = null;
			htmlPrefix = null;
			uciPrefix = null;
			xlinkPrefix = null;
			genericPrefix = null;
			xsiPrefix = null;
		}
		else {
			logger.message(-177, null);
		}
		uplRunner = new UPLRunner(getPipeline().getPipelineBase(), getPipeline().getResolver(), UPLRunner.importerForPipeline(getPipeline()), logger);

		try {
			uplRunner.runProgram(serializationFilter,new Context(document.getDOMDocument(),getPipeline(),uplRunner,true));
		} catch (UPLRunException prgExcept) {
			throw (new UpcastException(new LogEvent(-167, new Object[] { "cannot compile serialization filter specification: " + prgExcept.toString() }))) ;
		} catch (IllegalArgumentException prgExcept) {
			throw (new UpcastException(new LogEvent(-167, new Object[] { "cannot compile serialization filter specification: " + prgExcept.toString() }))) ;
		}
		filterEnabled = (!serializationFilter.trim().equals(""));

	}
	
	protected LogSource getLogger() {
		return logger;
	}
	
	protected UpcastDocument getDocument() {
		return document;
	}
	
	protected Pipeline getPipeline() {
		return document.getPipeline();
	}
	
	protected void releaseResources() {

		// release all resources needed only during serialization
		
		attributeStack = new SynchronizedStack();

		theadOpen = new Stack<Boolean>();
		tbodyOpen = new Stack<Boolean>();
		tableNodes = new Stack<Node>();
		columnCounters = new Stack<Integer>();
		levelStack = new Stack<Integer>();
		
		styleTracker = new CascadedStyleStack();

		uplRunner = null;
	}

	
	//------------------------------------------------------------------------
	// public serializer methods
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------

	/**
	 * Serializes the entire document.
	 */
	public void serializeDocument() {
		serialize(document.getDOMDocument().getDocumentElement());
	}

	/**
	 * Serializes the part of document emanating from the given node.
	 */
	public void serialize(Node node) {
		
		initSerialization();

		if (node == document.getDOMDocument())
			// we serialize the whole document
			startNode = document.getRootNode();	
		else
			// we only serialize the part emanating from the given node
			startNode = node;
		
		try {
			startDocument(); 

			// generate the serialization event stream
			serializeNode(node);

			endDocument(); 
		}
		catch (Exception lteExcept) {
			lteExcept.printStackTrace();
			UpcastException error = new UpcastException(lteExcept);
			error.flushToLogger(getLogger());
		}
		
		releaseResources();
	}
	
	//------------------------------------------------------------------------
	// protected internal methods
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------

	protected final void serializeNode(Node node) throws UpcastException {
		
		RtfStyle fullStyle = getPipeline().getDomHelper().getUserInfo(node).getCharacterStyle();

		RtfStyle diffStyle = getPipeline().getDomHelper().getUserInfo(node).getParagraphStyle();

		RtfStyle tableStyle;

		// nodes without style information get empty styles
		if (diffStyle == null)
			diffStyle = new RtfStyle(rtfImporter);
			
		if (fullStyle == null) 
			fullStyle = new RtfStyle(rtfImporter);
		

		nodeCount++;
		getPipeline().getProgress().setSubProgress(nodeCount);
		
		if (getPipeline().isAborted())
			// we've been asked to stop serialization
			return;

		if (node == startNode)
			// switch on serialization		
			serializing = true;
		
		if (!serializing) {
			// if we're outside the serialization scope, just recurse over the child nodes...
			serializeChildren(node);
			return ;
		}

		// arrive here if we're inside the serialization scope
		
		Element element;
		Stack entryStack = new Stack();

		// emit namespace declarations in case we're at the top-level element
		
		if (node == startNode) {
				
			if (node instanceof Element) {
				element = (Element)node;
				String tagName = element.getLocalName();
				String localName = element.getNodeName();
				String nsURI = element.getNamespaceURI();
				
				if (nsURI != null && nsURI.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal") && tagName.equals("document")) {
					// we're at the top-level, make sure the namespace prefixes are declared
					getCalsPrefix();
					getCssClassPrefix();
					getCssPrefix();
					getCssOverridePrefix();
					getHtmlPrefix();
					getUciPrefix();
					getXlinkPrefix();
					if (currentTableModel == TableModel.NATIVE)
						entryStack.push(new Pair<>(getXsiPrefix() + "schemaLocation", "http://www.infinity-loop.de/namespace/2006/upcast-internal http://xsd.example/internal/1.0/uci.xsd"));
				}
								
				// text node markers need the uci prefix
				if (isMarkTextNodes()) {
					getUciPrefix();
				}
				
			}
			
			// the prefixes bound in the pipeline's tree, with the ones declared above for the output
			HashMap namespaces = new HashMap(getPipeline().getDomHelper().getNamespaceContext().getPrefixToUri());
			namespaces.putAll(getDocument().getNamespaceContext().getPrefixMap());
			Iterator keys = namespaces.keySet().iterator();
			String key,value;
			for (;keys.hasNext();) {
				key = keys.next().toString(); value = namespaces.get(key).toString();
				if (key.equals("#default") == false) {
					if (key.startsWith("xmlns")==false && key.startsWith("xml")==false)
						 entryStack.push(new Pair<>("xmlns:"+key, value));
				}
				else {
					// add the default namespace to the attribute stack
					entryStack.push(new Pair<>("xmlns",value));
				}
			}
		}
		
		String qName,localName;

		switch (node.getNodeType()) {
			// Generic DOM nodes
			case Node.DOCUMENT_FRAGMENT_NODE :
				break;
			case Node.DOCUMENT_NODE :
				Document doc = (Document) node;
				serializeNode(doc.getDocumentElement());
				break;
			case Node.DOCUMENT_TYPE_NODE :
				DocumentType dt = (DocumentType) node;
				writeDocType(dt.getName(), dt.getPublicId(), dt.getSystemId());
				break;
	
			case Node.TEXT_NODE :
				String innerText = node.getNodeValue();
				if (isMarkTextNodes()) {
					QualifiedName textQName = new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal", document.getNamespaceContext(), "text");
					startElement(node, textQName.getNamespaceURI(), textQName.getLocalName(), textQName.getQName(), entryStack, diffStyle, fullStyle);
					writeText(innerText, node);
					endElement(textQName.getNamespaceURI(), textQName.getLocalName(), textQName.getQName());
				}
				else
					writeText(innerText,node);
				break;
			case Node.PROCESSING_INSTRUCTION_NODE :
				ProcessingInstruction pi = (ProcessingInstruction) node;
				writeProcessingInstruction(pi.getTarget(), pi.getData());
				break;
			case Node.CDATA_SECTION_NODE :
				writeCDATA(node.getNodeValue());
				break;
				
			case Node.COMMENT_NODE :
				writeComment(node.getNodeValue());
				break;
				
			case Node.ELEMENT_NODE :
			
				element = (Element)node;
				localName = element.getLocalName();
				qName = element.getNodeName();	

				if (element.getNamespaceURI() != null && element.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-internal")) {
					
					if (localName.equals("part")) {
						String dest = "";
						RtfStyle runStyle;
						try {
							runStyle = (RtfStyle) fullStyle.clone();
						}
						catch (Exception x) {
							throw new UpcastException(x);
						}
						startElement(node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName, entryStack, diffStyle, runStyle);
						serializeChildren(node);
						endElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName);
					}
					else
					if (localName.equals("table")) {
						TableModel oldTabT = currentTableModel;
						String rawclass = UpcastDocument.getAttributeOrDefault((Element)node,"rawclass",null);
						currentTableModel = TableModel.fromString(UpcastDocument.getAttributeOrDefault(element,"table-model", getTableModel().toString()).toUpperCase());
						columnCounters.push(0);
						tableNodes.push(node);

						switch (currentTableModel) {
							case NATIVE:
								startElement(node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName, entryStack, diffStyle, fullStyle);
								serializeChildren(node);
								endElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName);						
							break;
							case CALS:
								String cals_frame="all";
								if (UpcastDocument.getAttribute(element,"frame").length() != 0)
									cals_frame=UpcastDocument.getAttribute(element,"frame");
								
								entryStack.push(new Pair<>(getCalsPrefix() +"frame", cals_frame));
								if (rawclass!= null)
									entryStack.push(new Pair<>(getCalsPrefix() + "tabstyle", makeValidXMLName(rawclass)));

								startElement(node, getCALSNamespace(), "table", getCalsPrefix() + "table", entryStack, diffStyle, fullStyle);
								writeCalsTableGroup((Element)tableNodes.peek(),true, entryStack, diffStyle, fullStyle);
								serializeChildren(node);
								writeCalsTableGroup((Element)tableNodes.peek(),false, entryStack, diffStyle, fullStyle);
								endElement(getCALSNamespace(), "table", getCalsPrefix() + "table");
							break;
							case HTML:
								String halign; 
								halign = UpcastDocument.getAttribute(element,"halign");
								tableStyle = RtfStyle.adjustMargin(levelStack.peek().intValue(), diffStyle, fullStyle);

								// the table alignment is expressed by indents
								if (halign.equals("left")) {
									tableStyle.putInt(tableStyle.getParagraphProps(), CSSProperties.translateToName(37), Integer.MIN_VALUE);
								}
								else
								if (halign.equals("right")) {
									tableStyle.putInt(tableStyle.getParagraphProps(), CSSProperties.translateToName(36), Integer.MIN_VALUE);
									tableStyle.putInt(tableStyle.getParagraphProps(), CSSProperties.translateToName(37), -70);
								}
								else
								if (halign.equals("center")) {
									tableStyle.putInt(tableStyle.getParagraphProps(), CSSProperties.translateToName(36), Integer.MIN_VALUE);
									tableStyle.putInt(tableStyle.getParagraphProps(), CSSProperties.translateToName(37), Integer.MIN_VALUE);
								}
								
								halign = UpcastDocument.getAttribute(element,"frame");
								if (halign != null && halign.length()>0) {
									if (halign.equals("top")) 
										entryStack.push(new Pair<>(getHtmlPrefix() + "frame","above"));
									else
									if (halign.equals("bottom")) 
										entryStack.push(new Pair<>(getHtmlPrefix() + "frame","below"));
									else
									if (halign.equals("topbot")) 
										entryStack.push(new Pair<>(getHtmlPrefix() + "frame","hsides"));
									else
									if (halign.equals("all")) 
										entryStack.push(new Pair<>(getHtmlPrefix() + "frame","box"));
									else
									if (halign.equals("sides")) 
										entryStack.push(new Pair<>(getHtmlPrefix() + "frame","vsides"));
									else
									if (halign.equals("none")) 
										entryStack.push(new Pair<>(getHtmlPrefix() + "frame","void" ));
								}

								try {
									halign = tableStyle.getCssValue(34).getAsString(Units.PX,0);
									entryStack.push(new Pair<>(getHtmlPrefix() + "width", halign.substring(0,halign.length()-2)));
								}
								catch (Exception x) {
									// nothing to do here...
									;
								}
								
								if (rawclass!= null)
									entryStack.push(new Pair<>(getHtmlPrefix()+"class", toNonBreakingSpaces(rawclass)));

								startElement(node, getHTMLNamespace(), "table", getHtmlPrefix() + "table", entryStack, diffStyle, tableStyle);
								// no thead or tbody is open yet
								theadOpen.push(Boolean.FALSE);
								tbodyOpen.push(Boolean.FALSE);

								// export colgroup/col/colwidth information if present

								String tableWidths,widths_percent,widths_type;
								String token;
								
								tableWidths = UpcastDocument.getAttribute((Element)node,"tablecolwidths");
								widths_percent = UpcastDocument.getAttribute((Element)node,"tablecolwidths-percent");
								widths_type = UpcastDocument.getAttribute((Element)node,"tablecolwidths-preferred-units");

								if (tableWidths != null && tableWidths.length() > 0) {
									startElement(null,getHTMLNamespace(),"colgroup",getHtmlPrefix()+"colgroup",null,null,null);

									Stack colStack = null;
									String temp;
									String abs_width=null,percent_width,prefu_width;
									for (int i = 1; (token = Utility.getMangledComponent(i-1,tableWidths)) != null; i++) {
										percent_width= Utility.getMangledComponent(i-1,widths_percent);
										prefu_width= Utility.getMangledComponent(i-1,widths_type);
										
										if (token.length() == 0)
											temp = percent_width = abs_width = "*";
										else {
											try {
												double span = Integer.parseInt(token);
												abs_width=unitConverter.convertString(span, Units.TW, getPipeline().getCssUnitsMap().getUnitId(CSSProperties.translateToName(92)), getPipeline().getCssUnitsMap().getUnitPrecision(CSSProperties.translateToName(92)));
											} catch (Exception x) {
												abs_width="*";
											}
											try {
												double span = Integer.parseInt(token);
												temp = unitConverter.convertString(span, Units.TW, Units.PX, 0);
												temp = temp.substring(0,temp.length() - "px".length());
											}
											catch (Exception x) {
												temp = "*";
											}
										}
										
										colStack = new Stack();
										colStack.push(new Pair<>(getHtmlPrefix() + "span", "1"));
										colStack.push(new Pair<>(getHtmlPrefix() + "width", temp));
										colStack.push(new Pair<>(getUciPrefix() + "width_abs", abs_width));
										colStack.push(new Pair<>(getUciPrefix() + "width_percent", percent_width));
										colStack.push(new Pair<>(getUciPrefix() + "width_preferred-unit", prefu_width));
										
										startElement(null, getHTMLNamespace(),"col", getHtmlPrefix() + "col", colStack, null, null);
										endElement(getHTMLNamespace(), "col", getHtmlPrefix() + "col");
									}
									
									endElement(getHTMLNamespace(), "colgroup", getHtmlPrefix() + "colgroup");
								}
								
								serializeChildren(node);
								
								if (theadOpen.peek().booleanValue()) {
									endElement(getHTMLNamespace(), "thead", getHtmlPrefix() + "thead");
									theadOpen.pop();
									theadOpen.push(Boolean.FALSE);
								}
								if (tbodyOpen.peek().booleanValue()) {
									endElement(getHTMLNamespace(), "tbody", getHtmlPrefix() + "tbody");
									tbodyOpen.pop();
									tbodyOpen.push(Boolean.FALSE);
								}
								theadOpen.pop();
								tbodyOpen.pop();
								endElement(getHTMLNamespace(),"table", getHtmlPrefix()+"table");
							break;
						}
						
						columnCounters.pop();
						tableNodes.pop();
						currentTableModel = oldTabT;
					}
					else
					if (localName.equals("row")) {
						if ( (theadOpen.size() == 0 || tbodyOpen.size() == 0) && currentTableModel != TableModel.NATIVE) {
							getLogger().message(-143,"row element is missing a parent table element");
							serializeChildren(node);
							break;
						}

						switch (currentTableModel) {
							case HTML:		
							{
								String rowish = UpcastDocument.getAttribute(element,"rowisheader");
								if (rowish.equals("1")) {
									if (theadOpen.peek().booleanValue() == false) {
										a_openHtmlHead:
										{
											startElement(null, getHTMLNamespace(), "thead", getHtmlPrefix() + "thead", entryStack, diffStyle, fullStyle);
											theadOpen.pop();
											theadOpen.push(Boolean.TRUE);
											entryStack.clear();
										}
									}
								}
								else {
									if (theadOpen.peek().booleanValue()) {
										endElement(getHTMLNamespace(), "thead", getHtmlPrefix() + "thead");
										theadOpen.pop();
										theadOpen.push(Boolean.FALSE);
									}
									// make sure the tbody section tag is open
									if (tbodyOpen.peek().booleanValue() == false) {
										startElement(null, getHTMLNamespace(), "tbody", getHtmlPrefix() + "tbody", entryStack, diffStyle, fullStyle);
										tbodyOpen.pop();
										tbodyOpen.push(Boolean.TRUE);
										entryStack.clear();
									}
								}

								startElement(node,getHTMLNamespace(),"tr",getHtmlPrefix()+"tr",entryStack,diffStyle,fullStyle);
								serializeChildren(node);
								endElement(getHTMLNamespace(), "tr", getHtmlPrefix() + "tr");
							}
							break;
							case CALS:
								columnCounters.pop();
								columnCounters.push(0);

								String rowish = UpcastDocument.getAttribute((Element)node,"rowisheader");
								if (rowish.equals("1")) {
									if (tbodyOpen.peek().booleanValue()) {
										// a header row after body rows starts a new tgroup
										writeCalsTableGroup((Element)tableNodes.peek(), false, new Stack(), diffStyle, fullStyle);
										writeCalsTableGroup((Element)tableNodes.peek(), true, entryStack, diffStyle, fullStyle);
										entryStack.clear();
									}
									if (theadOpen.peek().booleanValue() == false) {
										startElement(null, getCALSNamespace(), "thead", getCalsPrefix() + "thead", entryStack, diffStyle, fullStyle);
										theadOpen.pop();
										theadOpen.push(Boolean.TRUE);
										entryStack.clear();
									}
								}
								else {
									if (theadOpen.peek().booleanValue()) {
										endElement(getCALSNamespace(), "thead", getCalsPrefix() + "thead");
										theadOpen.pop();
										theadOpen.push(Boolean.FALSE);
									}
									// make sure the tbody section tag is open
									if (tbodyOpen.peek().booleanValue() == false) {
										startElement(null, getCALSNamespace(), "tbody", getCalsPrefix() + "tbody", entryStack, diffStyle, fullStyle);
										tbodyOpen.pop();
										tbodyOpen.push(Boolean.TRUE);
										entryStack.clear();
									}
								}
								
								startElement(node, getCALSNamespace(), "row", getCalsPrefix() + "row", entryStack, diffStyle, fullStyle);
								serializeChildren(node);
								endElement(getCALSNamespace(), "row", getCalsPrefix() + "row");

							break;
							case NATIVE:
								startElement(node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName, entryStack, diffStyle, fullStyle);
								serializeChildren(node);
								endElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName);						
							break;
						}

					}
					else 
					if (localName.equals("cell")) {
						levelStack.push(IntegerCache.valueOf(0));
						
						switch (currentTableModel) {
							case HTML:
								{
									String colspan, rowspan, align;
									colspan = UpcastDocument.getAttribute((Element)node,"colspan");
									rowspan = UpcastDocument.getAttribute((Element)node,"rowspan");
									align = UpcastDocument.getAttribute((Element)node,"valign");
									
									if (colspan.length() > 0 && Integer.parseInt(colspan)>1)
										entryStack.push(new Pair<>(getHtmlPrefix() + "colspan", colspan));
									if (rowspan.length() > 0 && Integer.parseInt(rowspan)>1)
										entryStack.push(new Pair<>(getHtmlPrefix() + "rowspan", rowspan));
	
									if (UpcastDocument.getAttribute((Element)node,"invisible").length()==0) {
										startElement(node,getHTMLNamespace(), "td", getHtmlPrefix() + "td", entryStack, diffStyle, fullStyle);
										serializeChildren(node);
										endElement(getHTMLNamespace(), "td", getHtmlPrefix() + "td");
									}
								}
								break;
							case CALS:
								columnCounters.push(columnCounters.pop().intValue()+1);
								String colspan, rowspan, align;
								if (UpcastDocument.getAttribute((Element)node,"invisible").length()==0) {
									colspan = UpcastDocument.getAttribute((Element)node,"colspan");
									rowspan = UpcastDocument.getAttribute((Element)node,"rowspan");
									align = UpcastDocument.getAttribute((Element)node,"valign");
									String sep_vals = UpcastDocument.getAttribute((Element)node,"colsep");
									String movsep_vals = UpcastDocument.getAttribute((Element)node,"rowsep");
									String rotate_vals = UpcastDocument.getAttribute((Element)node,"rotate");
									
									if (colspan.length() > 0) {
										int span = Integer.parseInt(colspan);
										if (span > 1) {
											entryStack.push(new Pair<>(getCalsPrefix() +"namest", "col" + columnCounters.peek()));
											entryStack.push(new Pair<>(getCalsPrefix() +"nameend", "col" + (columnCounters.peek().intValue() + span - 1)));
										}
										entryStack.push(new Pair<>(getCalsPrefix() +"colname", "col" + columnCounters.peek()));
									} else
										entryStack.push(new Pair<>(getCalsPrefix() +"colname", "col" + columnCounters.peek()));
									
									if (rowspan.length() > 0) {
										int span = Integer.parseInt(rowspan);
										if (span > 1)
											entryStack.push(new Pair<>(getCalsPrefix() + "morerows", ""+(span-1)));
									}
									if (align.length() > 1)
										entryStack.push(new Pair<>(getCalsPrefix() + "valign", align));

									if (sep_vals.length() > 0) {
										entryStack.push(new Pair<>(getCalsPrefix() + "colsep", sep_vals));
									}
									if (movsep_vals.length() > 0) {
										entryStack.push(new Pair<>(getCalsPrefix() + "rowsep", movsep_vals));
									}
									if (rotate_vals.length() > 0 && rotate_vals.equals("1")) {
										entryStack.push(new Pair<>(getCalsPrefix() + "rotate", rotate_vals));
									}

									startElement(node, getCALSNamespace(), "entry", getCalsPrefix() + "entry", entryStack, diffStyle, fullStyle);
									serializeChildren(node);
									endElement(getCALSNamespace(), "entry", getCalsPrefix() + "entry");
								}
								break;
							case NATIVE:
								startElement(node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName, entryStack, diffStyle, fullStyle);
								serializeChildren(node);
								endElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName);						
							break;
						}
						
						levelStack.pop();
					}
					else
					if (localName.equals("list")) {
						boolean requiresItem = false;
						int itemLevel = 0;
						levelStack.push(IntegerCache.valueOf(diffStyle.getListLevel() + levelStack.peek().intValue()));

						if (requiresItem) {
							startElement(null, "http://www.infinity-loop.de/namespace/2006/upcast-internal", "item", getUciPrefix() +"item", entryStack, null,null);
							entryStack.clear();
						}
						
						startElement(node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName, entryStack, diffStyle, diffStyle);

						serializeChildren(node);
						endElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName);
			
						if (requiresItem)
							endElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "item", getUciPrefix() +"item");
						levelStack.pop();
					} 
					else
					if (localName.equals("item")) {
						startElement(node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName, entryStack, diffStyle, fullStyle);
						serializeChildren(node);
						endElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName);
					} 
					else
					if (localName.equals("par")) {
						boolean requiresTextEnvironment = false;
						
						int tempNodeId = -1;
						String sureStyle = "par";

						boolean itemParA;
						
						try {
							itemParA = (UpcastDocument.getElementName(element.getParentNode()).equals("item"));
						}
						catch (Exception x) {
							itemParA = false;
						}
						
						RtfStyle paragraphStyle = RtfStyle.adjustMargin(levelStack.peek().intValue(), diffStyle, fullStyle);
						
						if (itemParA && (paragraphStyle.getFirstLineIndent() < 0 || diffStyle.getFirstLineIndent() < 0)) {
							// paragraphs inside list items drop their negative first-line indent
							if (diffStyle.getFirstLineIndent() == 0) {
								paragraphStyle.removeKey(paragraphStyle.getParagraphProps(),"text-indent");
							}
							else {
								paragraphStyle.putInt(paragraphStyle.getParagraphProps(),"text-indent", 0);
							}
						}
						
						final int paragraphStyleId = diffStyle.getStyleId(true);
						
						if (paragraphStyleId > -1) {
							// add a class attribute
							try {
								RtfStyle classStyle = rtfImporter.getStyleTableNative().getStyle(paragraphStyleId,2);

								try {
									Integer.parseInt(UpcastDocument.getAttribute(element,"heading-level"));
								}
								catch (Exception x) {
									// a missing or malformed heading level is written as 0
									entryStack.push(new Pair<>(getUciPrefix() + "heading-level", "0"));
								}
								
								String full_style_name = classStyle.getStyleName();
								
								entryStack.push(new Pair<>(getUciPrefix() +"rawclass", full_style_name));
								entryStack.push(new Pair<>(getUciPrefix() +"class", toNonBreakingSpaces(full_style_name)));
																
								if (requiresTextEnvironment == false)
									startElement(node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName, entryStack, diffStyle, paragraphStyle);

								serializeChildren(node);
								
								if (requiresTextEnvironment == false)
									endElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName);
								break;
							}
							catch (NullPointerException x) {
								if (requiresTextEnvironment == false)
									startElement(node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName, entryStack, diffStyle, paragraphStyle);

								serializeChildren(node);
								
								if (requiresTextEnvironment == false)
									endElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName);
								break;
							}
						}
						
						if (requiresTextEnvironment == false) {
							startElement(node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName, entryStack, diffStyle, paragraphStyle);
						}

						serializeChildren(node);
						
						if (requiresTextEnvironment == false) {
							endElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName);
						}

					} 
					else
					if (localName.equals("section")) {
						int saveSectionDepth = sectionDepth ;
						
						startElement(node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName, entryStack, diffStyle, fullStyle);
						serializeChildren(node);
						endElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName);
						
						sectionDepth = saveSectionDepth;
						
					} 
					else			
					if (localName.equals("image")) {
						
						String source_type;

						if (UpcastDocument.getAttribute(element,"sourcetype").length() > 0)
							source_type = UpcastDocument.getAttribute(element,"sourcetype");
						else // in case nothing is set, revert to default
							source_type = "embed";
						
						String description = null;

						String root_url = getImageDestinationFolder().toURLString(); 
						String wkp_olddir_url = getDestinationFolder().toURLString();

						String imageURL;         
						String originalURL;

						boolean discarded = false;
						
						originalURL = UpcastDocument.getAttribute(element,"source");
						originalURL = (new DiskFile(originalURL)).toURLString();
						
						String srcURL = (new DiskFile(UpcastDocument.getAttribute(element,"href"))).toURLString();
						
						if (originalURL == null || originalURL.trim().length() == 0)
							originalURL = srcURL;
						if (originalURL == null)
							originalURL = "";

						String savedURL = UpcastDocument.getAttribute((Element)node,"specified-source");
						description = fullStyle.getStringOr(fullStyle.getParagraphProps(), CSSProperties.translateToName(90), null, false);
						if (savedURL == null || savedURL.trim().length() == 0)
							savedURL = originalURL;

						imageURL = originalURL;
						
						if (source_type.equals("reference")) {
							ImageHandling handling = getLinkedImagesHandling();

							boolean proceed = true;
							
							while (proceed) {
								switch (handling) {
									case KEEP:
										imageURL = savedURL;
										proceed = false;
										break ;
									case COPY:
									case COPYREPLACE:
										getLogger().verbose("image "+imageURL+" to destdir "+root_url+": COPY");
										File newImageFile;
										if (handling == ImageHandling.COPY)
											newImageFile = DiskFile.ensureNotExistingFilename(new DiskFile(new File(new DiskFile(root_url,true).toLocalPathString(),new DiskFile(imageURL).getName()))).getFile();
										else
											newImageFile = (new DiskFile(new File(new DiskFile(root_url,true).toLocalPathString(),new DiskFile(imageURL).getName()))).getFile();

										try {
											DiskFile.copyFile((new DiskFile(imageURL)).getInputStream(true),newImageFile);
										}
										catch (Exception x) {
											// didn't work as expected, we warn and fall back to UPDATE mode
											getLogger().message(-191,new Object[] { imageURL, 
													newImageFile.toString(), 
													"source does not exist, is not readable or destination is not writable" +
													"; using '" +  ImageHandling.UPDATE +"' value for " + "LinkedImagesHandling" +  " parameter as fallback" });

											handling = ImageHandling.UPDATE;
											break;
										}
										
										imageURL = DiskFile.calcRelativePathURL(wkp_olddir_url,newImageFile.getParentFile().getAbsolutePath(),"..")+(new DiskFile(newImageFile)).getNameURLEncoded();
										getLogger().verbose("...succeeded COPY: "+imageURL);
										
										
										proceed = false;
										break ;
									case UPDATE:
										String old_image_source = imageURL;
										getLogger().verbose("update image source location "+old_image_source + " for destdir " + root_url + ": LINKUPDATE");
										
										String nuImageURL = (new DiskFile(old_image_source)).toURLString();
										imageURL = DiskFile.calcRelativePathToFileURL(wkp_olddir_url,nuImageURL,"..");
										
										getLogger().verbose("...succeeded LINKUPDATE: "+imageURL);
										

										proceed = false;
										break; 
									case DISCARD:
										// no element for this image, only its children
										serializeChildren(node);
										proceed = false;
										discarded = true;
										break ;
									default:
										// modes without a meaning for linked images fall back to UPDATE
										handling = ImageHandling.UPDATE;
										break;
								}
							}
						}
						else {
							ImageHandling handling = getEmbeddedImagesHandling();
							imageURL = savedURL;
							
							if (handling == ImageHandling.INTERNAL) {
							}
							else
							if (handling == ImageHandling.DISCARD) {
								// no element for this image, only its children
								serializeChildren(node);
								discarded = true;
							}
							else
							if (handling == ImageHandling.COPY || handling == ImageHandling.COPYREPLACE) {
								getLogger().verbose("copying image " +originalURL+ " to destdir "+root_url + ", updating reference to be relative if possible");
								
								File sourceFile = (new DiskFile(originalURL)).getFile();
								File newImageFile;
								
								if (handling == ImageHandling.COPY)
									newImageFile = DiskFile.ensureNotExistingFilename(new DiskFile(new File(new DiskFile(root_url,true).toLocalPathString(),new DiskFile(originalURL).getName()))).getFile();
								else
									newImageFile = (new DiskFile(new File(new DiskFile(root_url,true).toLocalPathString(),new DiskFile(originalURL).getName()))).getFile();
								
								boolean copied = DiskFile.copyFile(sourceFile,newImageFile);
								if (!copied) {
									getLogger().message(-191,new Object[] { originalURL, 
											newImageFile.toString(), 
											"source does not exist, is not readable or destination is not writable - keeping absolute path to temporary image file" });
								}
								else {
									imageURL = DiskFile.calcRelativePathURL(wkp_olddir_url,newImageFile.getParentFile().getAbsolutePath(),"..")+(new DiskFile(newImageFile)).getNameURLEncoded();
									getLogger().verbose("...succeeded, new path is: "+imageURL);
								}
							}
						}
						
						if (!discarded) {
							Stack plafAttrs = entryStack;

							plafAttrs.push(new Pair<>(getUciPrefix() + "source",new DiskFile(imageURL).toLocalPathString()));
							plafAttrs.push(new Pair<>(getUciPrefix() + "href",new DiskFile(imageURL).toURLString()));
							plafAttrs.push(new Pair<>(getUciPrefix() + "description", description));
							 
							String tempValue; 
							UnitConverter uc = unitConverter;
							try {
								tempValue = Integer.toString((int)Math.round(uc.convert(UpcastDocument.getAttribute(element,"width"), Units.PX)));
								plafAttrs.push(new Pair<>(getUciPrefix() + "width_px", tempValue));
							}
							catch (Exception x) { 
								getLogger().detail("cannot generate 'width_px' attribute on image " + imageURL + ": " + x.toString());
							}
							
							try {
								tempValue = Integer.toString((int)Math.round(uc.convert(UpcastDocument.getAttribute(element,"height"), Units.PX)));
								plafAttrs.push(new Pair<>(getUciPrefix() + "height_px", tempValue));
							}
							catch (Exception x) { 
								getLogger().detail("cannot generate 'height_px' attribute on image " + imageURL + ": " + x.toString());
							}

							startElement(node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName, entryStack, diffStyle, fullStyle);
							serializeChildren(node);
							endElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName);
						}
					} 
					else 
					if (localName.equals("floater")) {
						startElement(node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName, entryStack, diffStyle, fullStyle);
						serializeChildren(node);
						endElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName);
					}
					else 
					if (localName.equals("documentinfo")) {
						startElement(node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName, entryStack, diffStyle, fullStyle);
						serializeChildren(node);
						endElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName);

						entryStack.clear();
						if (startNode == document.getRootNode() && getStylesheetMode().equalsIgnoreCase("internal")) {
							// export the default element stylesheet if we're running in internal mode and the whole document is serialized
							entryStack.push(new Pair<>(getUciPrefix()+"type","text/css"));
							startElement(node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", "style", getUciPrefix()+"style", entryStack, diffStyle, fullStyle);

							StringBuffer buf;
							buf = new StringBuffer();
							buf.append(encodeText(CSSExporter.calculateDTDElementsCSSDefaults(uciPrefix,htmlPrefix),null));
							buf.append(generateStylesheet(null, true,true));
						
							writeText(buf.toString(),node);
							endElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "style", getUciPrefix()+"style");
						}

					}
					else
					if (localName.equals("reference")) {
						startElement(node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName, entryStack, diffStyle, fullStyle);
						serializeChildren(node);
						endElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName);
					} 
					else {
						startElement(node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName, entryStack, diffStyle, fullStyle);
						serializeChildren(node);
						endElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", localName, qName);
					}
				} 
				else {
					// pass non-upcast scoped elements through to the derived class
					startElement(node, element.getNamespaceURI(), element.getLocalName(), element.getNodeName(), entryStack, diffStyle, fullStyle);
					serializeChildren(node);
					endElement(element.getNamespaceURI(), element.getLocalName(), element.getNodeName());
				}
				break;
		}
		
		if (node == startNode)
			serializing = false;
		
	}

	//------------------------------------------------------------------------
	// protected cached namespace prefix methods
	//------------------------------------------------------------------------
	
	private String getUciPrefix() {
		if (uciPrefix == null)
			uciPrefix = getDocument().getNamespaceContext().declareNamespace("http://www.infinity-loop.de/namespace/2006/upcast-internal", "uci") + ":";
		return uciPrefix;
	}
	
	private String getCssPrefix() {
		if (cssPrefix == null)
			cssPrefix = getDocument().getNamespaceContext().declareNamespace("http://www.infinity-loop.de/namespace/2006/upcast-css", "css") + ":";
		return cssPrefix;
	}
	private String getCssOverridePrefix() {
		if (cssOverridePrefix == null)
			cssOverridePrefix = getDocument().getNamespaceContext().declareNamespace("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride", "csso") + ":";
		return cssOverridePrefix;
	}

	private String getCssClassPrefix() {
		if (cssClassPrefix == null)
			cssClassPrefix = getDocument().getNamespaceContext().declareNamespace("http://www.infinity-loop.de/namespace/2006/upcast-cssclass", "cssc") + ":";
		return cssClassPrefix;
	}

	private String getHtmlPrefix() {
		if (htmlPrefix == null)
			htmlPrefix = getDocument().getNamespaceContext().getPrefix(getHTMLNamespace()) + ":";
		return htmlPrefix;
	}

	private String getCalsPrefix() {
		if (calsPrefix == null) {
			calsPrefix = getDocument().getNamespaceContext().declareNamespace(getCALSNamespace(), "cals") + ":";
		}
		return calsPrefix;
	}

	private String getXlinkPrefix() {
		if (xlinkPrefix == null) {
			xlinkPrefix = getDocument().getNamespaceContext().declareNamespace("http://www.w3.org/1999/xlink", "xlink") + ":";
		}
		return xlinkPrefix;
	}
	
	private String getXsiPrefix() {
		if (xsiPrefix == null) {
			xsiPrefix = getDocument().getNamespaceContext().declareNamespace("http://www.w3.org/2001/XMLSchema-instance", "xsi") + ":";
		}
		return xsiPrefix;
	}

	//------------------------------------------------------------------------
	// protected element writing methods
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------

	private void startElement(Node currentNode, String namespaceURI, String localName, String qName, Stack entryStack, RtfStyle diffStyle, RtfStyle fullStyle) {

		styleTracker.push(new NodeStyleContext(diffStyle,fullStyle,styleTracker.peek(),currentNode != null ? currentNode.getParentNode() : null));

		if (entryStack == null)
			entryStack = new Stack();

		if (isSerializeNodeId()) {
			if (currentNode != null)
				{
					String nodeId = getUciPrefix() +"node-id";
					entryStack.insertElementAt(new Pair<>(nodeId, UpcastDocument.getNodeId(currentNode)), 0);
				}
		}

		Attributes attrs;
		if (namespaceURI != null && namespaceURI.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal") && localName.equals("text")) {
			// text markers get no style attributes
			attrs = (Attributes)attributeStack.push(buildAttributes(currentNode,entryStack, null, null, null));
		}
		else
			attrs = (Attributes)attributeStack.push(buildAttributes(currentNode,entryStack, diffStyle, fullStyle, null));

		if (filterEnabled) {
			// set up context document for UPL processing
			DocumentFragment documentFragment = getPipeline().getDocument().createDocumentFragment();
			Element node = getPipeline().getDocument().createElementNS(namespaceURI, qName);
			documentFragment.appendChild(node);

			// copy attributes to the new node
			for (int i=0;i<attrs.getLength();i++)
				node.setAttributeNS(attrs.getURI(i), attrs.getQName(i), attrs.getValue(i));
			
			// execute program
			try {
				uplRunner.executeProgram(new Context(node,getPipeline(),uplRunner,true));
				node = (Element)documentFragment.getFirstChild();
			}
			catch (Exception x) {
				throw (new UpcastException(new LogEvent(-167, new Object[] { "cannot evaluate serialization filter specification: " + x.toString() }))) ;
			}

			// copy back name and attributes in case they were altered

			namespaceURI = node.getNamespaceURI();
			localName = node.getLocalName();
			qName = (new QualifiedName(getPipeline().getUpcastDocument().getNamespaceContext(), namespaceURI, node.getNodeName(), localName)).getQName();
			NamedNodeMap srcAttrs = node.getAttributes();
			attrs = new AttributesImpl();
			if (srcAttrs != null) {
				Attr tAttr;
				for (int idx=0;idx<srcAttrs.getLength();idx++) {
					tAttr = (Attr)srcAttrs.item(idx);
					((AttributesImpl)attrs).addAttribute(tAttr.getNamespaceURI()!=null ? tAttr.getNamespaceURI() : "",
							tAttr.getLocalName(),
							tAttr.getName(),
							tAttr.getLocalName()== null || tAttr.getLocalName().endsWith("id") == false ? "CDATA" : "ID",
							tAttr.getValue());
				}
			}

			UpcastDocument.disposeNode(documentFragment);
		}
		writeStartElement(namespaceURI, localName, qName, attrs, currentNode);		
	}

	private final Attributes buildAttributes(Node currentNode, Stack entryStack, RtfStyle diffStyle, RtfStyle fullStyle, CSSPropertyFilter filter) {
		AttributesImpl attrs= new AttributesImpl(), tempAttrs = new AttributesImpl(), plafAttrs = new AttributesImpl();
		StringBuffer buffer = new StringBuffer();

		String temp,tempStyle;
		
		// CSS properties given as attributes of the node
		HashMap<String,CSSValue> merge_map = new HashMap<String,CSSValue>();

		NamedNodeMap attrList = null;
		
		if (currentNode != null)
			attrList = currentNode.getAttributes();
		
        if (attrList != null) {
            for (int i=0;i<attrList.getLength();i++) {
            	Attr attr = (Attr)attrList.item(i);
            	int index;
				if ((index = attrs.getIndex(attr.getName())) != -1) {
				    attrs.removeAttribute(index);
				}
            	
				if (attr.getNamespaceURI() != null && 
						(attr.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-css") ||
								attr.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride") ||
								attr.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-cssclass"))) {

					temp = (attr.getLocalName().startsWith("ilx-")?"-":"") + attr.getLocalName();
					tempStyle = attr.getValue();
					merge_map.put(temp, CSSValue.createIdent(tempStyle));
					buffer.append(CSSProperties.makeValidCSS2Identifier(temp));
					buffer.append(":");
					buffer.append(CSSProperties.makeValidCSS2PropertyValue(tempStyle));
					buffer.append(";");
					}
				else
					attrs.addAttribute(attr.getNamespaceURI()!=null ? attr.getNamespaceURI() : "",
									attr.getLocalName(),
									attr.getName(),
									attr.getLocalName()== null || attr.getLocalName().endsWith("id") == false ? "CDATA" : "ID",
									attr.getValue());
			}
		}
		
		String fullStyle_s = "";
		String diffStyle_s = "";
		String styleStyle_s = "";
		
		Map s_map = new HashMap();
		Map d_map = new HashMap();
		Map c_map = new HashMap();

		RtfStyle realFullStyle;
		
		if (currentNode != null && (
				// character data and some upcast-internal elements get no full style
				currentNode instanceof CharacterData ||
				( currentNode.getNamespaceURI()!= null && currentNode.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-internal") 
				  && Constants.kNoFullStyleInfoElements.contains(currentNode.getLocalName()!=null ? currentNode.getLocalName() : ""))
		))
			realFullStyle=new RtfStyle(rtfImporter);
		else {
			realFullStyle=styleTracker.peek().getEffectiveStyle().copyStyle();
			realFullStyle.removeKey(realFullStyle.getParagraphProps(), "_sid");
			realFullStyle.removeKey(realFullStyle.getCharacterProps(), "_sid");
		}

		if (realFullStyle != null) {
			s_map = realFullStyle.getAllProperties(filter);
			fullStyle_s = realFullStyle.toCssPlain(s_map, false, realFullStyle.getUnitsMap());
		}

		if (fullStyle != null) {
			d_map = fullStyle.getAllProperties(filter);
			diffStyle_s = fullStyle.toCssPlain(d_map, false, realFullStyle.getUnitsMap()) + buffer.toString();
			d_map.putAll(merge_map);
		}


		if (diffStyle != null) {
			RtfStyle classStyle = null;

			int styleID = diffStyle.getStyleId(false);
			
			if (styleID != -1 && rtfImporter != null) {
				classStyle = rtfImporter.getStyleTableNative().getStyle(styleID,diffStyle.getStyleType());
				if (classStyle != null) {
					c_map = classStyle.getAllProperties(filter);
					styleStyle_s = classStyle.toCssPlain(c_map, false, diffStyle.getUnitsMap());
				}
			}
		}
        
		// we now have the styling information in strings and formatted maps, use it to write out some style information
		if (fullStyle_s.trim().length() > 0)
			addCssAttributes(tempAttrs, s_map, getCssPrefix());
		
		if (diffStyle_s.trim().length() > 0) {
			addCssAttributes(tempAttrs, d_map, getCssPrefix());
			addCssOverrideAttributes(tempAttrs, d_map, getCssOverridePrefix());
		}

		if (styleStyle_s.trim().length() > 0)
			addCssClassAttributes(tempAttrs, c_map, getCssClassPrefix());

		if ( fullStyle_s.trim().length() > 0)
			tempAttrs.addAttribute("http://www.infinity-loop.de/namespace/2006/upcast-internal", "fullStyle", getUciPrefix()+"fullStyle", "CDATA", fullStyle_s);
		
		if ( diffStyle_s.trim().length() > 0)
			tempAttrs.addAttribute("http://www.infinity-loop.de/namespace/2006/upcast-internal", "diffStyle", getUciPrefix()+"diffStyle", "CDATA", diffStyle_s);
		
		if ( styleStyle_s.trim().length() > 0)
			tempAttrs.addAttribute("http://www.infinity-loop.de/namespace/2006/upcast-internal", "classStyle", getUciPrefix()+"classStyle", "CDATA", styleStyle_s);

		// the node's own attributes replace the generated ones
		for (int i=0;i<attrs.getLength();i++) {
			int index;
			if ((index = tempAttrs.getIndex(attrs.getURI(i),attrs.getLocalName(i))) != -1) {
				tempAttrs.removeAttribute(index);
			}

			tempAttrs.addAttribute(attrs.getURI(i)!=null ? attrs.getURI(i) : "",
					attrs.getLocalName(i),
					attrs.getQName(i),
					attrs.getType(i),
					attrs.getValue(i));
		}

		// mix miscellaneous entries in 
		attrs = tempAttrs;
		Pair entry;
		QualifiedName qName = null;
		if (entryStack != null)
			for (int i = 0; i < entryStack.size(); i++) {
				entry = (Pair)entryStack.elementAt(i);
				qName = new QualifiedName(getDocument().getNamespaceContext(), (String)entry.first());
				if (entry.second() != null && entry.first() != null) {
					int index;
					if ((index = attrs.getIndex(qName.getNamespaceURI(), qName.getLocalName())) != -1) {
						attrs.removeAttribute(index);
					}
					attrs.addAttribute(qName.getNamespaceURI()!=null ? qName.getNamespaceURI() : "", qName.getLocalName(), qName.getQName(), "CDATA", entry.second().toString());
				}
			}

		return attrs;		
	}
		
	//------------------------------------------------------------------------

	private void addCssClassAttributes(AttributesImpl plafAttrs, Map classStyle_s, String cssx) {
		Iterator i = classStyle_s.keySet().iterator();
		String name,value;
		for (;i.hasNext();) {
			name=i.next().toString();
			value=Utility.unquoteCSS2IdentifierOrString(unquoteIfFusedName(name,((CSSValue)classStyle_s.get(name)).getAsString(getPipeline().getCssUnitsMap().getUnitId(name),getPipeline().getCssUnitsMap().getUnitPrecision(name))));

			if (name.startsWith("-ilx-"))
				name = name.substring("-".length());

			int index;
			if ((index = plafAttrs.getIndex("http://www.infinity-loop.de/namespace/2006/upcast-cssclass",name)) != -1) {
			    plafAttrs.removeAttribute(index);
			}
			
			plafAttrs.addAttribute("http://www.infinity-loop.de/namespace/2006/upcast-cssclass",name,cssx+name, "CDATA",value);
		}
	}

	//------------------------------------------------------------------------

	private void addCssAttributes(AttributesImpl plafAttrs, Map full_style_s, String css) {
		String name, value;
		Iterator i = full_style_s.keySet().iterator();
		for (;i.hasNext();) {
			name=i.next().toString();
			value=Utility.unquoteCSS2IdentifierOrString(unquoteIfFusedName(name,((CSSValue)full_style_s.get(name)).getAsString(getPipeline().getCssUnitsMap().getUnitId(name),getPipeline().getCssUnitsMap().getUnitPrecision(name))));

			if (name.startsWith("-ilx-"))
				name = name.substring("-".length());
			
			int index;
			if ((index = plafAttrs.getIndex("http://www.infinity-loop.de/namespace/2006/upcast-css",name)) != -1) {
			    plafAttrs.removeAttribute(index);
			}
				
			plafAttrs.addAttribute("http://www.infinity-loop.de/namespace/2006/upcast-css",name, css+name, "CDATA",value);
		}
	}

	//------------------------------------------------------------------------

	private void addCssOverrideAttributes(AttributesImpl plafAttrs, Map d_map, String cssx) {
		String name, value;
		Iterator i = d_map.keySet().iterator();

		for (;i.hasNext();) {
			name=i.next().toString();
			value=Utility.unquoteCSS2IdentifierOrString(unquoteIfFusedName(name,((CSSValue)d_map.get(name)).getAsString(getPipeline().getCssUnitsMap().getUnitId(name),getPipeline().getCssUnitsMap().getUnitPrecision(name))));

			if (name.startsWith("-ilx-"))
				name = name.substring(1);
			
			int index;
			if ((index = plafAttrs.getIndex("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride",name)) != -1) {
			    plafAttrs.removeAttribute(index);
			}

			plafAttrs.addAttribute("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride",name,cssx + name, "CDATA", value);			
		}
	}

	//------------------------------------------------------------------------

	private String unquoteIfFusedName(String name,String string) {
		// font family lists with white space keep their quotes
		if (name.equals("font-family") && (string.indexOf(' ') > -1 || string.indexOf('\t') > -1 || string.indexOf('\n') > -1 || string.indexOf('\r') > -1))
			return string;
		// remove quotes
		if (string.startsWith("\"") && string.endsWith("\""))		
			return string.substring(1,string.length()-1);
		
		return string;
	}

	//------------------------------------------------------------------------

	protected void serializeChildren(Node node) throws UpcastException {
		if (node.hasChildNodes()) {
			NodeList children = node.getChildNodes();
			for (int i=0; i<children.getLength();i++) {
				serializeNode(children.item(i));
			}
		}
	}

	//------------------------------------------------------------------------
	// protected CSS methods
	//------------------------------------------------------------------------

	protected String generateStylesheet(CSSPropertyFilter filter, boolean alsoClassStyles, boolean dealWithPageStyle) {
		
		StringBuffer buffer = new StringBuffer();
		
		RtfImporter imp = rtfImporter;
		
		if (dealWithPageStyle) {
			buffer.append(CSSExporter.calculatePagesizeCSS(imp, getPipeline()));
			buffer.append(HostProperties.getLineSep());
			}
		if (imp.hasStyles()) {
			RtfStyle styleStyle;
			int counter = 0;
			for (Enumeration keys = imp.getStyleKeys(); keys.hasMoreElements();) {
				String identifier = (String)keys.nextElement();
				
				styleStyle = imp.getStyleTableNative().getStyleByName(identifier);					
				identifier = CSSProperties.makeValidCSS2Identifier(styleStyle.getStyleName());
				if (alsoClassStyles) {
					buffer.append("." + identifier + " { " +
							filterCSS(imp.getCSS2StyleRepresentation(styleStyle,false,styleStyle.getUnitsMap()),filter) + "}");
					buffer.append(HostProperties.getLineSep());
				}
				else {
					// write styles as css attribute selectors
					buffer.append(encodeCharacters("*[class~=" + identifier + "] { " +
							filterCSS(imp.getCSS2StyleRepresentation(styleStyle,false,styleStyle.getUnitsMap()),filter) + "}","@ local stylesheet generation for class name '" + identifier + "'"));
					buffer.append(HostProperties.getLineSep());
				}
			}
		}
		
		return buffer.toString();
	}
	
	//------------------------------------------------------------------------
	// protected table export methods
	//------------------------------------------------------------------------
	
	private void writeCalsTableGroup(Element node, boolean atTableBegin, Stack entryStack, RtfStyle diffStyle, RtfStyle fullStyle) {
		if (atTableBegin) {

			Stack groupStack = new Stack();
			String colsName = getCalsPrefix() + "cols";

			groupStack.push(new Pair<>(colsName, UpcastDocument.getAttribute(node,"columns")));

			startElement(null, getCALSNamespace(), "tgroup", getCalsPrefix() + "tgroup", groupStack, diffStyle, fullStyle);
			theadOpen.push(Boolean.FALSE);
			tbodyOpen.push(Boolean.FALSE);
			
			String colspecs,widths_percent,widths_type;
			String token;
			colspecs = UpcastDocument.getAttribute(node,"tablecolwidths");
			widths_percent = UpcastDocument.getAttribute(node,"tablecolwidths-percent");
			widths_type = UpcastDocument.getAttribute(node,"tablecolwidths-preferred-units");

			if (colspecs != null && colspecs.length() > 0) {
				Stack colStack = null;
				for (int i = 1; (token = Utility.getMangledComponent(i-1,colspecs)) != null; i++) {
					String width, percent, prefu;
					percent = Utility.getMangledComponent(i-1,widths_percent);
					prefu = Utility.getMangledComponent(i-1,widths_type);
					
					if (token.length() == 0) {
						width = "*";
						percent = "*";
					}
					else {
						try {
							double span = Integer.parseInt(token);
							width = unitConverter.convertString(span, Units.TW, getPipeline().getCssUnitsMap().getUnitId(CSSProperties.translateToName(92)), getPipeline().getCssUnitsMap().getUnitPrecision(CSSProperties.translateToName(92)));
						}
						catch (Exception x) {
							width = "*";
						}
					}
					colStack = new Stack();
					colStack.push(new Pair<>(getCalsPrefix() + "colnum", ""+i));
					colStack.push(new Pair<>(getCalsPrefix() + "colname", "col"+(i)));
					colStack.push(new Pair<>(getCalsPrefix() + "colwidth", width));
					colStack.push(new Pair<>(getUciPrefix() + "colwidth_percent", percent));
					colStack.push(new Pair<>(getUciPrefix() + "width_abs", width));
					colStack.push(new Pair<>(getUciPrefix() + "width_percent", percent));
					colStack.push(new Pair<>(getUciPrefix() + "width_preferred-unit", prefu));
					
					startElement(null,getCALSNamespace(),"colspec",getCalsPrefix() + "colspec",colStack, diffStyle, fullStyle);
					endElement(getCALSNamespace(),"colspec", getCalsPrefix() + "colspec");
				}
			}
		}
		else {
			if (theadOpen.peek().booleanValue()) {
				endElement(getCALSNamespace(), "thead", getCalsPrefix() + "thead");
				theadOpen.pop();
				theadOpen.push(Boolean.FALSE);
			}
			if (tbodyOpen.peek().booleanValue()) {
				endElement(getCALSNamespace(), "tbody", getCalsPrefix() + "tbody");
				tbodyOpen.pop();
				tbodyOpen.push(Boolean.FALSE);
			}
			endElement(getCALSNamespace(), "tgroup", getCalsPrefix() + "tgroup");
			theadOpen.pop();
			tbodyOpen.pop();
		}
	}	

	//------------------------------------------------------------------------
	// protected stack manipulation methods
	//------------------------------------------------------------------------	
	
	/**
	 * Writes the end tag with the attributes pushed by the matching start tag and leaves the node's style context.
	 */
	private void endElement(String namespaceURI, String localName, String qName) {
		writeEndElement(namespaceURI, localName, qName, (Attributes)attributeStack.pop());
		styleTracker.pop();
	}
	
	//------------------------------------------------------------------------
	// protected helper methods
	//------------------------------------------------------------------------

	protected String filterCSS(String css,CSSPropertyFilter filter) {
		if (filter == null)
			return css;
		else {
			return CSS2Parser.makePropertyStringFromStack(CSS2Parser.filterProperties((new CSS2Parser()).parsePropertyList(css),filter) ,getPipeline().getCssUnitsMap());
		}
	}
		
	//------------------------------------------------------------------------

	protected final String toNonBreakingSpaces(String text) {
	
		char ch;
		StringBuffer buffer = new StringBuffer(128);
		
		if (text == null) {
			getLogger().message(-91,(Object[])null);
			return "";
		}
		
		for (int i = 0; i < text.length(); i++) {
			ch = text.charAt(i);
			switch (ch) {
				case '\u0020' :
					ch = '\u00A0';	
					break;
			}
			buffer.append(ch);
		}
	
		return buffer.toString();
	}

	//------------------------------------------------------------------------
	// protected abstract internal serialization interface methods
	//------------------------------------------------------------------------
	
	/**
	 * Performs initialisation required prior to the conversion of the upcast document.
	 */
	protected abstract void startDocument() throws UpcastException;
	
	/**
	 * Finishes the conversion of the upcast document.
	 */
	protected abstract void endDocument() throws UpcastException;

	//------------------------------------------------------------------------
		
	/**
	 * Writes a start tag of a node to the given output destination.
	 * The attributes already have the style attributes added.
	 * 
	 * @param uri -- The namespace name.
	 * @param elem -- The element name (no prefix).
	 * @param qName -- The complete element name (with prefix).
	 * @param attrs The attributes to be written.
	 * @param ud is the source node of the upcast document, or null for generated elements.
	 */
	protected abstract void writeStartElement(String uri, String elem, String qName, Attributes attrs, Node ud) throws UpcastException;

	/**
	 * Writes an end tag of a node to the given output destination.
	 * 
	 * @param uri -- The namespace name.
	 * @param elem -- The element name (no prefix).
	 * @param qName -- The complete element name (with prefix).
	 * @param attrs -- The attributes that were written with the start tag.
	 */
	protected abstract void writeEndElement(String uri, String elem, String qName, Attributes attrs) throws UpcastException;

	//------------------------------------------------------------------------

	/**
	 * Writes character data.
	 * @param text is the character data
	 * @param ud is the node the data belongs to
	 */
	protected abstract void writeText(String text, Node ud) throws UpcastException;
	
	/**
	 * Writes a cdata section to the given output destination.
	 * 
	 * @param data -- The character data.
	 */
	protected abstract void writeCDATA(String data) throws UpcastException;
	
	/**
	 * Writes a comment to the given output destination.
	 * 
	 * @param comment -- The comment text.
	 */
	protected abstract void writeComment(String comment) throws UpcastException;
	
	/**
	 * Writes a processing instruction to the given output destination.
	 * 
	 * @param target -- The name of the processing instruction target.
	 * @param data -- The data of the processing instruction.
	 */
	protected abstract void writeProcessingInstruction(String target, String data) throws UpcastException;
	
	/**
	 * Writes a document type
	 * 
	 * @param docType
	 * @param publicID
	 * @param systemID
	 */
	protected abstract void writeDocType(String docType, String publicID, String systemID) throws UpcastException;

	//------------------------------------------------------------------------
	// public interface methods
	//------------------------------------------------------------------------

	protected String makeValidXMLName(String in) {
		return XMLTools.makeValidXMLName(in); 
	}

	protected final String encodeText(String text, String nodeContext) {
		return encodeCharacters(text, nodeContext);
	}

	protected String encodeCharacters(String text, String nodeContext) {

		char ch;
		int i;
		StringBuffer buffer = new StringBuffer(128);
		
		for (i = 0; i < text.length(); i++) {
			ch = text.charAt(i);
			String mapped = getUnicodeTranslator().translate(ch, false);
			// characters the translator leaves untouched get the basic XML escapes
			if (mapped.length() == 1 && mapped.charAt(0) == ch) 
				switch (ch) {
					case '\u0009' :
						mapped = "&#9;";
						break;
					case '<' :
						mapped = "&lt;";
						break;
					case '>' :
						mapped = "&gt;";
						break;
					case '&' :
						mapped = "&amp;";
						break;
				}
			buffer.append(mapped);
				
		}

		return buffer.toString();
	}

	/**
	 * Sets the unit converter.
	 */
	public void setUnitConverter(UnitConverter convert) {
		this.unitConverter = convert; 
	}
	
	public UnicodeEncodingConverter getUnicodeTranslator() {
	    return unicodeTranslator;
	}

	public void setUnicodeTranslator(UnicodeEncodingConverter iot) {
	    unicodeTranslator = iot;
	}

	public String getOutputEncoding() {
		return outputEncoding;
	}

	public void setOutputEncoding(String str) {
		this.outputEncoding = str;
	}

	/**
	 * Returns the requested stylesheet mode, which is interpreted by the subclasses.
	 * @return stylesheet mode
	 */
	public String getStylesheetMode() {
		return stylesheetMode;
	}

	/**
	 * Sets the stylesheet mode that the user wants to be applied (the serializer instance may obey or ignore this mode).
	 * @param mode is the stylesheet mode
	 */
	public void setStylesheetMode(String mode) {
		this.stylesheetMode = mode;
	}

	public ImageHandling getLinkedImagesHandling() {
		return linkedImagesHandling;
	}

	public void setLinkedImagesHandling(ImageHandling val) {
		linkedImagesHandling = val;
	}

	public ImageHandling getEmbeddedImagesHandling() {
		return embeddedImagesHandling;
	}

	public void setEmbeddedImagesHandling(ImageHandling val) {
		embeddedImagesHandling = val;
	}

	/**
	 * Returns the setting of the default table model as specified by the user
	 * @return the table model used for tables without their own table-model attribute
	 */
	public TableModel getTableModel() {
		return defaultTableModel;
	}

	/**
	 * Sets the default table model that the user wants to be applied.
	 * @param model is the table model
	 */
	public void setTableModel(TableModel model) {
		this.defaultTableModel = model;
	}

	public void setSerializationFilter(String val) {
		serializationFilter = val;
	}
	
	public void setOutputResolution(int val) {
		outputResolution = val;
	}
	
	public boolean isMarkTextNodes() {
		return markTextNodes;
	}

	public void setMarkTextNodes(boolean val) {
		this.markTextNodes = val;
	}

	public boolean isSerializeNodeId() {
		return serializeNodeIds;
	}

	public void setSerializeNodeId(boolean val) {
		this.serializeNodeIds = val;
	}

	public DiskFile getImageDestinationFolder() {
		return imageDestinationFolder;
	}

	public DiskFile getDestinationFolder() {
		return destinationFolder;
	}

	public void setDestinationFolder(DiskFile val) {
		this.destinationFolder = val;
	}

	public void setImageDestinationFolder(DiskFile val) {
		this.imageDestinationFolder = val;
	}

	public boolean isPrettyPrint() {
		return prettyPrint;
	}

	public void setPrettyPrint(boolean val) {
		this.prettyPrint = val;
	}

	public String getHTMLNamespace() {
		return htmlNamespace;
	}

	public void setHTMLNamespace(String val) {
		htmlNamespace = val;
	}

	public String getCALSNamespace() {
		return calsNamespace;
	}

	public void setCALSNamespace(String val) {
		calsNamespace = val;
	}

	//------------------------------------------------------------------------
}
