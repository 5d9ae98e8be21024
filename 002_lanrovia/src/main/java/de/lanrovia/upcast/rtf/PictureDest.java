/*
 * Turns the hex-encoded picture data of an RTF picture group into an image file in the
 * extracted-items folder and into an "image" element added to the layout tree. configure decodes
 * the hex data and sets up sizes and names, then onFinish calls applyDestFormat, which picks, per
 * picture type and the matching "...DestFormat" parameter, a raw write (writeImageFile), an
 * external command (convertWithCommand) or a re-encoding (convertImage), and then builds the
 * element in createNode. The begin/end methods for shapes, groups, frames, images and objects move
 * the shared ImageState, so they must be called in the nesting order of the RTF groups. An EMF
 * picture can be held in a WmfSubstitute and written later by endShape or endGroup instead of at
 * once.
 */
package de.lanrovia.upcast.rtf;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.options.JPGOptions;
import com.sun.jimi.core.options.PNGOptions;

import de.lanrovia.gopixel.WMFProcessor;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.c.c.resolve.DefaultResolver;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.enc.UnicodeEncodingConverter;
import de.lanrovia.util.graphics.ImageInformation;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.sys.bridges.WatchedCommandExecutor;

import java.awt.Image;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
* Handles all the binary data. Writes the binary data to a file and creates an element node for it.
*/
public class PictureDest
{
  /**
   * Shared phase flags (collecting, held, ready, busy, substituting, frozen, skipping) that the
   * begin/end callbacks set and that applyDestFormat, onFinish and createNode read to decide
   * whether a picture is written and added.
   */
  ImageState state=new ImageState();


	/**
	 * Element of the current picture; createNode, attachNode or applyShapeProperties set it, and
	 * later end callbacks restyle it while it is not null.
	 */
	private Element node=null;
	private Pipeline context=null;
	private String extractFolder=null;
	/**
	 * Running number for file names; configure appends it to the base name and createNode raises
	 * it, so with base "img" the first picture is written as "img1" and the next configured one as
	 * "img2".
	 */
	private int fileIndex=1;
	private String baseName=null;
	/**
	 * Base name plus fileIndex, without folder or extension; every file written for the picture
	 * starts with it.
	 */
	private String fileBaseName=null;
	/**
	 * Path of the file last written; createNode reads it, so a node always points at whatever
	 * writeImageFile, convertImage or convertWithCommand left here.
	 */
	private String filePath=null;
	private LayoutContext treeBuilder=null;
	private Hashtable properties=new Hashtable();
	/**
	 * Raw picture bytes from hexToBytes; a DPI rewrite or a WMF substitution replaces the array.
	 */
	private byte[] imageData=null;
	private double widthInch=0;
	private double heightInch=0;
	/**
	 * When set, writeImageFile rewrites the DPI of JPEG and PNG data to dpiX and dpiY before
	 * writing.
	 */
	boolean applyDpi=false;
	int dpiX=0;
	int dpiY=0;
	/**
	 * Picture type code; applyDestFormat maps 1 to PNG, 2 to JPEG, 3 to WMF, 4 to EMF and 5 to
	 * PICT, and it also indexes PictureDestination.shortExtensions.
	 */
	private int pictType=0;
	private String docUrl="";
	/**
	 * Set by endShape when an EMF is held back; beginGroup turns it into substitutePending and
	 * clears it.
	 */
	private boolean deferred=false;
	/**
	 * When set, endGroup writes the stored wmfSubstitute; a WMF picture reaching applyDestFormat
	 * clears it, so the WMF is written instead.
	 */
	private boolean substitutePending=false;
  private RtfImporter settings=null;
  private boolean dirty=false;

  /**
   * Copy of an EMF picture's data, size and type kept by applyDestFormat under "UseWMFSubstitute";
   * endShape or endGroup write it and then null it.
   */
  private WmfSubstitute wmfSubstitute=null;

	/**
	 * Encoder settings that loadEncodeOptions fills before convertImage runs; convertImage reads
	 * them as they are.
	 */
	private int pngCompression;
	private int jpegQuality;

  /**
   * MIME type of the current picture, set by applyDestFormat from pictType, empty for an unknown
   * type.
   */
  private String mimeType;

  private boolean initialized=false;

  /**
   * True once createNode or applyShapeProperties has handed an element to the tree; reset clears
   * it.
   */
  private boolean nodeAdded=false;

  /**
   * Starts with fileIndex 1 and no pipeline; configure must be called before a picture can be
   * written.
   */
  public PictureDest(LayoutContext treeBuilder)
  {
		context=null;
		fileIndex=1;
		extractFolder=null;
		this.treeBuilder=treeBuilder;
		clearState();
  }

	/**
	 * All logging goes through the layout context, so every method that logs throws
	 * IllegalStateException while no tree builder is connected.
	 */
	protected LogSource getLogSource()
	{
		if(treeBuilder!=null)
			return treeBuilder.getLogSource();
		else
			throw new IllegalStateException("unconnected logger!!!");
	}

