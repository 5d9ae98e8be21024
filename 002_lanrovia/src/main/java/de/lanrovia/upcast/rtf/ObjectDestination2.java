package de.lanrovia.upcast.rtf;

import de.lanrovia.gopixel.WMFMathTypeExtractor;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.UnicodeEncodingConverter;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.markup.FragmentBuilderHandler.InsertPosition;
import de.lanrovia.util.sys.HostProperties;
import de.lanrovia.util.sys.bridges.OfficeBridge;
import de.lanrovia.util.sys.ole.OLEEmbeddedObject;
import de.lanrovia.util.sys.ole.extractors.ExtractorBase;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Destination for object groups.
 */
public class ObjectDestination2 extends RtfDestination {

		
		/**
		 * Unset numeric parameters stay at -1, and buildOleElement writes an attribute only when a
		 * value differs from -1, so an explicit parameter of -1 is treated as absent.
		 */
		private String objectType=null;
		private boolean linkSelf=false;
		private boolean locked=false;
		private boolean update=false;
		private boolean resultFormatting=false;
		private String resultType=null;
		private boolean setSize=false;
		private int align=-1;
		private int transY=-1;
		private int height=-1;
		private int width=-1;
		private int cropTop=-1;
		private int cropBottom=-1;
		private int cropLeft=-1;
		private int cropRight=-1;
		private int scaleX=-1;
		private int scaleY=-1;
		private TextRunHandler objectClass=null;	
		private String objectClassName=null;	
		private TextRun objectName=null;
		
		private HexDataDestination hexData=null;
		private FloaterObject objectTarget=null;
		
		private int level=0;
		
		byte[] objectData=null;
				

	/**
	* Constructor.
	*/
	public ObjectDestination2(RtfImporter importer) 
	{
		super(importer);
		level=0;
	}

