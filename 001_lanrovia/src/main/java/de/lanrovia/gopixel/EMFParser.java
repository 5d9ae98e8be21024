/*
 * Reads an EMF image from a file name or an input stream and hands its content to overridable
 * hooks. Each constructor stores one source; parseHeader opens an EMFScanner, reads only the
 * header and closes it again. parse opens a new scanner, demands a valid header, then calls
 * processEMFHeader, initializeProcessing, processRecord once per record and finishProcessing, in
 * that order. The header kept in emfHeader feeds getWidth and getHeight. The getScaled helpers
 * multiply by scaleFactor. A failing record is printed and flagged in troublingRecordFound rather
 * than ending the parse.
 */
package de.lanrovia.gopixel;

import java.io.InputStream;

public class EMFParser
{
  /**
   * Checked first by parse and parseHeader; when it is set, inStream is ignored.
   */
  protected String emfFileName;
  /**
   * Read only when emfFileName is null.
   */
  protected InputStream inStream;
  /**
   * Replaced by a new scanner at the start of every parse or parseHeader call.
   */
  protected EMFScanner emfScanner;
  /**
   * Set only when a header scan succeeds, so it stays null after a failed first scan and getWidth
   * and getHeight then return 0.
   */
  protected EMFHeader emfHeader;
  /**
   * The record being handled; processRecord and subclass hooks read it from here instead of
   * receiving it as a parameter.
   */
  protected EMFRecord emfRecord;
  
  /**
   * Incremented before each record is handed to processRecord, so the first record is number 1.
   */
  protected int recordNumber;
  
  /**
   * Multiplier for the getScaled methods; with the default of 1 they return the input, rounded for
   * the int forms.
   */
  protected float scaleFactor;
  
  /**
   * Set to true by parse when a record or the record loop throws; nothing shown sets it back to
   * false.
   */
  protected boolean troublingRecordFound = false;

  /*******************************************************************************************************
  *
  * Constructor
  *
  * @param String emfFileName
  * @throws EMFException
  *
  *******************************************************************************************************/
  public EMFParser(String emfFileName) throws EMFException {
    // Defaults are set first so that the assignment below is not overwritten.
    makeDefaultSettings();
    this.emfFileName = emfFileName;
  }


  /*******************************************************************************************************
  *
  * Constructor
  *
  * @param InputStream inStream
  * @throws EMFException
  *
  *******************************************************************************************************/
  public EMFParser(InputStream inStream) throws EMFException {
    makeDefaultSettings();
    this.inStream = inStream;
  }


  /*******************************************************************************************************
  *
  * Initialize variables
  *
  *******************************************************************************************************/
  private void makeDefaultSettings() {
    emfFileName = null;
    inStream = null;
    emfScanner =  null;
    emfRecord = null;

    // Neutral scale: getScaledInt(7.4f) gives 7 until a subclass changes the factor.
    scaleFactor = 1f;

    recordNumber = 0;
  }


  /*******************************************************************************************************
  *
  * Scale length/width value
  *
  * @param float value
  * @return float
  *
  *******************************************************************************************************/
  public float getScaled(float value) {
    return scaleFactor * value;
  }


  /*******************************************************************************************************
  *
  * Scale length/width value
  *
  * @param float value
  * @return int
  *
  *******************************************************************************************************/
  public int getScaledInt(float value) {
    // Adding 0.5 before the cast rounds half up for positive results: with factor 1, 2.5 gives 3
    // and 2.4 gives 2. For negative results the cast truncates toward zero, so -2.6 gives -2.
    return (int)((scaleFactor * value) + 0.5);
  }

  /*******************************************************************************************************
  *
  * Scale length/width value
  *
  * @param int value
  * @return int
  *
  *******************************************************************************************************/
  public int getScaledInt(int value) {
    return (int)((scaleFactor * value) + 0.5);
  }

  /*******************************************************************************************************
  *
  * Parse only header
  *
  * @throws EMFException
  * @return boolean
  *
  *******************************************************************************************************/
  public boolean parseHeader() throws EMFException {
    int headerPlaceableLength = 0;


    // The file name wins when it is set; otherwise the stored stream is wrapped.
    if (this.emfFileName != null) {
      emfScanner =  new EMFScanner(this.emfFileName);
    } else {
      emfScanner =  new EMFScanner(this.inStream);
    }

    boolean result;
    // The finally block closes the scanner even when the scan throws; the result is false when the
    // data does not begin with an EMF header record.
    try {
      result = parseEMFHeader();
    } finally {
      emfScanner.close();
    }

    return result;
  }


