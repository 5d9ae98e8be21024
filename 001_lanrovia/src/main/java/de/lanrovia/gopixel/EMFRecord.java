/*
 * Holds one EMF record as built by the scanner: the function code, the declared size, the
 * parameter bytes that follow the 8-byte function and size, and the complete bytes. pullByte,
 * pullWord, pullSignedWord and pullDWord read the parameters in sequence and share the position
 * cursor, so callers must pull fields in the order they are stored. toString looks up the function
 * code in a static name table to print records for debugging.
 */
package de.lanrovia.gopixel;

import java.util.Hashtable;

public class EMFRecord
{
  /** Storage of EMF-function */
  int emfRecordFunction;

  /** Storage of EMF-record-size */
  int emfRecordSize;

  /** Storage of EMF-Bytes for parameters */
  int[] emfBytesForParams;

  /** all bytes as read from stream */
  int[] completeBytes;

  /** Current position in parameters of the record */
  int position;

  /**
   * Shared by all records and filled once by the static block below. A function code missing from
   * this table prints as unknown in toString.
   */
  private static Hashtable<Integer, String> metaNames = new Hashtable<Integer, String>();

  /* initialize hashtable for names */
  static
  {
    // Keys are record function codes as read from the first DWord of each record; the end-of-file
    // code stored here is also the one EMFParser.parse uses to stop its loop.
    metaNames.put(new Integer(0x0001), "EMR_HEADER");
    metaNames.put(new Integer(0x0002), "EMR_POLYBEZIER");
    metaNames.put(new Integer(0x0003), "EMR_POLYGON");
    metaNames.put(new Integer(0x0004), "EMR_POLYLINE");
    metaNames.put(new Integer(0x0005), "EMR_POLYBEZIERTO");
    metaNames.put(new Integer(0x0006), "EMR_POLYLINETO");
    metaNames.put(new Integer(0x0007), "EMR_POLYPOLYLINE");
    metaNames.put(new Integer(0x0008), "EMR_POLYPOLYGON");
    metaNames.put(new Integer(0x0009), "EMR_SETWINDOWEXTEX");
    metaNames.put(new Integer(0x000a), "EMR_SETWINDOWORGEX");
    metaNames.put(new Integer(0x000b), "EMR_SETVIEWPORTEXTEX");
    metaNames.put(new Integer(0x000c), "EMR_SETVIEWPORTORGEX");
    metaNames.put(new Integer(0x000d), "EMR_SETBRUSHORGEX");
    metaNames.put(new Integer(0x000e), "EMR_EOF");
    metaNames.put(new Integer(0x000f), "EMR_SETPIXELV");
    metaNames.put(new Integer(0x0010), "EMR_SETMAPPERFLAGS");
    metaNames.put(new Integer(0x0011), "EMR_SETMAPMODE");
    metaNames.put(new Integer(0x0012), "EMR_SETBKMODE");
    metaNames.put(new Integer(0x0013), "EMR_SETPOLYFILLMODE");
    metaNames.put(new Integer(0x0014), "EMR_SETROP2");
    metaNames.put(new Integer(0x0015), "EMR_SETSTRETCHBLTMODE");
    metaNames.put(new Integer(0x0016), "EMR_SETTEXTALIGN");
    metaNames.put(new Integer(0x0017), "EMR_SETCOLORADJUSTMENT");
    metaNames.put(new Integer(0x0018), "EMR_SETTEXTCOLOR");
    metaNames.put(new Integer(0x0019), "EMR_SETBKCOLOR");
    metaNames.put(new Integer(0x001a), "EMR_OFFSETCLIPRGN");
    metaNames.put(new Integer(0x001b), "EMR_MOVETOEX");
    metaNames.put(new Integer(0x001c), "EMR_SETMETARGN");
    metaNames.put(new Integer(0x001d), "EMR_EXCLUDECLIPRECT");
    metaNames.put(new Integer(0x001e), "EMR_INTERSECTCLIPRECT");
    metaNames.put(new Integer(0x001f), "EMR_SCALEVIEWPORTEXTEX");
    metaNames.put(new Integer(0x0020), "EMR_SCALEWINDOWEXTEX");
    metaNames.put(new Integer(0x0021), "EMR_SAVEDC");
    metaNames.put(new Integer(0x0022), "EMR_RESTOREDC");
    metaNames.put(new Integer(0x0023), "EMR_SETWORLDTRANSFORM");
    metaNames.put(new Integer(0x0024), "EMR_MODIFYWORLDTRANSFORM");
    metaNames.put(new Integer(0x0025), "EMR_SELECTOBJECT");
    metaNames.put(new Integer(0x0026), "EMR_CREATEPEN");
    metaNames.put(new Integer(0x0027), "EMR_CREATEBRUSHINDIRECT");
    metaNames.put(new Integer(0x0028), "EMR_DELETEOBJECT");
    metaNames.put(new Integer(0x0029), "EMR_ANGLEARC");
    metaNames.put(new Integer(0x002a), "EMR_ELLIPSE");
    metaNames.put(new Integer(0x002b), "EMR_RECTANGLE");
    metaNames.put(new Integer(0x002c), "EMR_ROUNDRECT");
    metaNames.put(new Integer(0x002d), "EMR_ARC");
    metaNames.put(new Integer(0x002e), "EMR_CHORD");
    metaNames.put(new Integer(0x002f), "EMR_PIE");
    metaNames.put(new Integer(0x0030), "EMR_SELECTPALETTE");
    metaNames.put(new Integer(0x0031), "EMR_CREATEPALETTE");
    metaNames.put(new Integer(0x0032), "EMR_SETPALETTEENTRIES");
    metaNames.put(new Integer(0x0033), "EMR_RESIZEPALETTE");
    metaNames.put(new Integer(0x0034), "EMR_REALIZEPALETTE");
    metaNames.put(new Integer(0x0035), "EMR_EXTFLOODFILL");
    metaNames.put(new Integer(0x0036), "EMR_LINETO");
    metaNames.put(new Integer(0x0037), "EMR_ARCTO");
    metaNames.put(new Integer(0x0038), "EMR_POLYDRAW");
    metaNames.put(new Integer(0x0039), "EMR_SETARCDIRECTION");
    metaNames.put(new Integer(0x003a), "EMR_SETMITERLIMIT");
    metaNames.put(new Integer(0x003b), "EMR_BEGINPATH");
    metaNames.put(new Integer(0x003c), "EMR_ENDPATH");
    metaNames.put(new Integer(0x003d), "EMR_CLOSEFIGURE");
    metaNames.put(new Integer(0x003e), "EMR_FILLPATH");
    metaNames.put(new Integer(0x003f), "EMR_STROKEANDFILLPATH");
    metaNames.put(new Integer(0x0040), "EMR_STROKEPATH");
    metaNames.put(new Integer(0x0041), "EMR_FLATTENPATH");
    metaNames.put(new Integer(0x0042), "EMR_WIDENPATH");
    metaNames.put(new Integer(0x0043), "EMR_SELECTCLIPPATH");
    metaNames.put(new Integer(0x0044), "EMR_ABORTPATH");
    metaNames.put(new Integer(0x0046), "EMR_GDICOMMENT");
    metaNames.put(new Integer(0x0047), "EMR_FILLRGN");
    metaNames.put(new Integer(0x0048), "EMR_FRAMERGN");
    metaNames.put(new Integer(0x0049), "EMR_INVERTRGN");
    metaNames.put(new Integer(0x004a), "EMR_PAINTRGN");
    metaNames.put(new Integer(0x004b), "EMR_EXTSELECTCLIPRGN");
    metaNames.put(new Integer(0x004c), "EMR_BITBLT");
    metaNames.put(new Integer(0x004d), "EMR_STRETCHBLT");
    metaNames.put(new Integer(0x004e), "EMR_MASKBLT");
    metaNames.put(new Integer(0x004f), "EMR_PLGBLT");
    metaNames.put(new Integer(0x0050), "EMR_SETDIBITSTODEVICE");
    metaNames.put(new Integer(0x0051), "EMR_STRETCHDIBITS");
    metaNames.put(new Integer(0x0052), "EMR_EXTCREATEFONTINDIRECTW");
    metaNames.put(new Integer(0x0053), "EMR_EXTTEXTOUTA");
    metaNames.put(new Integer(0x0054), "EMR_EXTTEXTOUTW");
    metaNames.put(new Integer(0x0055), "EMR_POLYBEZIER16");
    metaNames.put(new Integer(0x0056), "EMR_POLYGON16");
    metaNames.put(new Integer(0x0057), "EMR_POLYLINE16");
    metaNames.put(new Integer(0x0058), "EMR_POLYBEZIERTO16");
    metaNames.put(new Integer(0x0059), "EMR_POLYLINETO16");
    metaNames.put(new Integer(0x005a), "EMR_POLYPOLYLINE16");
    metaNames.put(new Integer(0x005b), "EMR_POLYPOLYGON16");
    metaNames.put(new Integer(0x005c), "EMR_POLYDRAW16");
    metaNames.put(new Integer(0x005d), "EMR_CREATEMONOBRUSH");
    metaNames.put(new Integer(0x005e), "EMR_CREATEDIBPATTERNBRUSHPT");
    metaNames.put(new Integer(0x005f), "EMR_EXTCREATEPEN");
    metaNames.put(new Integer(0x0060), "EMR_POLYTEXTOUTA");
    metaNames.put(new Integer(0x0061), "EMR_POLYTEXTOUTW");
    metaNames.put(new Integer(0x0062), "EMR_SETICMMODE");
    metaNames.put(new Integer(0x0063), "EMR_CREATECOLORSPACE");
    metaNames.put(new Integer(0x0064), "EMR_SETCOLORSPACE");
    metaNames.put(new Integer(0x0065), "EMR_DELETECOLORSPACE");
    metaNames.put(new Integer(0x0066), "EMR_GLSRECORD");
    metaNames.put(new Integer(0x0067), "EMR_GLSBOUNDEDRECORD");
    metaNames.put(new Integer(0x0068), "EMR_PIXELFORMAT");
    metaNames.put(new Integer(0x0069), "EMR_DRAWESCAPE");
    metaNames.put(new Integer(0x006a), "EMR_EXTESCAPE");
    metaNames.put(new Integer(0x006b), "EMR_STARTDOC");
    metaNames.put(new Integer(0x006c), "EMR_SMALLTEXTOUT");
    metaNames.put(new Integer(0x006d), "EMR_FORCEUFIMAPPING");
    metaNames.put(new Integer(0x006e), "EMR_NAMEDESCAPE");
    metaNames.put(new Integer(0x006f), "EMR_COLORCORRECTPALETTE");
    metaNames.put(new Integer(0x0070), "EMR_SETICMPROFILEA");
    metaNames.put(new Integer(0x0071), "EMR_SETICMPROFILEW");
    metaNames.put(new Integer(0x0072), "EMR_ALPHABLEND");
    metaNames.put(new Integer(0x0073), "EMR_ALPHADIBBLEND");
    metaNames.put(new Integer(0x0074), "EMR_TRANSPARENTBLT");
    metaNames.put(new Integer(0x0075), "EMR_TRANSPARENTDIB");
    metaNames.put(new Integer(0x0076), "EMR_GRADIENTFILL");
    metaNames.put(new Integer(0x0077), "EMR_SETLINKEDUFIS");
    metaNames.put(new Integer(0x0078), "EMR_SETTEXTJUSTIFICATION");
  }