	/**
	* Token handler method.
	* @param token token to handle
 	* @throws UpcastException
	*/
	@Override
	public boolean handleToken( RtfToken token ) throws UpcastException 
	{
		// Flag control words are on for any non-zero parameter; numeric control words store the
		// raw parameter in val.
		boolean b=(token.getParameter()!=0);
		int val=token.getParameter();
		
		switch ( token.getType() )
		{			
			/* handle structure tokens */
			
			case 4: // left brace			
				groupDepth++;
				break;
							
			case 5: // right brace
				groupDepth--;
				/* check if we left object block */
				if (groupDepth<1)
				{
					// Closing order matters: keepOnlyImage runs before the ole and extobject
					// elements are appended, so those elements survive the unwrapping.
					getImporter().rtfPictDestHelper.endObject();
					objectTarget.closeChild();
					
					keepOnlyImage();
					// ObjectHandling is matched by substring, so one value can combine the image,
					// embed, extract and mathml modes; the default is "image".
					if (getImporter().getParameterString("ObjectHandling","image").indexOf("embed")>-1)
						buildOleElement();
					
					if (getImporter().getParameterString("ObjectHandling","image").indexOf("extract")>-1)
						extractEmbeddedObject();
					
					// set the determined object class name
					if (objectClass!=null && objectClass.getText().trim().length()>0)
						objectTarget.setSubtype(objectClass.getText());
					else
						if (objectClassName!=null)
							objectTarget.setSubtype(objectClassName);
					else
						objectTarget.setSubtype("unspecified");
					
					// convert "equation" instances to mathml...
					if (getImporter().getParameterString("ObjectHandling","image").indexOf("mathml")>-1)
						if (objectTarget.getSubtype().startsWith("Equation.DSMT"))
							convertEquationToMathml();
					
					// The objclass text takes precedence; the OLE class id that extraction stores
					// in objectClassName is only a fallback. MathML conversion reads the class
					// after it is set, so it has to come after this step.
					getHandler().handleCommand(23,new Integer(19));
										
					restoreStyle();
					// Returning false leaves this destination.
					return false;
				}
				break;
		
			/* handle control tokens */

			case 413: // object
				getHandler().handleCommand(11,new Character('\ue001'));
				setStyle(new RtfStyle(getImporter(),null));
				// The group opened by the object token counts as depth 1, so its closing brace
				// brings the depth to 0 and finishes the object.
				groupDepth=1;
				// objectTarget is only assigned here, and the closing branch uses it.
				objectTarget = (FloaterObject)getHandler().handleCommand(22,"object",new Integer(19));
				
				getImporter().rtfPictDestHelper.beginObject();
				break;

			case 414: // objclass - shape class
				// parse textrun attached to this token...
				setSubDestination(objectClass=new TextRunHandler(getImporter()));
				return forwardToken(token);

			case 415: // objdata - object data
				// parse data
				setSubDestination(hexData = new HexDataDestination(getImporter()));
				// The hex text has to arrive during this single dispatch, because the sub
				// destination is dropped right after it.
				hexData.dispatchToken(token);
				setSubDestination((RtfDestination)null);
				
				// convert binary delivered as hex
				{ 
					StringBuffer buf = hexData.getText();
					// Each byte needs two hex digits. With an odd length objectData stays null,
					// and both embedding and extraction then log and skip the object.
					if ( buf.length() % 2 != 0 ) 
						{
						getLog().message(-56,new Object[]{getImporter().makePositionString()});
						objectData=null;
						}					
					else
						{			
							objectData = new byte[buf.length()/2];
							for ( int j = 0; j< buf.length()/2; j++) 
							{
								String s=buf.substring(j*2,j*2+2);
								// Example: "ff01" gives two bytes, -1 (255 cast to byte) and 1.
								objectData[j] = (byte)Integer.parseInt(s,16);
								
							}
						}
				}
				break;

			case 416: // objocx - embedded ocx control
				setSubDestination(new PictShapeDest(getImporter()));
				// pass the token that opened the destination
				return forwardToken(token);
				
			
			case 115: // pict - the picture of the object's result
				setSubDestination(new PictureDestination(getImporter()));
				return forwardToken(token);

			case 839: // objname - shape name
				// parse textrun attached to this token...
				setSubDestination(objectName=new TextRun(getImporter()));
				// pass the token that opened the destination
				return forwardToken(token);

		
			// destination object type
			case 841:
				objectType="emb";
				break;

			case 842:
				objectType="link";
				break;

			case 843:
				objectType="autlink";
				break;

			case 844:
				objectType="sub";
				break;

			case 845:
				objectType="pub";
				break;

			case 846:
				objectType="icemb";
				break;

			case 847:
				objectType="html";
				break;

			case 848:
				objectType="ocx";
				break;
				
			

			case 849:
				linkSelf=b;
				break;
				
			case 850:
				locked=b;
				break;
				
			case 851:
				update=b;
				break;
				
			case 852:
				resultFormatting=b;
				break;
			
				
			case 853:
				resultType="rtf";
				break;
				
			case 854:
				resultType="txt";
				break;
				
			case 855:
				resultType="pict";
				break;

			case 856:
				resultType="bmp";
				break;
				
			case 857:
				resultType="html";
				break;				
				
			
			case 858:
				setSize=b;
				break;
				
			case 859:
				align=val;
				break;
				
			case 860:
				transY=val;
				break;
				
			case 861:
				height=val;
				break;
				
			case 862:
				width=val;
				break;
				
			case 863:
				cropTop=val;
				break;
				
			case 864:
				cropBottom=val;
				break;
				
			case 865:
				cropLeft=val;
				break;
				
			case 866:
				cropRight=val;
				break;

			case 867:
				scaleX=val;
				break;
				
			case 868:
				scaleY=val;
				break;

					
			default:
				// all plain text is passed to the unknown destination
				if ( token.isText() )
				{
					setSubDestination(new UnknownDestination(getImporter()));
					return forwardToken(token);
				}
			// all other tokens go nowhere
		}

		return true;
	}

	private void keepOnlyImage()
	{
		// unwrap all object elements except the image one, if the handling mode
		// for objects contains image
		DocumentFragment df=objectTarget.getFragment();
		if (getImporter().getParameterString("ObjectHandling","image").indexOf("image")>-1)
			{
			// After each removal the scan restarts from the first child, because the live child
			// list has changed.
			boolean isDirty=true;
			while (isDirty)
				{
				isDirty=false;
				NodeList nl=df.getChildNodes();
				for (int i=0;i<nl.getLength();i++)
					{
					Node n=nl.item(i);
					if (n.getNodeType()==Node.ELEMENT_NODE)
						if (!DomHelper.getInternalName(n).equals("image"))
							{
							try
								{
								XMLTools.removeNodeOnly(n);
								isDirty=true;
								getLog().detail("removing node "+DomHelper.getInternalName(n)+" from object container in tree.");
								break;
								}
							catch (Exception e)
								{
								getLog().error("could not remove node "+n.getLocalName()+" from object container in tree.");
								// On failure the for loop ends with isDirty still false, so the
								// outer loop stops instead of retrying the same node.
								break;
								}
							}
					}
				}
			}
		else
			{
			// remove all elements from the tree
			while (df.hasChildNodes())
					df.removeChild(df.getFirstChild());			
			}
	}
	
