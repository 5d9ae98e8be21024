/*
 * Holds one metafile record's function code, its size in words and its parameter bytes, and reads
 * those bytes in order through a cursor, currentPosition. The pull methods build little-endian
 * values from the int array, one element per byte, and advance the cursor. availableParamBytes and
 * bytesAvailable measure what is left against wmfParamLength. A static table maps function codes
 * to names for toString.
 */
package de.lanrovia.gopixel;

import java.util.Hashtable;

public class WMFRecord {

	int wmfRecordFunction;
	int wmfRecordSizeInWords;
	/**
	 * One byte value per element; the pulls need each value in 0..255, because they add shifted
	 * values instead of masking them.
	 */
	int[] wmfBytesForParams;
	/**
	 * Logical end used by availableParamBytes and pullRest; it can differ from the array length,
	 * which is what bounds pullVal and previewByte.
	 */
	int wmfParamLength;
	/**
	 * Index of the next byte to read; it starts at 0 and only moves forward.
	 */
	int currentPosition;
  /**
   * Code-to-name table filled once when the class loads; only toString reads it. Keys come from
   * parsing hex strings, so "0201" becomes key 513.
   */
  private static Hashtable<Integer,String> metaNames=new Hashtable<Integer,String>();

  static{
    metaNames.put(new Integer(Integer.parseInt("0000",16)),"METAEOF"         );	//  $0000;
    metaNames.put(new Integer(Integer.parseInt("000F",16)),"MFCOMMENT"        );	//  $000F;
    metaNames.put(new Integer(Integer.parseInt("0201",16)),"SETBKCOLOR"       );	//  $0201;
    metaNames.put(new Integer(Integer.parseInt("0102",16)),"SETBKMODE"        );	//  $0102;
    metaNames.put(new Integer(Integer.parseInt("0103",16)),"SETMAPMODE"       );	//  $0103;
    metaNames.put(new Integer(Integer.parseInt("0104",16)),"SETROP2"          );	//  $0104;
    metaNames.put(new Integer(Integer.parseInt("0105",16)),"SETRELABS"        );	//  $0105;
    metaNames.put(new Integer(Integer.parseInt("0106",16)),"SETPOLYFILLMODE"  );	//  $0106;
    metaNames.put(new Integer(Integer.parseInt("0107",16)),"SETSTRETCHBLTMODE");	//  $0107;
    metaNames.put(new Integer(Integer.parseInt("0108",16)),"SETTEXTCHAREXTRA" );	//  $0108;
    metaNames.put(new Integer(Integer.parseInt("0209",16)),"SETTEXTCOLOR"     );	//  $0209;
    metaNames.put(new Integer(Integer.parseInt("020A",16)),"SETTEXTJUSTIFICATION");	//  $020A;
    metaNames.put(new Integer(Integer.parseInt("020B",16)),"SETWINDOWORG"     );	//  $020B;
    metaNames.put(new Integer(Integer.parseInt("020C",16)),"SETWINDOWEXT"     );	//  $020C;
    metaNames.put(new Integer(Integer.parseInt("020D",16)),"SETVIEWPORTORG"   );	//  $020D;
    metaNames.put(new Integer(Integer.parseInt("020E",16)),"SETVIEWPORTEXT"   );	//  $020E;
    metaNames.put(new Integer(Integer.parseInt("020F",16)),"OFFSETWINDOWORG"  );	//  $020F;
    metaNames.put(new Integer(Integer.parseInt("0410",16)),"SCALEWINDOWEXT"   );	//  $0410;
    metaNames.put(new Integer(Integer.parseInt("0211",16)),"OFFSETVIEWPORTORG");	//  $0211;
    metaNames.put(new Integer(Integer.parseInt("0412",16)),"SCALEVIEWPORTEXT" );	//  $0412;
    metaNames.put(new Integer(Integer.parseInt("0213",16)),"LINETO"           );	//  $0213;
    metaNames.put(new Integer(Integer.parseInt("0214",16)),"MOVETO"           );	//  $0214;
    metaNames.put(new Integer(Integer.parseInt("0415",16)),"EXCLUDECLIPRECT"  );	//  $0415;
    metaNames.put(new Integer(Integer.parseInt("0416",16)),"INTERSECTCLIPRECT");	//  $0416;
    metaNames.put(new Integer(Integer.parseInt("0817",16)),"ARC"              );	//  $0817;
    metaNames.put(new Integer(Integer.parseInt("0418",16)),"ELLIPSE"          );	//  $0418;
    metaNames.put(new Integer(Integer.parseInt("0419",16)),"FLOODFILL"        );	//  $0419;
    metaNames.put(new Integer(Integer.parseInt("081A",16)),"PIE"              );	//  $081A;
    metaNames.put(new Integer(Integer.parseInt("041B",16)),"RECTANGLE"        );	//  $041B;
    metaNames.put(new Integer(Integer.parseInt("061C",16)),"ROUNDRECT"        );	//  $061C;
    metaNames.put(new Integer(Integer.parseInt("061D",16)),"PATBLT"           );	//  $061D;
    metaNames.put(new Integer(Integer.parseInt("001E",16)),"SAVEDC"           );	//  $001E;
    metaNames.put(new Integer(Integer.parseInt("041F",16)),"SETPIXEL"         );	//  $041F;
    metaNames.put(new Integer(Integer.parseInt("0220",16)),"OFFSETCLIPRGN"    );	//  $0220;
    metaNames.put(new Integer(Integer.parseInt("0521",16)),"TEXTOUT"          );	//  $0521;
    metaNames.put(new Integer(Integer.parseInt("0922",16)),"BITBLT"           );	//  $0922;
    metaNames.put(new Integer(Integer.parseInt("0B23",16)),"STRETCHBLT"       );	//  $0B23;
    metaNames.put(new Integer(Integer.parseInt("0324",16)),"POLYGON"          );	//  $0324;
    metaNames.put(new Integer(Integer.parseInt("0325",16)),"POLYLINE"         );	//  $0325;
    metaNames.put(new Integer(Integer.parseInt("0626",16)),"ESCAPE"           );	//  $0626;
    metaNames.put(new Integer(Integer.parseInt("0127",16)),"RESTOREDC"        );	//  $0127;
    metaNames.put(new Integer(Integer.parseInt("0228",16)),"FILLREGION"       );	//  $0228;
    metaNames.put(new Integer(Integer.parseInt("0429",16)),"FRAMEREGION"      );	//  $0429;
    metaNames.put(new Integer(Integer.parseInt("012A",16)),"INVERTREGION"     );	//  $012A;
    metaNames.put(new Integer(Integer.parseInt("012B",16)),"PAINTREGION"      );	//  $012B;
    metaNames.put(new Integer(Integer.parseInt("012C",16)),"SELECTCLIPREGION" );	//  $012C;
    metaNames.put(new Integer(Integer.parseInt("012D",16)),"SELECTOBJECT"     );	//  $012D;
    metaNames.put(new Integer(Integer.parseInt("012E",16)),"SETTEXTALIGN"     );	//  $012E;
    metaNames.put(new Integer(Integer.parseInt("062F",16)),"DRAWTEXT"         );	//  $062F;
    metaNames.put(new Integer(Integer.parseInt("0830",16)),"CHORD"            );	//  $0830;
    metaNames.put(new Integer(Integer.parseInt("0231",16)),"SETMAPPERFLAGS"   );	//  $0231;
    metaNames.put(new Integer(Integer.parseInt("0A32",16)),"EXTTEXTOUT"       );	//  $0A32;
    metaNames.put(new Integer(Integer.parseInt("0D33",16)),"SETDIBTODEV"      );	//  $0D33;
    metaNames.put(new Integer(Integer.parseInt("0234",16)),"SELECTPALETTE"    );	//  $0234;
    metaNames.put(new Integer(Integer.parseInt("0035",16)),"REALIZEPALETTE"   );	//  $0035;
    metaNames.put(new Integer(Integer.parseInt("0436",16)),"ANIMATEPALETTE"   );	//  $0436;
    metaNames.put(new Integer(Integer.parseInt("0037",16)),"SETPALENTRIES"    );	//  $0037;
    metaNames.put(new Integer(Integer.parseInt("0538",16)),"POLYPOLYGON"      );	//  $0538;
    metaNames.put(new Integer(Integer.parseInt("0139",16)),"RESIZEPALETTE"    );	//  $0139;
    metaNames.put(new Integer(Integer.parseInt("0940",16)),"DIBBITBLT"        );	//  $0940;
    metaNames.put(new Integer(Integer.parseInt("0B41",16)),"DIBSTRETCHBLT"    );	//  $0B41;
    metaNames.put(new Integer(Integer.parseInt("0142",16)),"DIBCREATEPATTERNBRUSH");	//  $0142;
    metaNames.put(new Integer(Integer.parseInt("0F43",16)),"STRETCHDIB"       );	//  $0F43;
    metaNames.put(new Integer(Integer.parseInt("0548",16)),"EXTFLOODFILL"     );	//  $0548;
    metaNames.put(new Integer(Integer.parseInt("014C",16)),"RESETDC"          );	//  $014C;
    metaNames.put(new Integer(Integer.parseInt("014D",16)),"STARTDOC"         );	//  $014D;
    metaNames.put(new Integer(Integer.parseInt("004F",16)),"STARTPAGE"        );	//  $004F;
    metaNames.put(new Integer(Integer.parseInt("0050",16)),"ENDPAGE"          );	//  $0050;
    metaNames.put(new Integer(Integer.parseInt("0052",16)),"ABORTDOC"         );	//  $0052;
    metaNames.put(new Integer(Integer.parseInt("005E",16)),"ENDDOC"           );	//  $005E;
    metaNames.put(new Integer(Integer.parseInt("01F0",16)),"DELETEOBJECT"     );	//  $01F0;
    metaNames.put(new Integer(Integer.parseInt("00F7",16)),"CREATEPALETTE"    );	//  $00F7;
    metaNames.put(new Integer(Integer.parseInt("00F8",16)),"CREATEBRUSH"      );	//  $00F8;
    metaNames.put(new Integer(Integer.parseInt("01F9",16)),"CREATEPATTERNBRUSH");	//  $01F9;
    metaNames.put(new Integer(Integer.parseInt("02FA",16)),"CREATEPENINDIRECT");	//  $02FA;
    metaNames.put(new Integer(Integer.parseInt("02FB",16)),"CREATEFONTINDIRECT");	//  $02FB;
    metaNames.put(new Integer(Integer.parseInt("02FC",16)),"CREATEBRUSHINDIRECT");	//  $02FC;
    metaNames.put(new Integer(Integer.parseInt("02FD",16)),"CREATEBITMAPINDIRECT");	//  $02FD;
    metaNames.put(new Integer(Integer.parseInt("06FE",16)),"CREATEBITMAP"     );	//  $06FE;
    metaNames.put(new Integer(Integer.parseInt("06FF",16)),"CREATEREGION"     );	//  $06FF;
    metaNames.put(new Integer(Integer.parseInt("0529",16)),"UNKNOWN"          );	//  $0529;
  }