  /********************************************************************************************************
  *
  * Use constructor for initialization.
  *
  * @param int emfRecordFunction
  * @param int emfRecordSize
  * @param int[] emfBytesForParams
  * @param int[] completeBytes
  *
  ********************************************************************************************************/
  public EMFRecord(int emfRecordFunction, int emfRecordSize, int[] emfBytesForParams, int[] completeBytes) {
    // Defaults come first and are then overwritten; position stays 0, so the first pull starts at
    // parameter byte 0.
    makeDefaultSettings();

    this.emfRecordFunction = emfRecordFunction;
    this.emfRecordSize = emfRecordSize;
    this.emfBytesForParams = emfBytesForParams;
    this.completeBytes = completeBytes;
  }


  /********************************************************************************************************
  *
  * Initialize all global variables.
  *
  ********************************************************************************************************/
  private void makeDefaultSettings() {
    this.emfRecordFunction = 0x00;
    this.emfRecordSize = 0;
    this.emfBytesForParams = null;
    // The cursor is reset only here, so a record's parameters can be read through once; no shown
    // method moves it back.
    this.position = 0;
  }


  /********************************************************************************************************
  *
  * Returns upcoming numbers.
  *
  * @param int Bytes
  * @return Value resulting from bytes in little-endian order
  * @throws WMFException
  *
  ********************************************************************************************************/
  private int pullVal(int Bytes) throws WMFException {
    String string = new String();
    int Value = 0;
    int add = 0;


    try {
      // Read the specified number of bytes from the record parameters
      for (int i=0; i<Bytes; i++)
      {
        // Each byte is shifted into place least significant first: bytes 0x34 then 0x12 give
        // 0x1234 = 4660. The scanner stores each byte as a value from 0 to 255, so a four-byte
        // read with a top byte of 0x80 or more wraps to a negative int.
        Value += emfBytesForParams[position++] << (i*8);
      }
    } catch (Exception e) {
      // Reading past the end of the parameter array lands here, so a record too short for the
      // fields a caller pulls surfaces as a WMFException that reports the position reached.
      throw new WMFException("Not enough parameters in wmf record at position " + position + ".");
    }

    return(Value);
  }


