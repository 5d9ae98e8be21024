/*
 * Drives a pass over a Windows metafile. parse builds a WMFScanner on the file name or, if that is
 * null, on the stream, then reads the optional placeable header and the standard header, then
 * walks every record the scanner yields. Subclasses hook in through initializeProcessing, then
 * processRecord (which sees the current record in wmfRecord), then finishProcessing, called in
 * that order. A placeable header sets scaleFactor, which the getScaled helpers apply to values.
 * Errors while reading records are absorbed into troublingRecordFound, while header errors close
 * the scanner and are rethrown.
 */
package de.lanrovia.gopixel;

import de.lanrovia.util.enc.StandardFonts;
import de.lanrovia.util.enc.UnicodeEncodingConverter;

import java.io.InputStream;

public class WMFParser{

  /**
   * Function codes for record types, with the same values as the names in WMFRecord's table, which
   * also has METAEOF at zero with no constant here. Every value is below 0x8000, so widening one
   * of these shorts to int for a comparison with an int function code keeps its value.
   */
  public static final short kMETA_MFCOMMENT          =0x000f;

  public static final short kMETA_SETBKCOLOR         =0x0201;
  public static final short kMETA_SETBKMODE          =0x0102;
  public static final short kMETA_SETMAPMODE         =0x0103;
  public static final short kMETA_SETROP2            =0x0104;
  public static final short kMETA_SETRELABS          =0x0105;
  public static final short kMETA_SETPOLYFILLMODE    =0x0106;
  public static final short kMETA_SETSTRETCHBLTMODE  =0x0107;
  public static final short kMETA_SETTEXTCHAREXTRA   =0x0108;
  public static final short kMETA_SETTEXTCOLOR       =0x0209;
  public static final short kMETA_SETTEXTJUSTIFICATION=0x020A;
  public static final short kMETA_SETWINDOWORG       =0x020B;
  public static final short kMETA_SETWINDOWEXT       =0x020C;
  public static final short kMETA_SETVIEWPORTORG     =0x020D;
  public static final short kMETA_SETVIEWPORTEXT     =0x020E;
  public static final short kMETA_OFFSETWINDOWORG    =0x020F;
  public static final short kMETA_SCALEWINDOWEXT     =0x0410;
  public static final short kMETA_OFFSETVIEWPORTORG  =0x0211;
  public static final short kMETA_SCALEVIEWPORTEXT   =0x0412;
  public static final short kMETA_LINETO             =0x0213;
  public static final short kMETA_MOVETO             =0x0214;
  public static final short kMETA_EXCLUDECLIPRECT    =0x0415;
  public static final short kMETA_INTERSECTCLIPRECT  =0x0416;
  public static final short kMETA_ARC                =0x0817;
  public static final short kMETA_ELLIPSE            =0x0418;
  public static final short kMETA_FLOODFILL          =0x0419;
  public static final short kMETA_PIE                =0x081A;
  public static final short kMETA_RECTANGLE          =0x041B;
  public static final short kMETA_ROUNDRECT          =0x061C;
  public static final short kMETA_PATBLT             =0x061D;
  public static final short kMETA_SAVEDC             =0x001E;
  public static final short kMETA_SETPIXEL           =0x041F;
  public static final short kMETA_OFFSETCLIPRGN      =0x0220;
  public static final short kMETA_TEXTOUT            =0x0521;
  public static final short kMETA_BITBLT             =0x0922;
  public static final short kMETA_STRETCHBLT         =0x0B23;
  public static final short kMETA_POLYGON            =0x0324;
  public static final short kMETA_POLYLINE           =0x0325;
  public static final short kMETA_ESCAPE             =0x0626;
  public static final short kMETA_RESTOREDC          =0x0127;
  public static final short kMETA_FILLREGION         =0x0228;
  public static final short kMETA_FRAMEREGION        =0x0429;
  public static final short kMETA_INVERTREGION       =0x012A;
  public static final short kMETA_PAINTREGION        =0x012B;
  public static final short kMETA_SELECTCLIPREGION   =0x012C;
  public static final short kMETA_SELECTOBJECT       =0x012D;
  public static final short kMETA_SETTEXTALIGN       =0x012E;
  public static final short kMETA_DRAWTEXT           =0x062F;
  public static final short kMETA_CHORD              =0x0830;
  public static final short kMETA_SETMAPPERFLAGS     =0x0231;
  public static final short kMETA_EXTTEXTOUT         =0x0A32;
  public static final short kMETA_SETDIBTODEV        =0x0D33;
  public static final short kMETA_SELECTPALETTE      =0x0234;
  public static final short kMETA_REALIZEPALETTE     =0x0035;
  public static final short kMETA_ANIMATEPALETTE     =0x0436;
  public static final short kMETA_SETPALENTRIES      =0x0037;
  public static final short kMETA_POLYPOLYGON        =0x0538;
  public static final short kMETA_RESIZEPALETTE      =0x0139;
  public static final short kMETA_DIBBITBLT          =0x0940;
  public static final short kMETA_DIBSTRETCHBLT      =0x0B41;
  public static final short kMETA_DIBCREATEPATTERNBRUSH =0x0142;
  public static final short kMETA_STRETCHDIB         =0x0F43;
  public static final short kMETA_EXTFLOODFILL       =0x0548;
  public static final short kMETA_RESETDC            =0x014C;
  public static final short kMETA_STARTDOC           =0x014D;
  public static final short kMETA_STARTPAGE          =0x004F;
  public static final short kMETA_ENDPAGE            =0x0050;
  public static final short kMETA_ABORTDOC           =0x0052;
  public static final short kMETA_ENDDOC             =0x005E;
  public static final short kMETA_DELETEOBJECT       =0x01f0;
  public static final short kMETA_CREATEPALETTE      =0x00f7;
  public static final short kMETA_CREATEBRUSH        =0x00f8;
  public static final short kMETA_CREATEPATTERNBRUSH =0x01f9;
  public static final short kMETA_CREATEPENINDIRECT  =0x02fa;
  public static final short kMETA_CREATEFONTINDIRECT =0x02fb;
  public static final short kMETA_CREATEBRUSHINDIRECT=0x02fc;
  public static final short kMETA_CREATEBITMAPINDIRECT=0x02fd;
  public static final short kMETA_CREATEBITMAP       =0x06fe;
  public static final short kMETA_CREATEREGION       =0x06ff;
  public static final short kMETA_UNKNOWN             =0x0529;