	private void buildOleElement() throws UpcastException
	{
		// build an ole element
		Element en=getDomHelper().createInternalElement("ole");
		// set all the parsed attributes
		if (objectType!=null)
			getDomHelper().setInternalAttribute(en,"type",objectType);
		if (linkSelf)
			getDomHelper().setInternalAttribute(en,"linkself","true");
		if (locked)
			getDomHelper().setInternalAttribute(en,"locked","true");
		if (update)
			getDomHelper().setInternalAttribute(en,"update","true");
		if (resultFormatting)
			getDomHelper().setInternalAttribute(en,"resultformatting","keep");
		if (resultType!=null)
			getDomHelper().setInternalAttribute(en,"resulttype",resultType);
		if (setSize)
			getDomHelper().setInternalAttribute(en,"setsize","true");
		if (align!=-1)
			getDomHelper().setInternalAttribute(en,"align",""+align);
		if (transY!=-1)
			getDomHelper().setInternalAttribute(en,"trans-y",""+transY);
		if (height!=-1)
			getDomHelper().setInternalAttribute(en,"height",""+height);
		if (width!=-1)
			getDomHelper().setInternalAttribute(en,"width",""+width);
		if (cropTop!=-1)
			getDomHelper().setInternalAttribute(en,"crop-top",""+cropTop);
		if (cropBottom!=-1)
			getDomHelper().setInternalAttribute(en,"crop-bottom",""+cropBottom);
		if (cropLeft!=-1)
			getDomHelper().setInternalAttribute(en,"crop-left",""+cropLeft);
		if (cropRight!=-1)
			getDomHelper().setInternalAttribute(en,"crop-right",""+cropRight);
		if (scaleX!=-1)
			getDomHelper().setInternalAttribute(en,"scale-x",""+scaleX);
		if (scaleY!=-1)
			getDomHelper().setInternalAttribute(en,"scale-y",""+scaleY);
		if (objectClass!=null)
			getDomHelper().setInternalAttribute(en,"objectclass",objectClass.getText());
		if (objectName!=null)
			getDomHelper().setInternalAttribute(en,"name",objectName.getText());
			
		// encode the object data
		String cnt=null;
		// The attributes are set first, but the element is inserted only when object data exists
		// and encodes without error.
		if (objectData==null)
			{
			getLog().message(-57,new Object[]{getImporter().makePositionString()});
			return;
			}
		try
			{
			cnt=de.lanrovia.util.HexEncoder.encode(objectData);
			}
		catch (Exception e)
			{
			getLog().message(-58,new Object[]{getImporter().makePositionString(),e.getMessage()});
			return;
			}
		// set the encoded data as content of the ole object element
		en.appendChild(getDomHelper().createTextNode(cnt));
		// insert the element into the object fragment
		objectTarget.getFragment().appendChild(en);		
	}
	
	/**
	* Unwrap the OLE data to component, then pass that component to the public
	* static registry class to find a registered extraction handler, which will 
	* give us the extracted data together with a mimetype and a file extension.
	* @throws UpcastException
	*/
	private void extractEmbeddedObject() throws UpcastException
	{
		// extract embedded object, unless error	
		if (objectData==null)
			{
			getLog().message(-57,new Object[]{getImporter().makePositionString()});
			return;
			}

		try
			{
			// unwrap the OLE binary stream content
			OLEEmbeddedObject u=new OLEEmbeddedObject(new ByteArrayInputStream(objectData));
			getLog().verbose(getImporter().makePositionString()+": OLE object with class id \""+u.getClsid()+"\" found and unwrapped");
			
			// dispatch processing to handler if available, and use context 
			// default values
			String mimeType="application/octet-stream";
			String extension="bindata";
			byte[] rawdata=null;
			// The handler is chosen by the OLE class id. Without one, the unwrapped data is
			// written unchanged with the octet-stream defaults.
			ExtractorBase ep=ExtractorBase.makeExtractor(getLog(),u.getClsid(),u.getNativeData());
			if (ep!=null)
				{
				rawdata=ep.extractObjectData();
				mimeType=ep.getMimeType();
				extension=ep.getFileExtension();
				}
			else
				{
				getLog().warn(getImporter().makePositionString()+": no dedicated extraction handler found for object of type "+u.getClsid()+", serializing unwrapped object as-is");
				rawdata=u.getNativeData();
				}
			
			// if data was extracted
			if (rawdata!=null)
				{
				// build unique absolute filename for byte stream storage
				String targetDirectory=getImporter().getExtractedItemsFolder();
				String groundURLFull=DiskFile.makePathString(new DiskFile(targetDirectory).toURLStringNoTrailingSeparator());
				
				// The name is the extraction folder, then the source base name, "-", the unique
				// document id, "." and the extension. For example, with no handler, a source named
				// report gives report-<id>.bindata.
				String fileURLFull=groundURLFull+new DiskFile(getImporter().getSourceDocSytemID()).getBaseNameURL()+"-"+getImporter().getUniqueIdDocumentString()+"."+extension;
				// ensure existence
				(new DiskFile(fileURLFull)).ensurePath();
				// write the extracted stream to the disk
				(new DiskFile(fileURLFull)).writeData(rawdata,false);
				// build the extobject element pointing to the written file
				Element aoutNode=getDomHelper().createInternalElement("extobject");
				getImporter().getDoc().setInternalAttribute(aoutNode,"rawtarget",(new DiskFile(fileURLFull)).toLocalPathString());
				getImporter().getDoc().setInternalAttribute(aoutNode,"mimetype",mimeType);
				// xlink attributes
				getImporter().getDoc().setAttribute(aoutNode,"http://www.w3.org/1999/xlink","href",(new DiskFile(fileURLFull)).toURLString());
				getImporter().getDoc().setAttribute(aoutNode,"http://www.w3.org/1999/xlink","show","embed");
				getImporter().getDoc().setAttribute(aoutNode,"http://www.w3.org/1999/xlink","type","simple");			
				// insert node into destination target
				objectTarget.getFragment().appendChild(aoutNode);
				// The class id is recorded only after the file has been written; it serves as the
				// fallback object class.
				objectClassName=u.getClsid();
				}			
			}
		catch (Exception e)
			{
			// Any failure is logged, and the object is left without an extobject element.
			getLog().message(-15,e.toString());
			}
	}
	