	public WMFRecord(int wmfRecordFunction,
										int wmfRecordSizeInWords,
										int[] wmfBytesForParams,
										int wmfParamLength){

		this.wmfRecordFunction = wmfRecordFunction;
		this.wmfRecordSizeInWords = wmfRecordSizeInWords;
		// Keeps the caller's array itself, so later changes to that array show up in the reads.
		this.wmfBytesForParams = wmfBytesForParams;
		this.wmfParamLength = wmfParamLength;
		currentPosition = 0;
	}

  /**
   * Goes negative if pulls have moved the cursor past wmfParamLength.
   */
  public int availableParamBytes(){

    return wmfParamLength - currentPosition;
  }

  /**
   * Reads count bytes little-endian: byte i is shifted left 8*i bits and added, so bytes 0x34 then
   * 0x12 give 0x1234. Running off the array becomes a WMFException, but by then the cursor has
   * moved past the bytes read and the failed index, so the message reports that advanced position.
   */
  private int pullVal(int count) throws WMFException{

    int value=0;
    int ii=0;

    try{

		  for (int i=0;i<count;i++){
        value += (wmfBytesForParams[currentPosition++]) << (i * 8);
		  }
    }catch(Exception e){
      throw new WMFException("Not enough parameters in wmf record at position " + currentPosition + "'");
    }
		return value;
  }


