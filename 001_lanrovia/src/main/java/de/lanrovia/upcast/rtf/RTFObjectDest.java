/*
 * Parses one embedded-object destination. Control words inside it fill option fields, child
 * destinations collect the class, name and hex data, and the result group goes to its own
 * destination. The start token writes a replacement character, pushes a style and obtains a
 * subdocument container from the tree builder. The matching closing brace finishes and filters
 * that container. Then, depending on the words in the ObjectHandling parameter, it appends an ole
 * element with base64 data, an extobject element linking to a file written to disk, or converted
 * MathML, before setting the container type and popping the style.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.gopixel.WMFMathTypeExtractor;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.Base64;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.UnicodeTranslator;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.markup.UpcastDOMCreatorHandler;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.sys.HostProperties;
import de.lanrovia.util.sys.bridges.WindowsBridge;
import de.lanrovia.util.sys.ole.OLEEmbeddedObject;
import de.lanrovia.util.sys.ole.extractors.ExtractorBase;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTFObjectDest
	extends RTFDestination
	{
	/**
	 * Options read from control words. A value of -1, false or null means the word did not occur,
	 * and createAndInsertOLEElement writes an attribute only for values that differ from these.
	 */
	private String objType;
	private boolean linkSelf, objLock, objUpdate, rsltMerge;
	private String rsltType;
	private boolean setSize;
	private int align, transy;
    private int objh, objw;
    private int cropT, cropB, cropL, cropR;
    private int scaleX, scaleY;
    
	/**
	 * Kept after parsing so its text can serve as the ole objectclass attribute and as the
	 * container type; null when the object has no class group.
	 */
	private RTFObjclassDest objClass;
	/**
	 * Class id taken from the unwrapped object during extraction; used as the container type only
	 * when the class group is missing or blank.
	 */
	private String objClassFromObject;
	
    private RTFObjnameDest objName;
    private RTFObjdataDest objData;
    
	/**
	 * Obtained from the tree builder at the start token; the closing branch and every insert
	 * method use it, so the start token must come first.
	 */
	private RTFObjectContainerSubdocHelper container;
	
	private int mode;
	private static final int kModeUnknown = 0;
	private static final int kModeImage = 1;
	private static final int kModeBase64 = 2;
	private static final int kModeMathType = 4;
												
	public RTFObjectDest (RtfImporter filter)
		{
		super (filter);
		objType = null;
		linkSelf = objLock = objUpdate = rsltMerge = false;
		rsltType = null;
		setSize = false;
		align = transy = -1;
		objh = objw = -1;
		cropT = cropB = cropL = cropR = -1;
		scaleX = scaleY = -1;
		objClass = null;
		objClassFromObject = null;
		objName = null;
		objData = null;
		container = null;
		mode = kModeUnknown;
		}
	
    /**
     * Bytes decoded from the hex object data. Stays null when there is no data group or its digit
     * count is odd; both the ole and the extract step then log a message and stop.
     */
    byte[] bindata = null;
    
    @Override
    public boolean handleRTFToken (RtfToken tok) throws UpcastException
		{
		// val turns a zero parameter into false and any other into true for flag words; valval
		// keeps the raw number for size, crop, scale and alignment words.
		boolean val = (tok.getControlWordValue() != 0);
		int valval = tok.getControlWordValue();
		switch( tok.getControlWord() )
		    {
			case 4 :	// group opened
				curNestingLevel++;
				return true;
 			
			case 5 :	// group closed
				curNestingLevel--;
				if( curNestingLevel < 1 )
					{
					// The order matters. The container is finished and filtered before anything is
					// appended. Extraction runs before the type is chosen because it may set
					// objClassFromObject. The mathml step comes after the type is set because it
					// tests that type.
					getFilter().rtfPictDestHelper.leaveObjectDest();
					container.finishChild();
					postProcessPicture();
					// Each option is a substring test on one parameter that defaults to "image".
					// For example, "image,embed,extract" keeps image children and adds both an ole
					// and an extobject element, while the default adds neither.
					if (getFilter().getParameterString("ObjectHandling","image").indexOf("embed") > -1)
						createAndInsertOLEElement();
					if (getFilter().getParameterString("ObjectHandling","image").indexOf("extract") > -1)
						createAndInsertExtobjElement();
					// Type precedence is the nonblank class text, then the extracted class id,
					// then "unspecified".
					if (objClass == null || objClass.getText().trim().length() <= 0)
						if (objClassFromObject != null)
							container.setType(objClassFromObject);
						else
							container.setType("unspecified");
					else container.setType(objClass.getText());
					if (getFilter().getParameterString("ObjectHandling","image").indexOf("mathml") > -1)
						if (container.getType().startsWith("Equation.DSMT"))
							createAndInsertMathTypeElement();
					// Closes the subdocument with the same kind 19 the container was created with,
					// then pops the style pushed at the start.
					getTreeBuilder().tell (23, 
										new Integer(19));
					popStyle();
					return false;
					}
				return true;
	
			case 413 :	// start of the object destination
				// start with an object replacement character.
				getTreeBuilder().tell (11, new Character((char)0xE001));
				// A fresh style frames the object's content and is popped in the closing branch.
				pushStyle (new RTFStyle(getFilter(),null));
				curNestingLevel = 1;
				container = (RTFObjectContainerSubdocHelper)
					getTreeBuilder().tell (22, 
													"object",
													new Integer(19));
				getFilter().rtfPictDestHelper.enterObjectDest();
				break;
				
			// Each of these words sets objType to a fixed label that is later written as the ole
			// type attribute; if several occur, the last one wins.
			case 841 :
				objType = "emb";
				break;
				
			case 842 :
				objType = "link";
				break;

			case 843 :
				objType = "autlink";
				break;
				
			case 844 :
				objType = "sub";
				break;
				
			case 845 :
				objType = "pub";
				break;

			case 846 :
				objType = "icemb";
				break;

			case 847 :
				objType = "html";
				break;
				
			case 848 :
				objType = "ocx";
				break;

			// Flag words: a zero parameter clears the flag and any other value sets it.
			case 849 :
				linkSelf = val;
				break;
				
			case 850 :
				objLock = val;
				break;
				
			case 851 :
				objUpdate = val;
				break;
				
			case 852 :
				rsltMerge = val;
				break;
				
			// Result-format words overwrite rsltType in the same way, so only the last one is
			// kept.
			case 854 :
				rsltType = "txt";
				break;

			case 855 :
				rsltType = "pict";
				break;

			case 856 :
				rsltType = "bmp";
				break;

			case 857 :
				rsltType = "html";
				break;
				
			case 853 :
				rsltType = "rtf";
				break;
				
			case 858 :
				setSize = val;
				break;
				
			// Numeric words store the parameter unchanged; a value of -1 cannot be told apart from
			// absence and produces no attribute.
			case 859 :
				align = valval;
				break;
				
			case 860 :
				transy = valval;
				break;
				
			case 861 :
				objh = valval;
				break;
				
			case 862 :
				objw = valval;
				break;
				
			case 863 :
				cropT = valval;
				break;
				
			case 864 :
				cropB = valval;
				break;
				
			case 865 :
				cropL = valval;
				break;
				
			case 866 :
				cropR = valval;
				break;
				
			case 867 :
				scaleX = valval;
				break;

			case 868 :
				scaleY = valval;
				break;
				
			// Tokens of the result group are dispatched to this child until it reports its end.
			case 416 :
				// the result destination is parsed for detecting
				// image data for local images by the Pictdest helper
				setChildDestination (new RTFResultDest (getFilter()));
    	    	return dispatchRTFToken (tok);
			
			// The class and name children are kept in fields so their text is still available when
			// the object closes.
			case 414 :
				objClass = new RTFObjclassDest (getFilter());
				setChildDestination (objClass);
				return dispatchRTFToken (tok);
			
			case 839 :
				objName = new RTFObjnameDest (getFilter());
				setChildDestination (objName);
				return dispatchRTFToken (tok);
				
			case 415 :
				objData = new RTFObjdataDest (getFilter());
				setChildDestination (objData);
				// The data group is consumed in this one call, so the child is cleared right after
				// and later tokens come back to this destination.
				objData.processWholeDestination (tok);
				setChildDestination (null);
				StringBuffer sb = objData.getData();
				// the object data is hex encoded, two digits per byte
				if (sb.length() % 2 != 0)
					{
					getLogger().message(-56,new Object[]{getFilter().makePositionString()});
					bindata=null;
					}
				else
					{
					// Example: the text "0A1f" has length 4 and gives two bytes, 0x0A = 10 and
					// 0x1f = 31. "ff" parses to 255, which the byte cast stores as -1. A
					// five-digit text takes the odd branch above instead.
					bindata = new byte[sb.length()/2];
					for (int x=0;x<sb.length()/2;x++)
						{
						String hexpair=sb.substring(x*2,2+x*2);
						bindata[x] = (byte)Integer.parseInt(hexpair,16);
						}
					}
				break;
				
			// Other destination groups go to an unknown-destination child; plain tokens are
			// ignored.
			default :
				if( tok.getIsDestination() )
					{
					// unknown destination
					RTFUnknownDest uDest = new RTFUnknownDest (getFilter());
					setChildDestination (uDest);
    	    		return dispatchRTFToken (tok);
					}
				return true;
		    }
		return true;
		}

	/**
	 * Filters the container built from the result group. With "image" in ObjectHandling, only
	 * image elements and non-element nodes are kept; otherwise every child is removed.
	 */
	private void postProcessPicture()
		{
		DocumentFragment objectContainer = container.getContents();
		
		if (getFilter().getParameterString("ObjectHandling","image").indexOf("image") > -1)
			{
			boolean processed;
			// remove all elements other than images
			do
				{
				// The scan restarts after each removal because removing a node changes the live
				// child list. A pass with no removal, or a failed removal, ends the loop. For
				// children image, par, image, the first pass removes par and the second removes
				// nothing.
				processed = false;
				NodeList nl = objectContainer.getChildNodes();
				for (int x = 0; x<nl.getLength();x++)
					{
					Node ch = nl.item(x);
					if (ch.getNodeType() == Node.ELEMENT_NODE && 
						!getDoc().getUpcastNodeName(ch).equals("image") )
						{
						try {
							XMLTools.removeNodeOnly(ch);
							processed = true;
							getLogger().detail("removing node "+getDoc().getUpcastNodeName(ch)+" from object container in tree.");
							break;
							}
						catch (Exception e)
							{
							// the error is only logged
							getLogger().error("could not remove node "+ch.getLocalName()+" from object container in tree.");
							break;
							}
						}
					}
				} while (processed);
			}
		else
			{
			while (objectContainer.hasChildNodes())
				objectContainer.removeChild(objectContainer.getFirstChild());
			}
		}
	
	/**
	 * Builds an ole element whose attributes mirror the options seen and whose text is the base64
	 * form of bindata. The element is appended only when bindata exists and encoding succeeds;
	 * otherwise a message is logged and nothing is added.
	 */
	private void createAndInsertOLEElement()
		throws UpcastException
		{
		Element oleElement = getDoc().createUpcastElement("ole");
		if( objType != null )
			getDoc().setUpcastAttribute (oleElement, "type", objType);
		if( linkSelf == true )
			getDoc().setUpcastAttribute (oleElement, "linkself", "true");
		if( objLock == true )
			getDoc().setUpcastAttribute (oleElement, "locked", "true");
		if( objUpdate == true )
			getDoc().setUpcastAttribute (oleElement, "update", "true");
		if( rsltMerge == true )
			getDoc().setUpcastAttribute (oleElement, "resultformatting", "keep");
		if( rsltType != null )
			getDoc().setUpcastAttribute (oleElement, "resulttype", rsltType);
		if( setSize == true )
			getDoc().setUpcastAttribute (oleElement, "setsize","true");
		if( align != -1 )
			getDoc().setUpcastAttribute (oleElement, "align", ""+align);
		if( transy != -1 )
			getDoc().setUpcastAttribute (oleElement, "trans-y", ""+transy);
		if( objh != -1 )
			getDoc().setUpcastAttribute (oleElement, "height", ""+objh);
		if( objw != -1 )
			getDoc().setUpcastAttribute (oleElement, "width", ""+objw);
		if( cropT != -1 )
			getDoc().setUpcastAttribute (oleElement, "crop-top", ""+cropT);
		if( cropB != -1 )
			getDoc().setUpcastAttribute (oleElement, "crop-bottom", ""+cropB);
		if( cropL != -1 )
			getDoc().setUpcastAttribute (oleElement, "crop-left", ""+cropL);
		if( cropR != -1 )
			getDoc().setUpcastAttribute (oleElement, "crop-right", ""+cropR);
		if( scaleX != -1 )
			getDoc().setUpcastAttribute (oleElement, "scale-x", ""+scaleX);
		if( scaleY != -1 )
			getDoc().setUpcastAttribute (oleElement, "scale-y", ""+scaleY);
		if( objClass != null )
			getDoc().setUpcastAttribute (oleElement, "objectclass", objClass.getText());
		if( objName != null )
			getDoc().setUpcastAttribute (oleElement, "name", objName.getText());
		Base64 base64Encoder=null;
		if (bindata==null)
			{
			getLogger().message (-57, new Object[]{getFilter().makePositionString()});
			return;
			}
		String base64val;
		try 
			{
			base64val = Base64.byteArrayToBase64 (bindata);
			}
		catch (Exception e)
			{
			getLogger().message (-58,new Object[]{getFilter().makePositionString(),e.getMessage()});
			return;
			}
		oleElement.appendChild (getDoc().createTextNode (base64val));
		container.getContents().appendChild (oleElement);
		}

	/**
	 * Unwraps the object in bindata and lets an extractor chosen by its class id produce the
	 * payload. The payload is written to a file in the extracted-items folder, and an extobject
	 * element linking to that file is appended.
	 */
	private void createAndInsertExtobjElement()
		throws UpcastException
		{
			if (bindata==null)
			{
			getLogger().message (-57, new Object[]{getFilter().makePositionString()});
			return;
			}
		try {
			String path,fpath,mimetype,ext;
			OLEEmbeddedObject eo;
			byte[] extractedObj;
			
			eo = new OLEEmbeddedObject(new ByteArrayInputStream(bindata));
			getLogger().verbose(getFilter().makePositionString()+": OLE object with class id \""+
				eo.getClsid()+"\" found and unwrapped");
			
			// Defaults used when no extractor matches, in which case the unwrapped native data is
			// written as-is.
			ext="bindata";
			mimetype="application/octet-stream";
			ExtractorBase xo=null;
			xo = ExtractorBase.makeExtractor(getLogger(),eo.getClsid(),eo.getNativeData());

			// invoke extractor
			if (xo!=null)
				{
				extractedObj=xo.extractObject();
				mimetype=xo.getMimeType();
				ext=xo.getFileExtension();
				}
			else
				{
				getLogger().warn(getFilter().makePositionString()+
					": no dedicated extraction handler found for object of type "+eo.getClsid()+
					", serializing unwrapped object as-is");
				extractedObj=eo.getNativeData();
				}

			 // store object in file
			if (extractedObj==null)
				return;
			// A null payload returns before this point, leaving no element and no class id.
			path = getFilter().getExtractedItemsFolder();
			path = DiskFile.makePathString(new DiskFile(path).toURLStringNoTrailingSeparator());
			// The file name is the source base name, a dash, the document's unique id and the
			// extension; base name report, id 3 and extension png give report-3.png.
			fpath = path + (new DiskFile(getFilter().getSourceDocSytemID())).
				getBaseNameURL()+"-"+getFilter().getUniqueIdDocumentString()+"."+ext;
			new DiskFile(fpath).ensurePath();
			(new DiskFile(fpath)).writeData(extractedObj,false);

			Element extobjElement = getDoc().createUpcastElement("extobject");
			getFilter().getDoc().setUpcastAttribute(extobjElement,"rawtarget",(new DiskFile(fpath)).toLocalPathString());
			getFilter().getDoc().setUpcastAttribute(extobjElement,"mimetype",mimetype);
			getFilter().getDoc().setAttributeNS(extobjElement,"http://www.w3.org/1999/xlink","href",(new DiskFile(fpath)).toURLString());
			getFilter().getDoc().setAttributeNS(extobjElement,"http://www.w3.org/1999/xlink","show","embed");
			getFilter().getDoc().setAttributeNS(extobjElement,"http://www.w3.org/1999/xlink","type","simple");
			container.getContents().appendChild(extobjElement);
			// Set only after the element is appended, so a failed extraction leaves the type
			// fallback untouched.
			objClassFromObject=eo.getClsid();
			}
		catch (Exception e)
			{
			// Any failure in unwrapping, extraction or writing is only logged, and the object gets
			// no extobject element.
			getLogger().message(-15,e.toString());
			}
		}
	
	/**
	 * Converts the formula held in the picture helper's binary image data to MathML and inserts it
	 * into the container. It runs only when the host platform check returns 1, and a missing
	 * bridge is logged without stopping the attempt.
	 */
	private void createAndInsertMathTypeElement()
		throws UpcastException
		{
		// The MathType data is saved to a temporary file and converted to MathML
		//	via the WindowsBridge; KeepTempItems="false" causes the temporary files to be deleted.
		if (HostProperties.getHostPlatform() == 1)
			{
			if (!getFilter().getPipeline().getAppObject().getWindowsBridge().getMathTypeBridgeIsInstalled())
				{
				getLogger().message(-139,
									new Object[]{getFilter().makePositionString()});
				}
			DiskFile tempMTEF = DiskFile.createTemporaryFile(null,".mtef");
			DiskFile tempMathML = DiskFile.createTemporaryFile(null,".mtout");
	
	        try {
	            byte[] mtdata = getFilter().rtfPictDestHelper.getImageDataBinary();
	            // The formula is read from the image bytes using a code page 1252 translator and
	            // the converter's standard fonts, and its string is then written as bytes to the
	            // input file.
	            WMFMathTypeExtractor w2e = new WMFMathTypeExtractor(
	                new ByteArrayInputStream(mtdata),
	                new UnicodeTranslator (getFilter().getLogger(),1252),
	                getConverterParent().getStandardFonts()
			        	);
	            w2e.parse ();
				OutputProxy mtproxy = new OutputProxy (tempMTEF);
				mtproxy.getByteStream(false).write(w2e.getMathTypeString().getBytes());
				mtproxy.close();
				
				getLogger().verbose("Starting conversion of "+tempMTEF.toLocalPathString()+" to "+
					tempMathML.toLocalPathString()+" in mode '"+"mathml"+"'");
				// The export profile comes from MathMLExportProfileName, with a fallback name. The
				// result is then read back from the output file one character at a time.
				boolean isok = (getFilter().getPipeline().getAppObject().getWindowsBridge().convertMathTypeFormula(
					getLogger(), tempMTEF.toLocalPathString(), tempMathML.toLocalPathString(),
					"mathml", getFilter().getParameterString("MathMLExportProfileName","MathML2 (m namespace).tdl" )) == WindowsBridge.kOk);
					
				// read the MathML result and insert it into the object container
	            XMLProcessingConfiguration xpc = new XMLProcessingConfiguration();
				InputProxy mtmlproxy = new InputProxy (tempMathML);
				
				String mathmlFragment;
				Reader mathmlReader = mtmlproxy.getCharacterStream();
				StringBuffer sbuff = new StringBuffer();
				int ci = mathmlReader.read();
				while (ci!=-1)
					{
					sbuff.append((char)ci);
					ci = mathmlReader.read();
					}
				mtmlproxy.close();
				mathmlFragment = sbuff.toString();
				// Binds the m prefix on the first m:math start tag to the MathML namespace so the
				// fragment parses on its own; "<m:math>" gains an xmlns:m declaration.
				mathmlFragment = mathmlFragment.replaceFirst("<m:math","<m:math xmlns:m=\"http://www.w3.org/1998/Math/MathML\"");
				getLogger().debug(mathmlFragment);
				XMLTools.insertUpcastFragmentFromSource (
					getDoc(), UpcastDOMCreatorHandler.BuildingMode.CHILD, 
					container.getContents(), new InputProxy(new StringReader(mathmlFragment)), container.getDoc().getNamespaceManager());
				} 
			catch (Exception mtwe) 
				{
				// A conversion or parse failure is logged with the position, and the temporary
				// files are still removed below.
				getLogger().message(-60, new Object[]
					{getFilter().makePositionString(), mtwe.getMessage()});
				}
			if (!getFilter().getPipeline().getParameterBoolean("KeepTempItems",false))
				{
				if (!tempMTEF.delete()) 
					{
					getLogger().message(-61,new Object[]{tempMTEF.toLocalPathString()});
					}
				if (!tempMathML.delete()) 
					{
					getLogger().message(-61,new Object[]{tempMathML.toLocalPathString()});
					}
				}
			}
		}
	}