	/**
	 * Takes in one picture: stores sizes, DPI, type and shape properties, makes sure the
	 * extracted-items folder exists, decodes the hex data and builds fileBaseName from the current
	 * fileIndex. The properties table is kept by reference, not copied.
	 */
	public void configure(int pictType, StringBuffer hexData, double pictureWidthInInch,
		double pictureHeightInInch, boolean setDpi, int dpiX, int dpiY, String baseFileName, Pipeline context,
		LayoutContext treeBuilder, RtfImporter settings, String documentUrl, java.util.Hashtable properties)
	{
		this.context=context;
		this.treeBuilder=treeBuilder;

		this.widthInch=pictureWidthInInch;
		this.heightInch=pictureHeightInInch;
		this.applyDpi=setDpi;
		this.dpiX=dpiX;
		this.dpiY=dpiY;
		this.pictType=pictType;
		this.baseName=baseFileName;
    this.settings=settings;
		this.docUrl=documentUrl;
		this.properties=properties;

		// The folder path is rebuilt through DiskFile so that it ends in a form that the file name
		// can be appended to directly.
		String extractedItemsFolder=getSettings().getExtractedItemsFolder();
		extractFolder=DiskFile.makePathString(new DiskFile(extractedItemsFolder).toLocalPathString());
		(new DiskFile(extractFolder)).ensurePath();

		// Decoding happens here, so a malformed hex digit makes configure itself throw
		// NumberFormatException.
		imageData=hexToBytes(pictType,hexData);

		fileBaseName=baseFileName+fileIndex;

		// A previous picture's element must not be restyled or reused for this one.
		node=null;

    getLogSource().debug(toString());
	}

	public String toString()
	{
		StringBuffer buf=new StringBuffer(500);
		buf.append("Image properties:\n");
		buf.append("  pictureWidth_inInch: "+widthInch+"\n");
		buf.append("  pictureHeight_inInch: "+heightInch+"\n");
		buf.append("  dpiX: "+dpiX+"\n");
		buf.append("  dpiY: "+dpiY+"\n");
		buf.append("  shpparams: "+properties.toString()+"\n");
		buf.append("  file     : "+this.filePath+"\n");
		return buf.toString();
	}

  private final RtfImporter getSettings()
  {
    return settings;
  }

	public byte[] getImageData()
	{
		return this.imageData;
	}


	/**
	 * Builds the "image" element for the file at filePath, with source path, MD5 hash, width and
	 * height in inches and a URL, plus a paragraph style from the shape properties. A failed hash
	 * is only logged and the attribute is left out.
	 */
	private void createNode()
		throws UpcastException
	{
		// Raised before anything can fail, so the next configure gets a new file name even if the
		// element cannot be added.
		fileIndex++;

	  Element imageElement;
		imageElement=this.context.getDomHelper().createInternalElement("image");

    getSettings().getDoc().setInternalAttribute(imageElement,"source", new DiskFile(this.filePath).toLocalPathString());
    try
    {
		  String md5sum=DiskFile.md5(new DiskFile(this.filePath).toLocalPathString());
		  if(md5sum!=null)
			  getSettings().getDoc().setInternalAttribute(imageElement,"filehash",md5sum);
    }
    catch(Exception exc) { getLogSource().message(-161,exc.toString());}

    getSettings().getDoc().setInternalAttribute(imageElement,"sourcetype","embed");
    getSettings().getDoc().setInternalAttribute(imageElement,"width",Double.toString(this.widthInch));
    getSettings().getDoc().setInternalAttribute(imageElement,"height",Double.toString(this.heightInch));
    getSettings().getDoc().setInternalAttribute(imageElement,"href",new DiskFile(this.filePath).toURLString());

	  DomHelper.getUserInfoOrCreate(imageElement).setParagraphStyle(getSettings().calcPositionedBoxDiffStyle(this.properties));

		getLogSource().verbose("createNode(): "+toString());

		//add immediately only when not collecting or when referenced images are inlined
    if (!state.isCollecting() || settings.getParameterBoolean("InlineReferencedImages",false))
    {
      try
      {
        // A failing addNode is logged, nodeAdded stays false, and the element is still kept in
        // node below.
        treeBuilder.addNode(18,imageElement);
        nodeAdded=true;
      }
      catch(Exception exc)
      {
        getLogSource().message(-67,new Object[]{this.filePath,exc.getMessage()});
      }
    }

    this.node=imageElement;
  }

	/**
	 * Adopts an element made elsewhere as this picture's node: width and height are set only when
	 * greater than zero, and every attribute or style failure is ignored so the element is always
	 * taken.
	 */
	public void attachNode(Element node)
	{
		try
		{
			if (this.widthInch > 0.0)
			  getSettings().getDoc().setInternalAttribute(node,"width",Double.toString(this.widthInch));
		}
		catch(Exception exc)
		{}

	  try
		{
		  if (this.heightInch > 0.0)
			  getSettings().getDoc().setInternalAttribute(node,"height",Double.toString(this.heightInch));
			}
	  catch(Exception exc)
		{}

    try
		{
	  	DomHelper.getUserInfoOrCreate(node).setParagraphStyle(getSettings().calcPositionedBoxDiffStyle(this.properties));
		}
		catch (Exception exc)
		{}

		this.node=node;
	}

  /**
   * Clears the picture data and starts collecting: while collecting, pictures are only added to
   * the tree when "InlineReferencedImages" is true.
   */
  public void reset()
  {
    clearState();
    state.setCollecting(true);
    nodeAdded=false;
  }

  /**
   * Reading the flag also ends collecting, so this call closes the phase that reset opened.
   */
  public boolean isNodeAdded()
  {
    this.state.setCollecting(false);
    return nodeAdded;
  }