	protected String wmfFileName;
	protected InputStream inStream;
	protected WMFScanner wmfScanner;
	protected WMFRecord wmfRecord;
	protected PlaceableHeader placeableHeader;
  protected boolean placeableHeaderExists;
	protected StandardHeader standardHeader;
	/**
	 * Multiplier applied by the getScaled helpers; it stays 1.0 unless a placeable header is
	 * found.
	 */
	protected double scaleFactor;
  /**
   * Count of records handed to processRecord so far; it is incremented before the record is
   * fetched, so it reads 1 during the first record, and only construction zeroes it.
   */
  protected int recordNumber;
  /**
   * Set when a record or the record loop throws; nothing in this class sets it back to false.
   */
  protected boolean troublingRecordFound=false;
  private UnicodeEncodingConverter uct=null;
  private StandardFonts sf=null;

  /**
   * Returned by getBaselineShift; this class never changes this field or isMathType from their
   * defaults.
   */
  protected int baselineShift=0;
  protected boolean isMathType=false;

	public WMFParser(String wmfFileName,
                   UnicodeEncodingConverter uct,
                   StandardFonts sf)
                           throws WMFException{

    this.uct=uct;
    this.sf=sf;
	  // Must run before the assignment below, because makeDefaultSettings sets wmfFileName and
	  // inStream to null.
	  makeDefaultSettings();
		this.wmfFileName = wmfFileName;
	}

	public WMFParser(InputStream inStream,
                   UnicodeEncodingConverter uct,
                   StandardFonts sf)
                           throws WMFException{

    this.uct=uct;
    this.sf=sf;
    makeDefaultSettings();
		this.inStream = inStream;
	}