  /**
   * Measures against wmfParamLength, so it can be false while pulls still succeed on array
   * elements beyond that length.
   */
  public boolean bytesAvailable(){

    return availableParamBytes() > 0;
  }

  /**
   * Does not move the cursor and, unlike the pulls, does not turn a read past the array end into a
   * WMFException; the index exception escapes as it is.
   */
  public int previewByte() throws WMFException{

    return wmfBytesForParams[currentPosition];
  }

  public int pullByte() throws WMFException{

    return pullVal(1);
  }

	public int pullWord() throws WMFException{

    return pullVal(2);
  }

  /**
   * Sign-extends bit 15 into the upper half: 0xFFFE becomes -2, while 0x7FFF stays 32767.
   */
  public int pullSignedWord() throws WMFException{

    int pullVal=pullVal(2);
    if ((pullVal & 0x8000) == 0x8000 ){
      pullVal |= 0xFFFF0000;
    }
    return pullVal;
  }

	/**
	 * Four bytes fill all 32 bits, so a top byte of 0x80 or more gives a negative int; four 0xFF
	 * bytes give -1.
	 */
	public int pullDWord() throws WMFException{

    return pullVal(4);
  }

	public byte[] pullRest() throws WMFException{

    byte[] bytes=new byte[availableParamBytes()];
 		// The count is taken once before the loop because currentPosition grows inside it; with 6
 		// bytes left, calling availableParamBytes() in the loop condition would stop after 3. Each
 		// value is narrowed to a byte, so 200 comes out as -56.
 		int availableParamBytes = availableParamBytes();
		for (int i=0;i<availableParamBytes;i++){
      bytes[i]=(byte)wmfBytesForParams[currentPosition++];
		}
    return bytes;
	}