	/**
	 * Turns pairs of hex digits into bytes, for example "4A0F" into {0x4A, 0x0F}. For type 5 the
	 * result starts with 512 zero bytes, so "4A0F" gives 514 bytes with the data at index 512 and
	 * 513.
	 */
	public static byte[] hexToBytes(int pictureType, StringBuffer hexData)
	{
	  byte[] sourceData=null;
		StringBuffer buf=null;

	  //PICT data gets a 512 byte zero header
	  if(pictureType==5)
		{
			// The array length uses the untrimmed buffer length, while the loop below walks the
			// trimmed string.
			sourceData=new byte[hexData.length()/2+512];
	  	for(int j=0;j<512;j++) sourceData[j]=0;
	  }
		else
			sourceData=new byte[hexData.length()/2];

	  String str=hexData.toString().trim();

	  for(int i=0;i<str.length();i+=2)
	  {
			// Each digit pair must be valid hex, or parseInt throws NumberFormatException out of
			// this method.
			int value=Integer.parseInt(str.substring(i,i+2),16);
			if(pictureType==5)
				sourceData[512+i/2]=(byte)value;
			else
				sourceData[i/2]=(byte)value;
	  }
		str=null;

		return sourceData;
	}

  /**
   * Same decoding as hexToBytes, but each byte becomes one char from 0 to 255, with 512 NUL chars
   * first for type 5.
   */
  public static String hexToString(int pictureType, StringBuffer hexData)
  {
    StringBuffer buf=new StringBuffer();
    if(pictureType==5)
    {
      for(int j=0;j<512;j++) buf.append('\0');
    }

    String str=hexData.toString().trim();

    for(int i=0;i<str.length();i+=2)
    {
      int value=Integer.parseInt(str.substring(i,i+2),16);

      buf.append((char)value);
    }
    str=null;

    return buf.toString();
  }


	/**
	 * Resets size, type, node and file path only; image data, DPI, properties and the substitute
	 * stay until the next configure.
	 */
	private void clearState()
	{
		widthInch=0;
		heightInch=0;
		pictType=0;
		this.node=null;
		this.filePath=null;

	}

	/**
	 * Writes imageData unchanged, except for the DPI rewrite, to extractFolder + fileBaseName +
	 * the short extension of pictType, and registers the file as a temporary pipeline file.
	 * Returns false on any exception after logging it, with filePath already set to the attempted
	 * path.
	 */
	private boolean writeImageFile()
	{
		boolean ret=false;
		BufferedOutputStream os=null;
		try
		{
			// pictType indexes the extension array directly, so a code outside that array throws
			// and is reported as a write failure.
			filePath=extractFolder+fileBaseName+"."+PictureDestination.shortExtensions[pictType];
			os=new BufferedOutputStream(UpcastApplication.outputstreamFactory.getOutputstream(filePath));
			getSettings().getPipeline().addTempFile(filePath);
			if(imageData.length==0)
				getLogSource().info("RTF Import Filter: Picture "+filePath+" has length 0");
			// Only types 2 and 1 are rewritten; for other types applyDpi only causes the log line.
			if(applyDpi)
			{
				if (pictType==2)
					imageData=ImageInformation.rewriteJPEG(imageData,dpiX,dpiY);
				else if (pictType==1)
					imageData=ImageInformation.rewritePNG(imageData,dpiX,dpiY);
				getLogSource().info("RTF Import Filter: Picture "+filePath+" gets DPI x:"+dpiX+" DPI y:"+dpiY+" set.");
			}
			// Empty data still gives a file of length zero and a true result, after the info
			// message above.
			for(int i=0;i<imageData.length;i++)
			{
				os.write((int)imageData[i]);
			}
      UpcastApplication.outputstreamFactory.closeOutputstream(os);
			os=null;

			ret=true;
			getLogSource().debug("RTFPictDest: picture written to '"+(String)filePath+"'");
		}
		catch(Exception exc)
		{
			if(os!=null)
			{
				try
				{
					UpcastApplication.outputstreamFactory.closeOutputstream(os);
				}
				catch(Exception e)
				{}
			}
			getLogSource().message(-62,new Object[]{this.filePath,exc.getMessage()});
		}
		return ret;
	}