  /*******************************************************************************************************
  *
  * Get height of image (header height divided by 100)
  *
  * @return int
  *
  *******************************************************************************************************/
  public int getHeight() {
    int height = 0;

    if (emfHeader != null) {
      // Integer division truncates, e.g. 21059 gives 210. The value stays available after close(),
      // since the header reference is kept.
      height = emfHeader.getHeight() / 100;
    }

    return height;
  }


  /*******************************************************************************************************
  *
  * Get width of image (header width divided by 100)
  *
  * @return int
  *
  *******************************************************************************************************/
  public int getWidth() {
    int width = 0;

    if (emfHeader != null) {
      // Same truncating division as the height, e.g. 29700 gives 297.
      width = emfHeader.getWidth() / 100;
    }

    return width;
  }


  /*******************************************************************************************************
  *
  * Parses EMF and runs processRecord() for each EMF record
  *
  * @throws EMFException
  *
  *******************************************************************************************************/
  public void parse() throws EMFException {
    // open emf file
    if (this.emfFileName != null) {
      emfScanner =  new EMFScanner(this.emfFileName);
    } else {
      emfScanner =  new EMFScanner(this.inStream);
    }
    
    
    // parse emf header
    boolean headerScanned = false;
    try {
      // An invalid header becomes an exception here, whereas parseHeader only returns false.
      if (!parseEMFHeader()) {
        throw new EMFException("Invalid header in emf-file.");
      }
      headerScanned = true;
    } finally {
      // Closes only on failure; on success the scanner must stay open for the record loop below.
      if (!headerScanned) {
        emfScanner.close();
      }
    }
    
    
    // process emf header
    processEMFHeader();
    
    
    // initialize processing
    initializeProcessing();

  
    // scan
    try {
      // The loop ends when readNextRecord returns false (a record with function 0), after an
      // end-of-file record is processed, or when reading throws, which the outer catch handles.
      while (emfScanner.readNextRecord()) {
        // process record
        try {
          // get emf-record
          recordNumber++;
          // The record is stored in the field before the hook runs, because processRecord reads it
          // from there.
          emfRecord = emfScanner.getRecord();

          // run overridable method
          processRecord();
          
          // Checked after processRecord so the hook still sees the end-of-file record.
          if (emfRecord.getFunction() == 0x0e /* EMR_EOF */) {
            break;
          }
        } catch (Exception ex) {
          // A failure inside one record is printed and flagged, and the loop carries on with the
          // next record.
          ex.printStackTrace();
          
          troublingRecordFound = true;
        }
      }
      emfScanner.close();
    } catch (Exception ex) {
      // Reached when the scanner itself fails, e.g. on truncated data or a record size below 8.
      // Records already processed are kept, and finishProcessing still runs.
      ex.printStackTrace();

      troublingRecordFound = true;

      emfScanner.close();
    }

    // finish processing
    finishProcessing();
  }


  /*******************************************************************************************************
  *
  * Parse the emf-header
  *
  * @return boolean
  * @throws EMFException
  *
  *******************************************************************************************************/
  private boolean parseEMFHeader() throws EMFException  {
    // The header is stored only on success, so a failed scan leaves any earlier header in place.
    boolean result = emfScanner.scanEMFHeader();

    if (result) {
      emfHeader = emfScanner.getEMFHeader();
    }

    return result;
  }


  /*******************************************************************************************************
  *
  * Hook to be overridden by subclasses
  *
  *******************************************************************************************************/
  protected void processEMFHeader() {
  }


  /*******************************************************************************************************
  *
  * Hook to be overridden by subclasses
  *
  * @throws EMFException
  *
  *******************************************************************************************************/
  protected void processRecord() throws EMFException {
    // The default hook prints each record's name or code and its size to standard output.
    System.out.println("emfRecord: " + emfRecord.toString());
  }


  /*******************************************************************************************************
  *
  * Hook to be overridden by subclasses
  *
  *******************************************************************************************************/
  protected void initializeProcessing() {
  }


  /*******************************************************************************************************
  *
  * Hook to be overridden by subclasses
  *
  * @throws EMFException
  *
  *******************************************************************************************************/
  protected void finishProcessing() throws EMFException {
  }


  /*******************************************************************************************************
  *
  * Main method for testing
  *
  * @param String argv[]
  *
  *******************************************************************************************************/
  public static void main(String argv[])
  {
    String emfFileName="/Users/example/Desktop/1.emf";


    try
    {
      // Parses a fixed file with the default hooks, which print every record.
      EMFParser emfParser = new EMFParser(emfFileName);
      emfParser.parse();
    } catch (Exception ex) {
      System.out.println("\n\n");
      System.out.println("Error in EMFParser:main");
      System.out.println("-----------------------");
      ex.printStackTrace();
    }
  }
}