	public int getFunction(){

		return wmfRecordFunction;
	}

	public String toString(){

		StringBuffer buffer = new StringBuffer();

    // Known codes print their name and others print the decimal code: 0x0213 gives "function:
    // LINETO", while an unlisted 0x1234 gives "function: unknown: number=4660", each followed by
    // the word size.
    if (metaNames.get(new Integer(wmfRecordFunction))!=null){
      buffer.append("function: " +
                    metaNames.get(new Integer(wmfRecordFunction)) +
                    "   wmfRecordSize:" +
                    wmfRecordSizeInWords);
    }else{
		  buffer.append("function: " +
                    "unknown: number=" + wmfRecordFunction + "   wmfRecordSize:" +
                    wmfRecordSizeInWords);
    }
		return buffer.toString();
	}

	/**
	 * Dumps the whole array, including elements already read and any past wmfParamLength, each
	 * preceded by a dash: {1,2} gives "-1-2".
	 */
	public String debug(){
		StringBuffer buffer = new StringBuffer();
		for (int i=0;i<wmfBytesForParams.length;i++){
			buffer.append("-" + wmfBytesForParams[i]);
    }
		return buffer.toString();
  }

  public int getWmfParamLength(){
    return wmfParamLength;
  }

  /**
   * Size as given to the constructor; nothing here checks it against the parameter bytes.
   */
  public int getWmfRecordSizeInWords(){
    return wmfRecordSizeInWords;
  }
}