	/**
	 * Writes the raw file, then runs the type's "...CustomDestCommand" with ${imgsrc}-style
	 * variables resolved to the raw and the target path, and on success points filePath at the
	 * target. Returns false without running anything if the raw write fails.
	 */
	private boolean convertWithCommand(int pictureType)
	{
		if(writeImageFile())
		{
			String source=filePath;
			String dest=extractFolder+fileBaseName+".";
			String command="";
			String ext="";

			// Each type has its own parameter pair; the extension defaults, such as "png_x", keep
			// the target name different from the raw file.
			switch(pictureType)
			{
				case 1:
					ext=treeBuilder.getParameters().
						getParameterString("PNGCustomDestExtension","png_x");
					command=treeBuilder.getParameters().
						getParameterString("PNGCustomDestCommand","");
					break;
				case 2:
					ext=treeBuilder.getParameters().
						getParameterString("JPEGCustomDestExtension","jpg_x");
					command=treeBuilder.getParameters().
						getParameterString("JPEGCustomDestCommand","");
					break;
				case 3:
					ext=treeBuilder.getParameters().
						getParameterString("WMFCustomDestExtension","wmf_x");
					command=treeBuilder.getParameters().
						getParameterString("WMFCustomDestCommand","");
					break;
				case 4:
					ext=treeBuilder.getParameters().
						getParameterString("EMFCustomDestExtension","emf_x");
					command=treeBuilder.getParameters().
						getParameterString("EMFCustomDestCommand","");
					break;
				case 5:
					ext=treeBuilder.getParameters().
						getParameterString("PICTCustomDestExtension","pict_x");
					command=treeBuilder.getParameters().
						getParameterString("PICTCustomDestCommand","");
					break;
				default:
			}

			// With base "img3" and type 1 and no parameters set, dest becomes extractFolder +
			// "img3.png_x".
			dest+=ext;

			String localSrc=new DiskFile(source).toLocalPathString();
      String localSrcURL=new DiskFile(source).toURLString();
      String localDest=new DiskFile(dest).toLocalPathString();
      String localDestURL=new DiskFile(dest).toURLString();

			// Only these two variables are supplied to the command expansion besides what the
			// pipeline context resolves.
			HashMap imageVariables=new HashMap();
			imageVariables.put("imgsrc",localSrc);
			imageVariables.put("imgdest",localDest);

			String commandLine=new VariableResolver(new DefaultResolver(),getLogSource()).
				expand(new ResolverContext(null,this.context,null,imageVariables),command);

			getLogSource().debug("extimageconv: ext="+ext+", variables="+imageVariables+", commandline="+commandLine);

			DiskFile.calcAbsoluteDestfile("dummy","",extractFolder,true);

			// The timeout parameter is in seconds and is turned into milliseconds: the default 180
			// gives 180000.
			WatchedCommandExecutor exec=new WatchedCommandExecutor(
				Utility.resolveArgumentString(commandLine,null),
				treeBuilder.getParameters().getParameterInt("WordLinkKillTimeout",180)*1000);

			// The target is registered as temporary before the command runs, so it is tracked even
			// if the command fails halfway.
			getSettings().getPipeline().addTempFile(dest);

			int error=-1;
			try
			{
				// A non-zero exit code returns false, with filePath still pointing at the
				// unconverted file. An exception is logged and also returns false.
				if((error=exec.startCommand(getLogSource()))!=0)
				{
					getLogSource().message(-62,new Object[]{dest,"external command error code: "+error});
					return false;
				}
			}
			catch(Exception exc)
			{
			 	getLogSource().message(-62,new Object []{filePath,exc.getMessage()});
			 	return false;
			}

      // The raw source is deleted after success unless "KeepTempItems" is set; a failed delete
      // only warns.
      if(!context.getParameterBoolean("KeepTempItems",false))
      {
			  if(!new DiskFile(source).delete())
          getLogSource().warn("could not delete temporary file "+source);
      }

			this.filePath=localDest;
			return true;
		}
		else
			return false;
	}

	/**
	 * Re-encodes the picture with Jimi into destType (5 JPEG, 8 PNG, 7 PICT, 2 BMP) under the same
	 * base name; srcImage is used when given, otherwise imageData is decoded. On any failure the
	 * partial output is removed and the original bytes are written by writeImageFile instead.
	 */
	private boolean convertImage(int srcType, int destType, Image srcImage)
	{
		JimiWriter writer=null;
		BufferedOutputStream os;
    boolean ret=false;
		JPGOptions jpegOptions=null;
		PNGOptions pngOptions=null;
		Image  img=null;

    boolean keepFile=true;

    try
    {
		if(srcImage==null)
			img=Jimi.getImage(new ByteArrayInputStream(this.imageData),2);
		else
			img=srcImage;

      // JPEG and PNG take the quality, compression and DPI left in the fields, so
      // loadEncodeOptions must run before this method.
      switch(destType)
      {
        case 5:
					writer=Jimi.createJimiWriter(".jpg");
					jpegOptions=new JPGOptions();
					jpegOptions.setQuality(this.jpegQuality);
					jpegOptions.setDPIx(this.dpiX);
					jpegOptions.setDPIy(this.dpiY);
					writer.setOptions(jpegOptions);
          break;
        case 8:
					writer=Jimi.createJimiWriter(".png");
					pngOptions=new PNGOptions();
					pngOptions.setCompressionType(this.pngCompression);
					pngOptions.setDPIx(this.dpiX);
					pngOptions.setDPIy(this.dpiY);
					writer.setOptions(pngOptions);
          break;
				case 7:
					writer=Jimi.createJimiWriter(".pict");
          break;
				case 2:
					writer=Jimi.createJimiWriter(".bmp");
          break;

        case 0:
          //no writer is created for this target type
          break;

        //unknown target types are written as png
        default:
					getLogSource().message(-63,(Object [])null);
          destType=8;
					writer=Jimi.createJimiWriter(".png");
					pngOptions=new PNGOptions();
					pngOptions.setCompressionType(this.pngCompression);
					writer.setOptions(pngOptions);
          break;
      }

			// destType indexes PictureDestination.extensions, which is why the default branch
			// first changes it to 8.
			this.filePath=extractFolder+this.fileBaseName+"."+PictureDestination.extensions[destType];
			DiskFile.calcAbsoluteDestfile("dummy","",extractFolder,true);

			writer.setSource(img);
			os=new BufferedOutputStream(UpcastApplication.outputstreamFactory.getOutputstream(filePath));
			getSettings().getPipeline().addTempFile(filePath);
			writer.putImage(os);
      UpcastApplication.outputstreamFactory.closeOutputstream(os);


      ret=true;
    }
    catch(Exception exc)
    {
      // Errors while removing the partial output are ignored, so the fallback write always runs.
      try
      {
				UpcastApplication.outputstreamFactory.removeStreamSource(this.filePath);
      }
      catch(Exception e)
      {}

			String comment;
			comment="RTF Import Filter: imported picture (in "+
							PictureDestination.shortExtensions[srcType]+
								" format) could not be converted to desired target format ("+
							PictureDestination.extensions[destType]+
							"). Writing it in the original format."+
              " ["+exc.getMessage()+"]";

      getLogSource().message(-64,new Object []{PictureDestination.shortExtensions[srcType],
				PictureDestination.extensions[destType], exc.getMessage()});

      //try to write out as is
      ret=writeImageFile();
    }

		return ret;
	}