	private void convertEquationToMathml() throws UpcastException
	{
		// only supported on windows
		if (HostProperties.getHostPlatform()==1)
			{
			boolean converted=false;
					
			// if the windows bridge is not available, report it
			if (!getImporter().getPipeline().getAppObject().getWindowsBridge().isAvailable())
				getLog().message(-139,new Object[]{getImporter().makePositionString()});
			
			// create temporary files for input and output of the conversion
			DiskFile tmpMTEFFile=DiskFile.createTemporaryFile(null,".mtef");
			DiskFile tmpMTOUTFile=DiskFile.createTemporaryFile(null,".mtout");
            try {
    			// get the binary data of the equation object
    			byte[] mtefdata=getImporter().rtfPictDestHelper.getObjectData();
    			// decode with Windows-1252 as default ANSI code page
    			ByteArrayInputStream bais=new ByteArrayInputStream(mtefdata);
    			UnicodeEncodingConverter uec=new UnicodeEncodingConverter(getImporter().getLogger(),1252);
                WMFMathTypeExtractor om=new WMFMathTypeExtractor(bais,uec,getEnvironment().getFontConfig());
                om.parse();
                String energy=om.getMathTypeString();
                
                OutputProxy op=new OutputProxy(tmpMTEFFile);
                // getBytes() uses the platform default charset.
                op.getByteStream(false).write(energy.getBytes());
                op.close();
                getLog().verbose("Starting conversion of "+tmpMTEFFile.toLocalPathString()+" to "+tmpMTOUTFile.toLocalPathString()+" in mode 'mathml'");
                int oooresult=getImporter().getPipeline().getAppObject().getWindowsBridge().convert(getLog(),tmpMTEFFile.toLocalPathString(),tmpMTOUTFile.toLocalPathString(),"mathml",getImporter().getParameterString("MathMLExportProfileName","MathML2 (m namespace).tdl"));
                
                if (oooresult==OfficeBridge.SUCCESS)
                    converted=true;
                XMLProcessingConfiguration xpc=new XMLProcessingConfiguration();
                
                // read the conversion output
                InputProxy ip=new InputProxy(tmpMTOUTFile);
                Reader r=ip.getCharacterStream();
                StringBuffer sb=new StringBuffer();
                int i=r.read();
                while (i!=-1)
                    {
                    sb.append((char)i);
                    i=r.read();
                    }
                ip.close();
                
                String s=sb.toString();
                // This declares the m prefix on the first math element so the fragment parses on
                // its own.
                s=s.replaceFirst("<m:math","<m:math xmlns:m=\"http://www.w3.org/1998/Math/MathML\"");
                
                getLog().debug(s);
                
                XMLTools.insertFragmentFromSource(InsertPosition.CHILD,objectTarget.getFragment(),new InputProxy(new StringReader(s)),objectTarget.getContext().getDomHelper().getNamespaceContext());
                }
			
            // collect errors, report them in the log stream			
			catch (Exception e)
				{
				getLog().message(-60,new Object[]{getImporter().makePositionString(),e.getMessage()});
				}
            
           
			// if keep-tempfiles mode is not specified delete temporary files
			if (!getImporter().getPipeline().getParameterBoolean("KeepTempItems",false))						
				{
				if (!tmpMTEFFile.delete())
					getLog().message(-61,new Object[]{tmpMTEFFile.toLocalPathString()});
				if (!tmpMTOUTFile.delete())
					getLog().message(-61,new Object[]{tmpMTOUTFile.toLocalPathString()});
				}

			}

	}
	

}