  /********************************************************************************************************
  *
  * Return byte specified in the emf-parameters
  *
  * @return int Read Byte from emf-parameters
  * @throws WMFException
  *
  *******************************************************************************************************/
  public int pullByte() throws WMFException {
    // One byte, giving a value from 0 to 255, and advances the cursor by one.
    return pullVal(1);
  }


  /********************************************************************************************************
  *
  * Return Word specified in the emf-parameters
  *
  * @return Value resulting from bytes in little-endian order
  * @throws WMFException
  *
  *******************************************************************************************************/
  public int pullWord() throws WMFException {
    // Two bytes, giving an unsigned value from 0 to 65535, and advances the cursor by two.
    return pullVal(2);
  }


  /********************************************************************************************************
  *
  * Return Signed Word specified in the emf-parameters
  *
  * @return Value resulting from bytes in little-endian order, sign-extended
  * @throws WMFException
  *
  *******************************************************************************************************/
  public int pullSignedWord() throws WMFException {
    int value = pullVal(2);

    // Sign extension fills the upper 16 bits when bit 15 is set: 0xFFFE becomes -2, while 0x7FFF
    // stays 32767.
    if ((value & 0x8000) == 0x8000)
    {
      value = value | 0xffff0000;
    }

    return value;
  }


  /********************************************************************************************************
  *
  * Return DWord specified in the emf-parameters
  *
  * @return Value resulting from bytes in little-endian order
  * @throws WMFException
  *
  *******************************************************************************************************/
  public int pullDWord() throws WMFException {
    // Four bytes fill the whole int, so values with the top bit set are negative, e.g. FF FF FF FF
    // gives -1.
    return pullVal(4);
  }


  /********************************************************************************************************
  *
  * Return emf-function
  *
  ********************************************************************************************************/
  public int getFunction() {
    // EMFParser.parse compares this value with the end-of-file code to stop its loop.
    return ((int) emfRecordFunction);
  }


  /********************************************************************************************************
  *
  * Return all bytes of the record
  *
  ********************************************************************************************************/
  public int[] getCompleteBytes() {
    // Returns the array itself, not a copy, so a caller that changes it also changes this record's
    // stored bytes.
    return this.completeBytes;
  }


  /********************************************************************************************************
  *
  * Return String representing record.
  *
  *******************************************************************************************************/
  @Override
  public String toString() {
    String name = null;
    // The lookup returns null when the code is not in the table, which selects the unknown branch
    // below.
    name = metaNames.get(new Integer(emfRecordFunction));

    String result;

    if (name != null) {
      result = "function: " + name +
               "   wmfRecordSize:" + emfRecordSize;
    } else {
      // The unknown branch prints the code in decimal, e.g. code 0x100 prints number=256.
      result = "function: unknown: number=" + ((int) emfRecordFunction) +
               "   wmfRecordSize:" + emfRecordSize;
    }

    return result;
  }
}