  /**
   * Decides per picture type how the picture is written and whether an element is made: nothing is
   * written or added while collecting unless "InlineReferencedImages" is true. For each type a
   * missing or "unchanged" "...DestFormat" writes the raw file, "dispose" writes nothing,
   * "ExternalCommand" runs convertWithCommand and any other value is passed to formatCode and
   * convertImage.
   */
  private void applyDestFormat()
    throws UpcastException
  {
    String fmt;
    int temp;

		// Outside collecting both flags stay true; while collecting both follow the same
		// parameter.
		boolean writeFormat=true;

    if(state.isCollecting())
       writeFormat=settings.getParameterBoolean("InlineReferencedImages",false);

		//attach the node only when not collecting or when referenced images are inlined
    boolean nodeAdditionEnabled=(state.isCollecting())?writeFormat:true;

    switch(this.pictType)
    {
      case 1:
			{
        this.mimeType="image/png";
				// The format parameter is read on each call, so a change takes effect from the
				// next picture.
				if((fmt=settings.getParameterString("PNGDestFormat",null))!=null)
				{
          if(fmt.equals("unchanged"))
					{
						if(nodeAdditionEnabled)
						{
              writeImageFile();
      				createNode();
						}
					}
					else if(fmt.equals("dispose"))
					{
						// Nothing is written and no node is made, so the picture is left out of
						// the tree.
						boolean disposeIt=true;
					}
					else if(fmt.equals("ExternalCommand"))
					{
						if(nodeAdditionEnabled)
						{
							convertWithCommand(this.pictType);
							createNode();
						}
					}
					else
					{
						// An unknown format name gives -1, which convertImage writes as PNG after
						// loading no options.
						loadEncodeOptions(formatCode(fmt),"PNGDest.JPEG.Quality","PNGDest.PNG.CmprType");
						if(nodeAdditionEnabled)
						{
              convertImage(1,formatCode(fmt),null);
							createNode();
						}
					}
				}
				else
				{
					if(nodeAdditionEnabled)
					{
            writeImageFile();
      			createNode();
					}
				}
				break;
			}
      case 2:
			{
        this.mimeType="image/x-jpeg";
				if((fmt=settings.getParameterString("JPEGDestFormat",null))!=null)
				{
          if(fmt.equals("unchanged"))
					{
						if(nodeAdditionEnabled)
						{
              writeImageFile();
							createNode();
						}
					}
					else if(fmt.equals("ExternalCommand"))
					{
						if(nodeAdditionEnabled)
						{
							convertWithCommand(this.pictType);
							createNode();
						}
					}
					else if(fmt.equals("dispose"))
					{
						boolean disposeIt=true;
					}
					else
					{
						loadEncodeOptions(formatCode(fmt),"JPEGDest.JPEG.Quality","JPEGDest.PNG.CmprType");
						if(nodeAdditionEnabled)
						{
              convertImage(2,formatCode(fmt),null);
							createNode();
						}
					}
				}
				else
				{
          if(nodeAdditionEnabled)
					{
            writeImageFile();
				createNode();
					}
				}
				break;
			}
			case 3:
			{
        this.mimeType="image/wmf";
				//clear a pending WMF substitution
				if(this.substitutePending)
				{
					// A WMF that arrives while an EMF write is pending replaces that write: the
					// flag is cleared, so endGroup will not write the stored EMF.
					substitutePending=false;
				}
				if((fmt=settings.getParameterString("WMFDestFormat",null))!=null)
				{
          if(fmt.equals("unchanged"))
					{
						if(nodeAdditionEnabled)
						{
              writeImageFile();
							createNode();
						}
					}
					else if(fmt.equals("dispose"))
					{
						boolean disposeIt=true;
					}
					else if(fmt.equals("ExternalCommand"))
					{
						if(nodeAdditionEnabled)
						{
							convertWithCommand(this.pictType);
							createNode();
						}
					}
					else
					{
						//render the WMF into an image first
						Image i=null;
						try
						{
							// Renders the WMF into an AWT image so it can be encoded like a
							// bitmap.
							WMFProcessor wr=new WMFProcessor(new ByteArrayInputStream(this.imageData),WMFProcessor.kFile,100,
                                   new UnicodeEncodingConverter(getSettings().getLogger(),1252),
                                   context.getFontConfig(),getLogSource());
							// The rendering resolution also overwrites dpiX and dpiY, so the
							// encoded file carries that resolution too.
							this.dpiX=this.settings.getParameterInt("ImageRenderingResolution",96);
							this.dpiY=this.settings.getParameterInt("ImageRenderingResolution",96);
							// Pixel size is inches times resolution, rounded: a 2.5 by 1 inch
							// picture at the default 96 gives 240 by 96 pixels.
							wr.setDesiredSize((int)Math.round(widthInch*dpiX),(int)Math.round(heightInch*dpiY));
							wr.parse();
							i=wr.getImage();
						}
						catch(Exception e)
						{
              getLogSource().message(-65,new Object[]{"WMF"});
						}
						// If rendering failed, i stays null and convertImage tries to decode the
						// raw WMF bytes with Jimi, falling back to writing the raw file.
						loadEncodeOptions(formatCode(fmt),"WMFDest.JPEG.Quality","WMFDest.PNG.CmprType");
						if(nodeAdditionEnabled)
						{
              convertImage(3,formatCode(fmt),i);
							createNode();
						}
					}
				}
				else
				{
          if(nodeAdditionEnabled)
					{	writeImageFile();
				createNode();}
				}
        break;
			}
      case 4:
			{
        this.mimeType="image/emf";
				if((fmt=settings.getParameterString("EMFDestFormat",null))!=null)
				{
          if(fmt.equals("unchanged"))
					{
						if(nodeAdditionEnabled)
						{
              writeImageFile();
							createNode();
						}
					}
					else if(fmt.equals("ExternalCommand"))
					{
						if(nodeAdditionEnabled)
						{
							convertWithCommand(this.pictType);
							createNode();
						}
					}
					else if(fmt.equals("dispose"))
					{
						boolean disposeIt=true;
					}
					else if(fmt.equals("UseWMFSubstitute"))
					{
						// With "UseWMFSubstitute", an EMF is held back only when the state allows
						// substitution; otherwise it is written as is. An EMF value other than the
						// four named writes nothing.
						if(this.state.canSubstitute())
						{
							//keep the image data for a later WMF substitution
              wmfSubstitute=new WmfSubstitute(this.imageData,this.widthInch,this.heightInch,
                                pictType);
						}
						else
						{
              getLogSource().message(-66,(Object []) null);
							if(nodeAdditionEnabled)
							{
                writeImageFile();
        	createNode();
    					}
						}
					}
				}
				else
				{
          if(nodeAdditionEnabled)
					{
            writeImageFile();
				createNode();
					}
				}
        break;
			}
			case 5:
			{
        this.mimeType="image/pict";
				if((fmt=settings.getParameterString("PICTDestFormat",null))!=null)
				{
          // "PICT" counts as unchanged here, since the data is already in that format.
          if(fmt.equals("unchanged") | fmt.equals("PICT"))
					{
						if(nodeAdditionEnabled)
						{
              writeImageFile();
				createNode();
						}
					}
					else if(fmt.equals("ExternalCommand"))
					{
						if(nodeAdditionEnabled)
						{
							convertWithCommand(this.pictType);
							createNode();
						}
					}
					else if(fmt.equals("dispose"))
					{
						boolean disposeIt=true;
					}
					else
					{
						loadEncodeOptions(formatCode(fmt),"PICTDest.JPEG.Quality","PICTDest.PNG.CmprType");
						if(nodeAdditionEnabled)
						{
              convertImage(5,formatCode(fmt),null);
							createNode();
						}
					}
				}
				else
				{
          if(nodeAdditionEnabled)
					{
            writeImageFile();
				createNode();
					}
				}
        break;
			}
      default:
      {
        // An unknown type is still written raw, using pictType as the extension index.
        this.mimeType="";
        //keep unchanged
				getLogSource().message(-65,new Object[]{"(unknown)"});
        if(nodeAdditionEnabled)
				{
          writeImageFile();
			createNode();
				}
        break;
      }
    }
  }