	private void makeDefaultSettings(){

		wmfFileName = null;
		inStream = null;
		wmfScanner = null;
		wmfRecord = null;
		placeableHeader = null;
		standardHeader = null;
		scaleFactor = 1.0;
		recordNumber = 0;
	}

	public double getScaled(double value){

		return value * scaleFactor;
	}

	/**
	 * Rounds by adding 0.5 and truncating toward zero, so 2.5 scales to 3, but a scaled -1.7
	 * becomes -1.2 and then -1.
	 */
	public int getScaledInt(double value){

		return (int) (value * scaleFactor+0.5);
	}

	public int getScaledInt(int value){

		return (int) (value * scaleFactor+0.5);
	}

	public boolean parse() throws WMFException{

    int i=0;

		// A non-null file name wins over the stream; if both are null, the scanner is given a null
		// stream.
		if (wmfFileName != null){
      wmfScanner = new WMFScanner(wmfFileName);
    }else{
      wmfScanner = new WMFScanner(inStream);
		}

		// Header errors close the scanner before rethrowing, so initializeProcessing and the
		// record loop are not reached.
		try{
		  parseHeaders();
		}catch (WMFException he){
		  wmfScanner.close();
		  throw he;
		}
		initializeProcessing();
		try{

		  while (wmfScanner.readNextRecord() ){
        // An exception from one record only sets the flag, and the loop goes on with the next
        // readNextRecord, so one bad record does not end the pass.
        try{         //try to ignore errors in all records
          recordNumber++;
          wmfRecord = wmfScanner.getRecord();        //process next record
          processRecord();                                   //call custom parse function
        }catch(Exception ee){
          troublingRecordFound=true;
        }
      }
      wmfScanner.close();
		}catch (Exception e){
      troublingRecordFound=true;
      wmfScanner.close();
    };

		// Runs after the scanner is closed, even when records failed, so troublingRecordFound is
		// what tells it whether the read was complete.
		finishProcessing();
		// True whenever control gets here; failures show only through exceptions or
		// troublingRecordFound.
		return true;
	}

	/**
	 * The result reports only whether a standard header was found; a missing placeable header is
	 * recorded in placeableHeaderExists instead.
	 */
	protected boolean parseHeaders() throws WMFException{

    int i=0;
    //parse and store placeable header
	  parsePlaceableHeader();
		return parseStandardHeader();
	}

	private boolean parsePlaceableHeader() throws WMFException{


		if (wmfScanner.scanPlaceableHeader()){
			placeableHeader = wmfScanner.getPlaceableHeader();
			// Example: 1440 units per inch gives 72/1440 = 0.05, so a value of 2880 scales to 144.
			scaleFactor = 72.0/placeableHeader.getUnitsPerInch();
      placeableHeaderExists=true;
    }else{
      placeableHeaderExists=false;
    }
    return placeableHeaderExists;
	}

	private boolean parseStandardHeader() throws WMFException{

    boolean found=false;
		if (wmfScanner.scanStandardHeader()){
			standardHeader = wmfScanner.getStandardHeader();
      found=true;
		}
    return found;
	}

	/**
	 * Empty hook called once per record with wmfRecord already set; an exception thrown here marks
	 * the record as troubling and the loop continues.
	 */
	protected void processRecord() throws WMFException{

	}

	protected void initializeProcessing(){}

	protected void finishProcessing() throws WMFException{}

	/**
	 * Because processRecord does nothing here, a run only exercises header and record reading; any
	 * failure, including a missing argument, is printed rather than thrown.
	 */
	public static void main(String[] args){

		try{
      new WMFParser(args[0],null,null).parse();
		}catch (Exception e){
			System.out.println("\n\n");
			System.out.println("Error in WMFParser:main");
			System.out.println("-----------------------");
			e.printStackTrace();
		}
	}

  public boolean isPlaceableHeaderExists(){
    return placeableHeaderExists;
  }

  public int getBaselineShift(){
    return baselineShift;
  }

  public boolean isMathType(){
    return isMathType;
  }
}