	/**
	 * Maps the format names of the "...DestFormat" parameters to the destination codes of
	 * convertImage, -1 for anything else, including other case.
	 */
	private int formatCode(String str)
	{
    if(str.equals("JPEG"))
			return 5;
		else if(str.equals("PNG"))
			return 8;
		else if(str.equals("BMP"))
			return 2;
		else if(str.equals("PICT"))
			return 7;
		else
			return -1;
	}

	/**
	 * Only the option for the chosen target is loaded; other targets keep whatever was loaded for
	 * an earlier picture.
	 */
	private void loadEncodeOptions(int type,String keyJPEGQuality,String keyPNGCompression)
	{
		String val;

		switch(type)
		{
      case 5:
				// A missing or non-numeric quality gives 100, so "high" and no value behave the
				// same.
				if((val=(String)settings.getParameterString(keyJPEGQuality,null))!=null)
				{
					try
					{
						this.jpegQuality=Integer.parseInt(val);
					}
					catch(Exception e)
					{
						this.jpegQuality=100;
					}
				}
				else
					this.jpegQuality=100;
				break;
      case 8:
				if((val=(String)settings.getParameterString(keyPNGCompression,null))!=null)
				{

					// Missing compression gives 1, the same as "default".
					this.pngCompression=this.parseCompression(val);
				}
				else
					this.pngCompression=1;
				break;
			default:break;
		}
	}

	/**
	 * Maps "none" to 0, "default" to 1, "fast" to 2 and "max" to 3; any other text gives 1.
	 */
	private int parseCompression(String val)
	{
		int result=1;

		if(val.equals("default"))
			result=1;

		if(val.equals("fast"))
			result=2;

		if(val.equals("max"))
			result=3;

		if(val.equals("none"))
			result=0;

		return result;
	}


  public void onStart()
  {
  }

  /**
   * Called when a picture group ends: writes the picture unless the state is skipping, then marks
   * the state ready when the document path ends with the shape/pair/shape/picture class chain.
   */
  public void onFinish()
    throws UpcastException
  {
		if(state.isSkipping())
			return;

    applyDestFormat();

    //a shape's picture (the end of the shape path) marks the state ready, except for EMF
    String tail=PictureDestination.shape2ClassName+"/"+PictureDestination.pairClassName+"/"+
      PictureDestination.shapeClassName+"/"+PictureDestination.pictureClassName+"/";
    // An EMF at that path does not set ready, as its write may still wait for a substitute.
    if (docUrl.endsWith(tail))
    {
				if(this.pictType!=4)
					state.setReady(true);
    }
  }

  public void beginShape()
  {
    state.setHeld(true);
  }

	/**
	 * Ends a shape: for an EMF under "UseWMFSubstitute", either marks it deferred or, when an EMF
	 * was stored, writes that stored data now with its own size and type. Any other picture type
	 * clears deferred. The current node is then restyled.
	 */
	public void endShape(boolean trueEmfForDeferral)
		throws UpcastException
	{
		String val;
    this.state.setHeld(false);
		// pictType is the type of the last configured picture, so this branch depends on configure
		// having run for the picture in this shape.
		if(this.pictType==4)
		{
			if((val=settings.getParameterString("EMFDestFormat",null))!=null)
			{
				if(val.equals("UseWMFSubstitute"))
				{
					// A true EMF defers writing. Otherwise the stored substitute data, if an EMF was
					// kept back, replaces the current picture and is written at once.
					if(trueEmfForDeferral)
					{
							//defer writing it out
							this.deferred=true;
					}
					else if(wmfSubstitute!=null)
					{
						this.deferred=false;
						//write out the substitute now
						getLogSource().message(-66,(Object []) null);
						this.imageData=wmfSubstitute.imageData;
						this.widthInch=wmfSubstitute.widthInch;
						this.heightInch=wmfSubstitute.heightInch;
						this.pictType=wmfSubstitute.pictType;
						writeImageFile();
						createNode();

						wmfSubstitute=null;
						this.substitutePending=false;
					}
				}
			}
		}
		else
			this.deferred=false;
    // Restyles with the current properties, which applyShapeProperties may have replaced after the
    // node was made.
    if (this.node!=null)
		{
	  	DomHelper.getUserInfoOrCreate(this.node).setParagraphStyle(getSettings().calcPositionedBoxDiffStyle(this.properties));
		}
	}

  /**
   * Starts a group with a fresh state; a deferred EMF becomes a pending write that endGroup
   * carries out, otherwise the state is marked ready.
   */
  public void beginGroup()
  {
    state.reset();
    if(!this.deferred)
			state.setReady(true);
		else
		{
			substitutePending=true;
			this.deferred=false;
		}
    state.setSubstituting(true);
  }

	/**
	 * Ends a group: a pending substitute is written and cleared before substituting ends and the
	 * state is finished. It relies on wmfSubstitute being set whenever substitutePending is true.
	 */
	public void endGroup()
		throws UpcastException
	{
		//write out a deferred WMF substitute
		if(substitutePending)
		{
			getLogSource().message(-66,(Object []) null);
			this.imageData=wmfSubstitute.imageData;
			this.widthInch=wmfSubstitute.widthInch;
			this.heightInch=wmfSubstitute.heightInch;
			this.pictType=wmfSubstitute.pictType;
			writeImageFile();
			createNode();
			wmfSubstitute=null;
			this.substitutePending=false;
		}

    state.setSubstituting(false);
    state.finishState();
    if (this.node!=null)
		{
	  	DomHelper.getUserInfoOrCreate(this.node).setParagraphStyle(getSettings().calcPositionedBoxDiffStyle(this.properties));
		}
	}

  public void beginFrame()
  {
    state.setFrozen(true);
  }

  public void endFrame()
  {
    state.setFrozen(false);
  }

  public void onPrefix()
  {
  }
  public void onSuffix()
  {
  }

  /**
   * Drops the node without removing it from the tree, so later restyle calls no longer reach it.
   */
  public void clearNode()
  {
    state.reset();
    this.node=null;
  }

  public void flushState()
  {
    state.finishState();
  }

  /**
   * Resets the state and marks it busy until endImage or applyShapeProperties clears it.
   */
  public void prepare()
  {
    state.reset();
    state.setBusy(true);
  }

  /**
   * Takes the shape's properties and pipeline, ends the busy phase and restyles the current node.
   * For shape type 75 with no picture node yet, it builds a referenced "image" element from the
   * "pibName" property when its "pibFlags" has bit 8 set; type 202 is accepted silently and other
   * types are logged.
   */
  public void applyShapeProperties(Pipeline context, RtfImporter settings, Hashtable properties)
    throws UpcastException
  {
    state.setBusy(false);
    state.finishState();
    this.properties=properties;
    this.context=context;
    treeBuilder=settings.getTreeBuilder();
    this.settings=settings;
    if (this.node!=null)
    {
      DomHelper.getUserInfoOrCreate(this.node).setParagraphStyle(getSettings().calcPositionedBoxDiffStyle(properties));
    }

    int shapeType;
    try
    {
      // Both spellings of the key are tried; a missing or non-numeric value gives 0, which is
      // logged below.
      shapeType=Integer.parseInt(properties.get("shapeType").toString().trim());
    }
    catch(Exception exc)
    {
      try
      {
        shapeType=Integer.parseInt(properties.get("ShapeType").toString().trim());
      }
      catch(Exception exc2)
      {
        shapeType=0;
      }
    }

    //picture frame shape: a linked picture becomes a referenced image
    if(shapeType==75)
    {
      if(this.node==null && properties!=null)
      {
        String name;
        try
        {
          name=properties.get("pibName").toString().trim();
        }
        catch(Exception exc)
        {
          name=null;
        }
        int flags;
        try
        {
          flags=Integer.parseInt(properties.get("pibFlags").toString().trim());
        }
        catch(Exception exc)
        {
          flags=0;
        }
        // Example: pibName "pics/a.png" with pibFlags 10 passes (10 & 8 is 8), while pibFlags 2
        // does not and no element is made.
        if(name!=null && name.length()>0 && (flags & 8)==8)
        {
          Element imageElement=this.context.getDomHelper().createInternalElement("image");
          try
          {
            // The name is resolved against the folder of the source document, so a relative name
            // points next to that document.
            getSettings().getDoc().setInternalAttribute(imageElement,"source",
              DiskFile.calcAbsolutePath(new DiskFile(getSettings().getSourceDocSytemID()).getPathOnly().toLocalPathString(),
                new DiskFile(name).toLocalPathString()));
          }
          catch(IOException exc)
          {
            // If resolving fails, the name is used as written.
            getSettings().getDoc().setInternalAttribute(imageElement,"source",new DiskFile(name).toLocalPathString());
          }
          getSettings().getDoc().setInternalAttribute(imageElement,"href",
            new DiskFile(DomHelper.getInternalAttribute(imageElement,"source")).toURLString());
          getSettings().getDoc().setInternalAttribute(imageElement,"specified-source",name);
          getSettings().getDoc().setInternalAttribute(imageElement,"sourcetype","reference");
          DomHelper.getUserInfoOrCreate(imageElement).setParagraphStyle(getSettings().calcPositionedBoxDiffStyle(properties));
          try
          {
            // Here, unlike createNode, the element is added regardless of the collecting state,
            // and node is not set to it.
            treeBuilder.addNode(18,imageElement);
            nodeAdded=true;
          }
          catch(Exception exc)
          {
            getLogSource().message(-67,new Object[]{name,exc.getMessage()});
          }
        }
      }
    }
    else if(shapeType!=202)
    {
      // The position string lets the log entry be matched to the place in the source document.
      getLogSource().message(-207,new Object[]{new Integer(shapeType),getSettings().makePositionString()});
    }
  }

  public void onStartText()
  {
  }

  public void onEndText()
  {
  }

  /**
   * Starts a picture shape with a fresh state that is marked ready.
   */
  public void onShapeStart()
  {
    state.reset();
    state.setReady(true);
  }

  /**
   * Finishes the state and reapplies the style, so property changes made during the shape reach
   * the element.
   */
  public void refreshLayout()
    throws UpcastException
  {
    state.finishState();
    if (this.node!=null) //reapply style
    {
	  DomHelper.getUserInfoOrCreate(this.node).setParagraphStyle(getSettings().calcPositionedBoxDiffStyle(this.properties));
		}
  }


	/**
	 * Resets the state, so the rules that ImageState keeps for a fresh state apply until resume
	 * finishes it.
	 */
	public void suspend()
	{
    this.state.reset();
	}

	public void resume()
	{
    this.state.finishState();
	}

  /*
   * The names the picture, shape and object destinations call this helper by.
   */

  /** a \\shppict or \\nonshppict group starts: an EMF in it is kept back, as a WMF substitute may follow */
  public void beginPict()
  {
    beginShape();
  }

  /** a \\nonshppict group ends; its picture was written when the \\pict group in it ended */
  public void endPict()
    throws UpcastException
  {
    state.setHeld(false);
  }

  /** whether the EMF of the \\shppict group that ended waits for the WMF substitute behind it */
  public boolean isDeferred()
  {
    return deferred;
  }

  /** a \\shppict group ends; trueEmfForDeferral when another picture (the WMF substitute) follows */
  public void endPict(boolean trueEmfForDeferral)
    throws UpcastException
  {
    endShape(trueEmfForDeferral);
  }

  /** a \\shppict or \\nonshppict group */
  public void beginShapePict()
  {
    beginGroup();
  }

  public void endShapePict()
    throws UpcastException
  {
    endGroup();
  }

  public void beginPictureShape()
  {
    onShapeStart();
  }

  public void endPictureShape()
    throws UpcastException
  {
    refreshLayout();
  }

  /** a \\shprslt group: its picture stands in for the shape in readers without shapes and is skipped */
  public void beginImage()
  {
    prepare();
  }

  public void endImage()
  {
    state.setBusy(false);
  }

  /** an object group: its result picture is not written on its own */
  public void beginObject()
  {
    suspend();
  }

  public void endObject()
  {
    resume();
  }

  /**
   * Returns the same array as getImageData, not a copy.
   */
  public byte[] getObjectData()
  {
    return getImageData();
  }

  /** a \\shpinst group starts; the picture of its pib property is written when that picture ends */
  public void startShape()
  {
  }

  /** a \\shpinst group ends with its properties */
  public void finishShape(LayoutContext layout, RtfImporter settings, Hashtable properties)
    throws UpcastException
  {
    // The layout argument is not used; the tree builder is taken from the settings inside
    // applyShapeProperties.
    applyShapeProperties(settings.getPipeline(), settings, properties);
  }

  public void saveState()
  {
    beginFrame();
  }

  public void restoreState()
  {
    endFrame();
  }

  /** a \\shpgrp group */
  public void begin()
  {
    beginShape();
  }

  public void end()
    throws UpcastException
  {
    endShape(false);
  }

  /** whether a picture of the field result was added to the tree */
  public boolean isPictActive()
  {
    // Calling this also ends the collecting phase, as isNodeAdded does.
    return isNodeAdded();
  }

  /** an INCLUDEPICTURE field without a picture in its result: its element stands for the picture */
  public void loadIncludePicture(Element imageElement)
  {
    attachNode(imageElement);
  }
}
