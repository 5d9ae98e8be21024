/*
 * Works out the type, pixel size, resolution and physical size of an image held as a file
 * location, a byte array or a one-char-per-byte string, and offers static helpers that set the
 * resolution stored in PNG or JPEG bytes and strip the placeable header from WMF bytes. The
 * constructor guesses a type from the location's ending, obtains the data (reading the location
 * itself when neither string nor bytes are given), then runs analyzeType, which tries the format
 * checks in a fixed order until one recognizes the data. Each successful check fills the shared
 * size and resolution fields that the getters and toString report. The static rewrite methods use
 * no instance state.
 */
package de.lanrovia.util.graphics;

import com.sun.jimi.core.encoder.png.PNGChunkUtil;

import de.lanrovia.gopixel.EMFParser;
import de.lanrovia.gopixel.WMFInfoParser;
import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.Units;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

public class ImageInformation{


    /**
     * Type codes stored in imageTypeFromImage and imageTypeFromEnding; they also index
     * fileEndingsTable, so their values must stay 0 to 6 in this order.
     */
    public static final int kIMAGE_UNKNOWN = 0;
    public static final int kIMAGE_GIF     = 1;
    public static final int kIMAGE_PNG     = 2;
    public static final int kIMAGE_JPG     = 3;
    public static final int kIMAGE_WMF     = 4;
    public static final int kIMAGE_PICT    = 5;
    public static final int kIMAGE_EMF     = 6;


    /**
     * Lower-case ending per type code, looked up by a kIMAGE_ value; kIMAGE_PICT (5) gives "pict".
     * The constructor also accepts "jpeg", which has no entry here.
     */
    public static String[] fileEndingsTable =
        new String[] {"unknown", "gif", "png", "jpg", "wmf", "pict", "emf"};

    

    /**
     * Receives the toString summary after each successful format check, and a message when a PICT
     * is not version 2.0.
     */
    private LogSource logger;

    /**
     * Location given to the constructor; used for the ending guess and by readImage, and opened as
     * a URL by the WMF and EMF checks.
     */
    private String locationURL = null;

    /**
     * Image data as one char per byte; the GIF, PNG, JPEG and PICT checks read only this and
     * return false when it is null, so data handed over only as bytes is examined by the WMF and
     * EMF checks alone.
     */
    private String imageString = null;

    /**
     * Raw bytes from the constructor; kept only when no string was given, and returned as the same
     * array by getImageAsBytes.
     */
    private byte[] imageBytes = null;
    
    /**
     * Starts empty; analyzeType and checkForPICT append to it, while a failed readImage replaces
     * it with the exception's message.
     */
    private String errorMessage = "";

    /**
     * Dots per inch assumed where the format gives none: for every GIF, and for a JPEG whose APP0
     * has no dpi or dpcm unit.
     */
    private int defaultResolution = 72;


    /**
     * True once data is present; the PNG check clears it when the signature matches but no IHDR
     * size is found.
     */
    private boolean imageRead = false;

    /**
     * -1 means the width is not known: before any check, for EMF, and for WMF without a placeable
     * header.
     */
    private int imagePixelWidthFromImage = -1;

    private int imagePixelHeightFromImage = -1;

    /**
     * Starts true; set false when a density is found, and by the GIF and PICT checks, although GIF
     * only takes defaultResolution.
     */
    private boolean noDensityDefinedInImage = true;
    
    /**
     * Horizontal dots per inch: 72 until a check sets it, 0 for PNG or JPEG without a usable
     * density, -1 for EMF and for WMF without a placeable header.
     */
    private int resolutionXdpi = 72;

    private int resolutionYdpi = 72;

    /**
     * Physical width, computed from pixels and resolution or taken from the metafile parsers; 0.0
     * where it cannot be worked out.
     */
    private double imageWidthFromImage_inInch = 0.0;

    private double imageHeightFromImage_inInch = 0.0;


    /**
     * Result of analyzeType; false when no data was obtained or no check recognized it.
     */
    private boolean imageTypeFromImageAnalyzed = false;
    

    /**
     * Type code from the content; kIMAGE_UNKNOWN unless a check recognized the data.
     */
    private int imageTypeFromImage = kIMAGE_UNKNOWN;


    /**
     * Type code guessed from the location's ending by the constructor, independent of the content
     * check.
     */
    private int imageTypeFromEnding = kIMAGE_UNKNOWN;





    /**
     * Shared by all instances for the inch-to-twip getters.
     */
    private static UnitConverter unitConverter = new UnitConverter();






    /**
     * Guesses the type from the ending, takes the data, then analyzes it. The ending is the text
     * after the last '.' in the whole location, so "pics.v2/photo" yields "v2/photo" and stays
     * kIMAGE_UNKNOWN, while "Photo.JPEG " becomes "jpeg" after trim and lower-casing. A non-null
     * string wins over bytes, so passing both keeps only the string; passing neither makes the
     * constructor read locationURL itself.
     */
    public ImageInformation(String ilocationURL, byte[] iimageBytes,
        String iimageString, int idefaultResolution, LogSource ilogger){

        logger = ilogger;

        locationURL = ilocationURL;

        defaultResolution = idefaultResolution;


        // A null location leaves the ending type at kIMAGE_UNKNOWN.
        if(locationURL != null){
            int index = locationURL.lastIndexOf('.');
            if(index > -1){

                String ending = locationURL.substring(index + 1).trim().toLowerCase();
                // A trailing dot gives an empty ending.
                if(ending.equals("")){
                    imageTypeFromEnding = kIMAGE_UNKNOWN;
                }
                else if(ending.equals("gif")){
                    imageTypeFromEnding = kIMAGE_GIF;
                }
                else if(ending.equals("png")){
                    imageTypeFromEnding = kIMAGE_PNG;
                }
                else if(ending.equals("jpg") || ending.equals("jpeg")){
                    imageTypeFromEnding = kIMAGE_JPG;
                }
                else if(ending.equals("wmf")){
                    imageTypeFromEnding = kIMAGE_WMF;
                }
                else if(ending.equals("pict")){
                    imageTypeFromEnding = kIMAGE_PICT;
                }
                else if(ending.equals("emf")){
                    imageTypeFromEnding = kIMAGE_EMF;
                }
                else{
                    imageTypeFromEnding = kIMAGE_UNKNOWN;
                }
            }
        }


        // Neither form was given, so the data must come from the location; imageRead then follows
        // whether that read worked.
        if(iimageString == null && iimageBytes == null){
            imageRead = readImage();
        }
        else if(iimageString != null){
            imageString = iimageString;
            imageRead = true;
        }
        else if(iimageBytes != null){
            imageBytes = iimageBytes;
            imageRead = true;
        }


        // Type analysis needs data, so it runs only after a successful read or hand-over.
        if(imageRead){
            imageTypeFromImageAnalyzed = analyzeType();
        }
        else{
            imageTypeFromImageAnalyzed = false;
        }

    }




    /**
     * Reads the whole location through DiskFile one byte at a time, storing each byte as one char
     * of value 0 to 255 in imageString, which the header checks then index by byte offset. Returns
     * false with no error message when the location is null or empty. On any exception it closes
     * the stream, clears the string, stores the exception's message as errorMessage and returns
     * false; the constructor then sets imageRead from that result.
     */
    private boolean readImage(){

        boolean successfullyRead = false;

        if(locationURL != null && locationURL.length() > 0){

            StringBuffer sb = new StringBuffer();
            InputStream is = null;
            try{
                DiskFile diskFile = new DiskFile(locationURL);
                is = diskFile.getInputStream(true);

                int i;
                while((i = is.read()) >= 0){
                    sb.append((char)i);
                }
                // Cleared after closing so the catch block only closes a stream that is still
                // open.
                is.close();
                is = null;
                imageString = sb.toString();
                successfullyRead = true;
            }
            catch(Exception e){
                if(is != null){ try{ is.close(); } catch(Exception ce){} }
                imageTypeFromImage = kIMAGE_UNKNOWN;
                imageRead = false;
                errorMessage = e.getMessage();
                imageString = null;
                return false;
            }

        }
        return successfullyRead;

    }





    /**
     * Runs the checks in the order GIF, PNG, JPEG, WMF, EMF, PICT and returns at the first that
     * succeeds, so a later check never overwrites the fields of an earlier match. The WMF and EMF
     * checks open locationURL again when it is set, so they see the location's content even where
     * a string was handed over.
     */
    private boolean analyzeType(){

        boolean successfullyRetrieved = false;

        if(! imageRead)
            return false;

        if(imageString == null && imageBytes == null)
            return false;




        successfullyRetrieved = checkForGIF();
        if(successfullyRetrieved)
            return successfullyRetrieved;


        successfullyRetrieved |= checkForPNG();
        if(successfullyRetrieved)
            return successfullyRetrieved;


        successfullyRetrieved |= checkForJPEG();
        if(successfullyRetrieved)
            return successfullyRetrieved;


        successfullyRetrieved |= checkForWMF();

        if(successfullyRetrieved)
            return successfullyRetrieved;


        successfullyRetrieved |= checkForEMF();

        if(successfullyRetrieved)
            return successfullyRetrieved;


        successfullyRetrieved |= checkForPICT();
        if(successfullyRetrieved)
            return successfullyRetrieved;

        // Appended rather than assigned, so a PICT version message recorded just before stays in
        // front of it.
        errorMessage += "unknown or unsupported image file type";

        return successfullyRetrieved;

    }

    


    /**
     * Reads a PICT version 2 header that follows a 512-byte file header, taking each 16-bit value
     * big-endian from two chars. Offsets 10-11 after that header must hold the version opcode
     * 0x0011 and 12-13 the identifier 0x02FF; otherwise it returns false, logging and recording a
     * message only for a wrong version. Resolution comes from the integer halves of the
     * fixed-point values at 20 and 24, the size from the rectangle at 28 to 35. A string too short
     * for these reads throws inside the try and yields false.
     */
    private boolean checkForPICT(){

        boolean successfullyRetrieved = false;

        // skip the 512 byte file header
        int position = 512;

        if(imageString == null)
            return successfullyRetrieved;


        try{

            // Adding position makes these string offsets 522 and on.
            char marker1 = imageString.charAt(10+position);
            char marker2 = imageString.charAt(11+position);

            char versionMajor = imageString.charAt(12+position);
            char versionMinor = imageString.charAt(13+position);

            // version opcode
            if(((marker1<<8)+(marker2<<0)) != 0x0011){
                return successfullyRetrieved;
            }

            // version 2 identifier
            if(((versionMajor<<8)+(versionMinor<<0)) != 0x02FF){
                logger.message(-199,
                    "only PICT format Version 2.0 is supported - cannot handle image '"+locationURL+"'");
                errorMessage += "only PICT format Version 2.0 is supported - cannot handle image '"+
                    locationURL+"'\n";
                return successfullyRetrieved;
            }

            char pictXResLowWord1 = imageString.charAt(20+position);
            char pictXResLowWord2 = imageString.charAt(21+position);
            char pictXResFraction1 = imageString.charAt(22+position);
            char pictXResFraction2 = imageString.charAt(23+position);

            // The fraction word does not enter the result, so an integer word 0x0048 gives 72 dpi
            // whatever its fraction.
            resolutionXdpi = (pictXResLowWord1<<8)+(pictXResLowWord2<<0);

            char pictYResLowWord1 = imageString.charAt(24+position);
            char pictYResLowWord2 = imageString.charAt(25+position);
            char pictYResFraction1 = imageString.charAt(26+position);
            char pictYResFraction2 = imageString.charAt(27+position);

            resolutionYdpi = (pictYResLowWord1<<8)+(pictYResLowWord2<<0);


            char marker8 = imageString.charAt(28+position);
            char marker9 = imageString.charAt(29+position);
            char marker10 = imageString.charAt(30+position);
            char marker11 = imageString.charAt(31+position);
            char marker12 = imageString.charAt(32+position);
            char marker13 = imageString.charAt(33+position);
            char marker14 = imageString.charAt(34+position);
            char marker15 = imageString.charAt(35+position);

            // The rectangle is top, left, bottom, right; with top 0 and bottom 0x01E0 the height
            // is 480 pixels, and the width below is right minus left.
            imagePixelHeightFromImage =
                ((marker12<<8)+(marker13<<0)) - ((marker8<<8)+(marker9<<0));

            imagePixelWidthFromImage =
                ((marker14<<8)+(marker15<<0)) - ((marker10<<8)+(marker11<<0));

            imageTypeFromImage = kIMAGE_PICT;

            noDensityDefinedInImage = false;
            // Example: 640 pixels at 72 dpi gives 8.89 inches.
            imageWidthFromImage_inInch =
                ((double)imagePixelWidthFromImage) / resolutionXdpi;
            imageHeightFromImage_inInch =
                ((double)imagePixelHeightFromImage) / resolutionYdpi;

            logger.message(-200, this);

            successfullyRetrieved = true;
            imageRead = true;
            return successfullyRetrieved;

        }
        catch(Exception e){
            return successfullyRetrieved;
        }

    }






    /**
     * Recognizes data starting with "GIF" and reads the logical screen width and height from
     * offsets 6 to 9, each as two little-endian bytes. Both resolutions become defaultResolution
     * and the inch size follows from it.
     */
    private boolean checkForGIF(){

        boolean successfullyRetrieved = false;

        if(imageString == null)
            return successfullyRetrieved;


        if(imageString.startsWith("GIF")){

            char widthChar1 = imageString.charAt(6);
            char widthChar2 = imageString.charAt(7);
            char heightChar1 = imageString.charAt(8);
            char heightChar2 = imageString.charAt(9);

            // Low byte first: chars 0x40 and 0x01 give 0x40 + 0x100 = 320 pixels.
            int imageWidthFromImage_inPixelCalc = ((widthChar1<<0)+(widthChar2<<8));
            int imageHeightFromImage_inPixelCalc = ((heightChar1<<0)+(heightChar2<<8));


            imageTypeFromImage = kIMAGE_GIF;

            imagePixelWidthFromImage = imageWidthFromImage_inPixelCalc;
            imagePixelHeightFromImage = imageHeightFromImage_inPixelCalc;

            resolutionXdpi = defaultResolution;
            resolutionYdpi = defaultResolution;

            // Set false although the resolution is only the default, so isNoDensityDefinedInImage
            // reports false for every recognized GIF.
            noDensityDefinedInImage = false;
            imageWidthFromImage_inInch = ((double)imagePixelWidthFromImage) / resolutionXdpi;
            imageHeightFromImage_inInch = ((double)imagePixelHeightFromImage) / resolutionYdpi;

            logger.message(-200, this);


            imageRead = true;
            successfullyRetrieved = true;

        }

        return successfullyRetrieved;

    }





    /**
     * After the 8-byte PNG signature, walks the chunks, each a 4-byte big-endian data length, a
     * 4-byte type, the data and a 4-byte CRC. IHDR gives width and height; the walk stops at pHYs
     * or IEND, or when a read runs past the end of the string, which the catch turns into the end
     * of the loop. The data counts as PNG only when IHDR was read; otherwise the type and pixel
     * fields are reset and imageRead becomes false.
     */
    private boolean checkForPNG(){

        boolean successfullyRetrieved = false;

        if(imageString == null)
            return successfullyRetrieved;


        // The eight-byte PNG signature, compared against the unsigned byte values readImage stores
        // as chars.
        if(imageString.length() >= 8 &&
            imageString.charAt(0) == (char)0x89 &&
            imageString.charAt(1) == 0x50 &&
            imageString.charAt(2) == 0x4e &&
            imageString.charAt(3) == 0x47 &&
            imageString.charAt(4) == 0x0d &&
            imageString.charAt(5) == 0x0a &&
            imageString.charAt(6) == 0x1a &&
            imageString.charAt(7) == 0x0a){


               int imageWidth = -1;
               int imageHeight = -1;

               boolean noBreak_png = true;

               noDensityDefinedInImage = true;
               int res_x_ = 0;
               int res_y_ = 0;


               // The first chunk starts right after the signature.
               int file_pos_png = 8;

               while(noBreak_png){


               try{

                   // Each char is narrowed to a byte and masked back to 0 to 255 before shifting,
                   // building the big-endian length.
                   byte dataByte0 = (byte)imageString.charAt(file_pos_png++);
                   byte dataByte1 = (byte)imageString.charAt(file_pos_png++);
                   byte dataByte2 = (byte)imageString.charAt(file_pos_png++);
                   byte dataByte3 = (byte)imageString.charAt(file_pos_png++);

                   int data_in_block = ((dataByte0 & 0xff) << 24) | ((dataByte1 & 0xff) << 16) |
                       ((dataByte2 & 0xff) << 8) | ((dataByte3 & 0xff));


                   dataByte0 = (byte)imageString.charAt(file_pos_png++);
                   dataByte1 = (byte)imageString.charAt(file_pos_png++);
                   dataByte2 = (byte)imageString.charAt(file_pos_png++);
                   dataByte3 = (byte)imageString.charAt(file_pos_png++);

                   int chunkHeader = ((dataByte0 & 0xff) << 24) | ((dataByte1 & 0xff) << 16) |
                       ((dataByte2 & 0xff) << 8) | ((dataByte3 & 0xff));

                   // Start of the chunk data; the jump at the end of the loop is measured from
                   // here, so reading fields inside a case does not disturb it.
                   int header_on = file_pos_png;

                   switch(chunkHeader){

                   case 0x49484452: // IHDR

                       dataByte0 = (byte)imageString.charAt(file_pos_png++);
                       dataByte1 = (byte)imageString.charAt(file_pos_png++);
                       dataByte2 = (byte)imageString.charAt(file_pos_png++);
                       dataByte3 = (byte)imageString.charAt(file_pos_png++);

                       imageWidth = ((dataByte0 & 0xff) << 24) | ((dataByte1 & 0xff) << 16) |
                           ((dataByte2 & 0xff) << 8) | ((dataByte3 & 0xff));

                       dataByte0 = (byte)imageString.charAt(file_pos_png++);
                       dataByte1 = (byte)imageString.charAt(file_pos_png++);
                       dataByte2 = (byte)imageString.charAt(file_pos_png++);
                       dataByte3 = (byte)imageString.charAt(file_pos_png++);

                       imageHeight = ((dataByte0 & 0xff) << 24) | ((dataByte1 & 0xff) << 16) |
                           ((dataByte2 & 0xff) << 8) | ((dataByte3 & 0xff));

                       break;



                   case 0x70485973: // pHYs

                       dataByte0 = (byte)imageString.charAt(file_pos_png++);
                       dataByte1 = (byte)imageString.charAt(file_pos_png++);
                       dataByte2 = (byte)imageString.charAt(file_pos_png++);
                       dataByte3 = (byte)imageString.charAt(file_pos_png++);

                       res_x_ = ((dataByte0 & 0xff) << 24) | ((dataByte1 & 0xff) << 16) |
                           ((dataByte2 & 0xff) << 8) | ((dataByte3 & 0xff));

                       dataByte0 = (byte)imageString.charAt(file_pos_png++);
                       dataByte1 = (byte)imageString.charAt(file_pos_png++);
                       dataByte2 = (byte)imageString.charAt(file_pos_png++);
                       dataByte3 = (byte)imageString.charAt(file_pos_png++);

                       res_y_ = ((dataByte0 & 0xff) << 24) | ((dataByte1 & 0xff) << 16) |
                           ((dataByte2 & 0xff) << 8) | ((dataByte3 & 0xff));

                       noDensityDefinedInImage = false;
                       // Unit byte 1 means pixels per metre.
                       char unitSpecifier = imageString.charAt(file_pos_png++);

                       // A zero count, or a negative one from a value above 0x7FFFFFFF read as
                       // int, is handled like a missing density.
                       if(res_x_ < 1 || res_y_ < 1){
                           res_x_ = 0;
                           res_y_ = 0;
                           unitSpecifier = 0x00;
                           noDensityDefinedInImage = true;
                       }
                       // unit 0: only the aspect ratio is given
                       if(unitSpecifier == 0){
                           noDensityDefinedInImage = true;
                           res_x_ = 0;
                           res_y_ = 0;
                       }

                       // pHYs ends the walk, as the PNG format puts IHDR first and it has been
                       // read by now.
                       noBreak_png = false;
                       break;

                   case 0x49454E44: // IEND

                       noBreak_png = false;
                       break;

                   default:
                       break;
                   }

                   // Skips data and CRC: a 13-byte IHDR whose data starts at 16 puts the next
                   // chunk at 16 + 13 + 4 = 33.
                   file_pos_png = header_on + data_in_block + 4;


                   }

                   catch(Exception e){
                       // Running off the end of the string ends the walk; any size found so far is
                       // still used below.
                       noBreak_png = false;
                   }


                   }


                   if(imageWidth != -1 && imageHeight != -1){

                       imageTypeFromImage = kIMAGE_PNG;

                       imagePixelWidthFromImage = imageWidth;
                       imagePixelHeightFromImage = imageHeight;
                       // Without density the resolutions and inch sizes become 0 rather than
                       // defaultResolution.
                       if(noDensityDefinedInImage){
                           resolutionXdpi = 0;
                           resolutionYdpi = 0;
                           imageWidthFromImage_inInch = 0;
                           imageHeightFromImage_inInch = 0;
                       }
                       else{
                           // pixels per metre to dpi
                           resolutionXdpi = Math.round(res_x_ * 0.0254f);
                           // Example: 2835 pixels per metre times 0.0254 is 72.009, rounded to 72
                           // dpi.
                           resolutionYdpi = Math.round(res_y_ * 0.0254f);
                           imageWidthFromImage_inInch = ((double)imagePixelWidthFromImage) /
                               resolutionXdpi;
                           imageHeightFromImage_inInch = ((double)imagePixelHeightFromImage) /
                               resolutionYdpi;
                       }
                       logger.message(-200, this);


                       imageRead = true;
                       successfullyRetrieved = true;

                   } else{


                       // Signature matched but no IHDR was read; isImageRead then reports false
                       // unless a later check sets imageRead again.
                       imageTypeFromImage = kIMAGE_UNKNOWN;

                       imagePixelWidthFromImage = -1;
                       imagePixelHeightFromImage = -1;

                       imageRead = false;
                       successfullyRetrieved = false;
                   }

               }

               return successfullyRetrieved;

    }





    /**
     * Stores the low 8 bits of value.
     */
    private static void writebyte(byte[] data, int index, int value){
        data[index] = (byte) value;
    }

      /**
       * Big-endian 16-bit write: 300 becomes 0x01, 0x2C.
       */
      private static void write2bytes(byte[] data, int index, int value){
           data[index]   = (byte)((value >> 8) & 0xFF);
           data[index+1] = (byte)((value) & 0xFF);
      }

      /**
       * Big-endian 32-bit write as PNG chunk fields need: 2834 becomes 00 00 0B 12.
       */
      private static void write4bytes(byte[] data, int index, int value){
           data[index]   = (byte)((value >> 24) & 0xFF);
           data[index+1] = (byte)((value >> 16) & 0xFF);
           data[index+2] = (byte)((value >> 8) & 0xFF);
           data[index+3] = (byte)(value & 0xFF);
      }


     /**
      * Runs rewritePNG and appends each resulting byte as one char through a plain cast.
      */
     public static String rewritePNGstring(byte[] filebuffer, int xdpi, int ydpi){
         StringBuffer strbuf = new StringBuffer();
         byte[] newbuffer = rewritePNG(filebuffer, xdpi, ydpi);
         for(int i = 0; i < newbuffer.length; i++) {
             strbuf.append((char)newbuffer[i]);
         }
         newbuffer = null;
         return strbuf.toString();
     }



    /**
     * Returns PNG bytes whose resolution is xdpi by ydpi. It walks the chunks like checkForPNG,
     * noting where IHDR and pHYs start, and stops at pHYs or IEND. With a pHYs chunk it copies the
     * file and overwrites that chunk; without one it builds a buffer 21 bytes longer with a new
     * pHYs chunk right after IHDR. Non-PNG input, or PNG whose IHDR was not found, comes back as
     * the same array. A walk error is logged and ends the walk with what was found so far.
     */
    public static byte[] rewritePNG(byte[] filebuffer, int xdpi, int ydpi){

        byte[] newbuffer = null;

        boolean ihdr = false;
        int ihdrPos = 0;
        int ihdrLen = 0;

        boolean phys = false;
        int physPos = 0;
        int physLen = 0;

        // Input shorter than 8 bytes throws here, outside the try.
        if(!(
            filebuffer[0] == (byte) 0x89 &&
            filebuffer[1] == 0x50 &&
            filebuffer[2] == 0x4e &&
            filebuffer[3] == 0x47 &&
            filebuffer[4] == 0x0d &&
            filebuffer[5] == 0x0a &&
            filebuffer[6] == 0x1a &&
            filebuffer[7] == 0x0a
        )){
            return filebuffer;
        }
        int pos = 8;
        boolean noBreak_png = true;
        while(noBreak_png){
            try{
                 int res_x_ = 0;
                 int res_u_ = 0;
                 byte res_unit = 0x01;
                 byte dataByte0 = filebuffer[pos++];
                 byte dataByte1 = filebuffer[pos++];
                 byte dataByte2 = filebuffer[pos++];
                 byte dataByte3 = filebuffer[pos++];
                 int data_in_block = ((dataByte0 & 0xff) << 24) | ((dataByte1 & 0xff) << 16) |
                     ((dataByte2 & 0xff) << 8) | ((dataByte3 & 0xff));
                 dataByte0 = filebuffer[pos++];
                 dataByte1 = filebuffer[pos++];
                 dataByte2 = filebuffer[pos++];
                 dataByte3 = filebuffer[pos++];
                 int chunkHeader = ((dataByte0 & 0xff) << 24) | ((dataByte1 & 0xff) << 16) |
                     ((dataByte2 & 0xff) << 8) | ((dataByte3 & 0xff));
                 int header_on = pos;
                 switch(chunkHeader){
                    case 0x49484452: // IHDR
                        ihdr = true;
                        // Backs up over the length and type fields so ihdrPos is the chunk start;
                        // ihdrLen covers length, type and data, so ihdrPos + ihdrLen + 4 is the
                        // end of its CRC.
                        ihdrPos = header_on - 8;
                        ihdrLen = data_in_block + 8;
                        break;
                    case 0x70485973: // pHYs
                        phys = true;
                        // Also the chunk start, so the rewrite covers length, type, data and CRC.
                        physPos = header_on - 8;
                        physLen = data_in_block;

                        dataByte0 = filebuffer[pos++];
                        dataByte1 = filebuffer[pos++];
                        dataByte2 = filebuffer[pos++];
                        dataByte3 = filebuffer[pos++];
                        res_x_ = ((dataByte0 & 0xff) << 24) | ((dataByte1 & 0xff) << 16) |
                            ((dataByte2 & 0xff) << 8) | ((dataByte3 & 0xff));
                        dataByte0 = filebuffer[pos++];
                        dataByte1 = filebuffer[pos++];
                        dataByte2 = filebuffer[pos++];
                        dataByte3 = filebuffer[pos++];
                        res_u_ = ((dataByte0 & 0xff) << 24) | ((dataByte1 & 0xff) << 16) |
                            ((dataByte2 & 0xff) << 8) | ((dataByte3 & 0xff));
                        res_unit = filebuffer[pos++];
                        noBreak_png = false;
                        break;
                    case 0x49454E44: // IEND
                        noBreak_png = false;
                        break;
                    default: break;
                    }
                    // Next chunk after data and CRC, measured from header_on so the pHYs reads
                    // above do not shift it.
                    pos = header_on + data_in_block + 4;
                    }

                    catch(Exception e){
                        StaticLogger.getLogger().error(
                            "Error in ImageInformation: "+e.getMessage());
                        noBreak_png = false;
                    }
             }

            if(ihdr){

            if(phys){

                // overwrite the existing pHYs chunk in place
                newbuffer = new byte[filebuffer.length];
                // The copy leaves the input array unchanged; the new chunk is 21 bytes, the size
                // of a standard pHYs chunk with its 9 data bytes.
                for(int i=0;i<filebuffer.length;i++){
                   newbuffer[i] = filebuffer[i];
                }
                int physStart = physPos;
                write4bytes(newbuffer, physStart, 0x00000009);
                physStart +=4;
                writebyte(newbuffer, physStart++, 0x70);
                writebyte(newbuffer, physStart++, 0x48);
                writebyte(newbuffer, physStart++, 0x59);
                writebyte(newbuffer, physStart++, 0x73);

                // Dots per inch to pixels per metre, truncated: 72 times 39.37 is 2834.64, giving
                // 2834.
                int res_x_ = (int)(((double)xdpi) * 39.37D);
                write4bytes(newbuffer, physStart, res_x_);
                physStart +=4;
                int res_y_ = (int)(((double)ydpi) * 39.37D);
                write4bytes(newbuffer, physStart, res_y_);
                physStart +=4;
                // Unit 1: the counts are per metre.
                writebyte(newbuffer, physStart++, 0x01);

                // The CRC covers the chunk type and data but not the length, as the PNG format
                // requires.
                PNGChunkUtil crc = new PNGChunkUtil();
                crc.resetCRC();

                crc.updateCRC((byte)0x70);
                crc.updateCRC((byte)0x48);
                crc.updateCRC((byte)0x59);
                crc.updateCRC((byte)0x73);

                crc.updateCRC(res_x_);
                crc.updateCRC(res_y_);
                crc.updateCRC((byte)0x01);

                // The CRC closes the chunk at physPos + 17.
                write4bytes(newbuffer, physStart, crc.getCRC());
            } else{
                // insert a new 21 byte pHYs chunk right after IHDR
                newbuffer = new byte[filebuffer.length+21];
                // Copies up to the end of IHDR's CRC; with IHDR at 8 and 13 data bytes that is
                // bytes 0 to 32.
                for(int i=0;i<ihdrPos+ihdrLen+4;i++){
                   newbuffer[i] = filebuffer[i];
                }
                // In that example the new chunk fills bytes 33 to 53.
                int physStart = ihdrPos+ihdrLen+4;

                write4bytes(newbuffer, physStart, 0x00000009);
                physStart +=4;
                writebyte(newbuffer, physStart++, 0x70);
                writebyte(newbuffer, physStart++, 0x48);
                writebyte(newbuffer, physStart++, 0x59);
                writebyte(newbuffer, physStart++, 0x73);
                int res_x_ = (int)(((double)xdpi) * 39.37D);
                write4bytes(newbuffer, physStart, res_x_);
                physStart +=4;

                int res_y_ = (int)(((double)ydpi) * 39.37D);
                write4bytes(newbuffer, physStart, res_y_);
                physStart +=4;
                writebyte(newbuffer, physStart++, 0x01);
                PNGChunkUtil crc = new PNGChunkUtil();
                crc.resetCRC();
                crc.updateCRC((byte)0x70);
                crc.updateCRC((byte)0x48);
                crc.updateCRC((byte)0x59);
                crc.updateCRC((byte)0x73);
                crc.updateCRC(res_x_);
                crc.updateCRC(res_y_);
                crc.updateCRC((byte)0x01);
                write4bytes(newbuffer, physStart, crc.getCRC());
                // The rest of the file moves 21 bytes later.
                for(int i=ihdrPos+ihdrLen+4;i<filebuffer.length;i++){
                    newbuffer[21+i] = filebuffer[i];
                }
            }
        } else{
            // No IHDR seen: the input array itself comes back.
            newbuffer = filebuffer;
        }

        return newbuffer;

    }








    /**
     * Runs rewriteJPEG and appends each resulting byte as one char; since rewriteJPEG may write
     * into filebuffer, the caller's array can change too.
     */
    public static String rewriteJPEGstring(byte[] filebuffer, int xdpi, int ydpi){
         StringBuffer strbuf = new StringBuffer();
         byte[] newbuffer = rewriteJPEG(filebuffer, xdpi, ydpi);
         for(int i = 0; i < newbuffer.length; i++){
             strbuf.append((char)newbuffer[i]);
         }
         newbuffer = null;
         return strbuf.toString();
    }



    /**
     * Sets the density of JPEG bytes starting with the FF D8 marker to xdpi by ydpi in dots per
     * inch. When an APP0 marker directly follows, it takes the JFIF layout as given and writes
     * unit and densities at offsets 13 to 17 of filebuffer itself, returning that same array.
     * Otherwise it returns a new array 18 bytes longer with a JFIF APP0 segment after the start
     * marker. Other data comes back unchanged. Only the low 16 bits of xdpi and ydpi are stored.
     */
    public static byte[] rewriteJPEG(byte[] filebuffer, int xdpi, int ydpi){

        byte[] newbuffer = null;

        if((filebuffer[0] == (byte) 0xff)&&(filebuffer[1] == (byte) 0xd8)){
            if(filebuffer[2] == (byte)0xff && filebuffer[3] == (byte)0xe0){
                // Unit 1 means dots per inch; 14-15 and 16-17 hold x and y density big-endian.
                writebyte    (filebuffer, 13, 1 );
                write2bytes(filebuffer, 14, xdpi );
                write2bytes(filebuffer, 16, ydpi );
                newbuffer = filebuffer;
            } else{
                // prepend a JFIF APP0 segment
                newbuffer = new byte[filebuffer.length+18];

                writebyte    (newbuffer, 0, 0xff );
                writebyte    (newbuffer, 1, 0xd8 );
                writebyte    (newbuffer, 2, 0xff );


                writebyte    (newbuffer, 3, 0xe0 );
                // Length 16 counts the length field itself plus the 14 bytes up to offset 19.
                write2bytes(newbuffer, 4, 16   );
                // JFIF identifier, with its zero terminator at offset 10.
                writebyte    (newbuffer, 6, 0x4a );
                writebyte    (newbuffer, 7, 0x46 );
                writebyte    (newbuffer, 8, 0x49 );
                writebyte    (newbuffer, 9, 0x46 );
                writebyte    (newbuffer, 10, 0   );
                // Version 1.02 at offsets 11 and 12.
                writebyte    (newbuffer, 11, 1   );
                writebyte    (newbuffer, 12, 2 );
                writebyte    (newbuffer, 13, 1 );
                write2bytes(newbuffer, 14, xdpi );
                write2bytes(newbuffer, 16, ydpi );

                // Offsets 18 and 19 stay zero (no thumbnail); the original data after its own FF D8
                // start marker follows from offset 20.
                for(int i=2;i<filebuffer.length;i++){
                    newbuffer[18+i] = filebuffer[i];
                }
            }
        } else{
            newbuffer = filebuffer;
        }

        return newbuffer;

    }





     /**
      * Runs rewriteWMF and appends each resulting byte as one char.
      */
     public static String rewriteWMFstring(byte[] filebuffer, int xdpi, int ydpi){
         StringBuffer strbuf = new StringBuffer();
         byte[] newbuffer = rewriteWMF(filebuffer, xdpi, ydpi);
         for(int i = 0; i < newbuffer.length; i++){
             strbuf.append((char)newbuffer[i]);
         }newbuffer = null;
         return strbuf.toString();
     }



    /**
     * Returns a new array holding everything after the first 22 bytes. Input shorter than 22 bytes
     * gives a negative array size and throws.
     */
    public static byte[] rewriteWMF(byte[] filebuffer, int xdpi, int ydpi){
        // drop the 22 byte placeable header
        byte[] newbuffer = null;
        newbuffer = new byte[filebuffer.length-22];
        for(int i=0;i<newbuffer.length;i++){
            newbuffer[i] = filebuffer[i+22];
        }
        return newbuffer;
    }







     /**
      * Walks JPEG markers after the FF D8 start marker, jumping past each segment by its 16-bit
      * length. A start-of-frame marker gives height and width and marks success, the first APP0
      * gives the density, and the walk stops at FF D9 or FF DA. Any read past the end of the
      * string ends the walk silently. Only a found frame sets the resolutions, with inches from
      * the APP0 density or, without one, from defaultResolution while the resolutions stay 0.
      */
     private boolean checkForJPEG(){

         boolean successfullyRetrieved = false;
         int XDpi = 0;
         int YDpi = 0;
         boolean app0once = false;

         if(imageString == null)
             return successfullyRetrieved;


         if(imageString.length() >= 2 &&
             imageString.charAt(0) == (char)0xff && imageString.charAt(1) == (char)0xd8){

             int file_pos_jpg = 2;
             boolean noBreak = true;
             int segmentLength = 0;
             // segmentOn marks the length field, and the length counts its own two bytes, so
             // segmentOn + segmentLength lands on the next marker.
             int segmentOn = file_pos_jpg;

             try{
                 while(noBreak){
                     // A byte other than FF here is stepped over one at a time.
                     if(imageString.charAt(file_pos_jpg++) == (char)0xff){
                         char bl2;
                         // skip fill bytes in front of the marker
                         while((bl2 = imageString.charAt(file_pos_jpg++)) == (char)0xff){
                         }
                         // Example: a length field at 20 holding 16 sends the walk to 36.
                         segmentOn = file_pos_jpg;
                         segmentLength = ((imageString.charAt(file_pos_jpg++) & 0xff)<<8) |
                             (imageString.charAt(file_pos_jpg++) & 0xff);

                         // Zeroing the length returns the walk to segmentOn, right after the
                         // marker, so the two bytes taken as a length are read again.
                         if((bl2 == 0x01) || (bl2 == 0xd0) || (bl2 == 0xd1)
                             || (bl2 == 0xd2) || (bl2 == 0xd3) || (bl2 == 0xd4)
                             || (bl2 == 0xd5) || (bl2 == 0xd6) || (bl2 == 0xd7)){
                             // standalone markers have no length field
                             segmentLength = 0;
                         }
                         else if((bl2 == 0xc0) ||
                             (bl2 == 0xc1) ||
                             (bl2 == 0xc2) ||
                             (bl2 == 0xc3) ||
                             (bl2 == 0xc5) ||
                             (bl2 == 0xc6) ||
                             (bl2 == 0xc7) ||
                             (bl2 == 0xc9)){
                             // start of frame: skip precision, then height and width
                             ++file_pos_jpg;
                             // Example: bytes 01 E0 02 80 give height 480 and width 640.
                             int imageHeight = ((imageString.charAt(file_pos_jpg++) & 0xff)<<8) |
                                 (imageString.charAt(file_pos_jpg++) & 0xff);
                             int imageWidth  = ((imageString.charAt(file_pos_jpg++) & 0xff)<<8) |
                                 (imageString.charAt(file_pos_jpg++) & 0xff);

                             imageTypeFromImage = kIMAGE_JPG;

                             imagePixelWidthFromImage = imageWidth;
                             imagePixelHeightFromImage = imageHeight;

                             logger.message(-200, this);

                             // Success does not end the walk; it goes on until FF DA or FF D9 or
                             // the end of the data.
                             imageRead = true;
                             successfullyRetrieved = true;
                         }
                         else if(bl2 == 0xd9){
                             noBreak = false;
                         }
                         else if(bl2 == 0xe0 && app0once == false){
                             // Only the first APP0 is read; later ones are skipped by their
                             // length.
                             app0once = true;
                             // skip identifier and version
                             file_pos_jpg+=7;
                             // segmentOn + 2 plus the 7 skipped bytes (5 identifier, 2 version in
                             // JFIF) reaches the unit byte.
                             char densityUnitChar = imageString.charAt(file_pos_jpg++);
                             XDpi = ((imageString.charAt(file_pos_jpg++) & 0xff)<<8) |
                                 (imageString.charAt(file_pos_jpg++) & 0xff);
                             YDpi = ((imageString.charAt(file_pos_jpg++) & 0xff)<<8) |
                                 (imageString.charAt(file_pos_jpg++) & 0xff);
                             switch(densityUnitChar){
                             case 0x01:
                                 noDensityDefinedInImage = false;
                             break;
                             case 0x02:
                                 // dots per centimetre
                                 XDpi = (int)Math.round(XDpi * 2.54D);
                                 // Example: 28 dots per centimetre times 2.54 is 71.12, rounded to
                                 // 71 dpi.
                                 YDpi = (int)Math.round(YDpi * 2.54D);
                                 noDensityDefinedInImage = false;
                             break;
                             default:
                                 // Unit 0 or unknown: the values give only an aspect ratio, so
                                 // they are dropped and defaultResolution sets the inch size.
                                 YDpi = 0;
                                 XDpi = 0;
                                 noDensityDefinedInImage = true;
                             break;
                             }
                         }
                         else if(bl2 == 0xda){
                             // Start of scan: image data follows, so no further header is read.
                             noBreak = false;
                         }
                         file_pos_jpg = segmentOn + segmentLength;
                     }
                 }
             }
             catch(Exception e){
             }

         }

         // The resolution fields change only for a recognized JPEG.
         if(successfullyRetrieved){

             resolutionXdpi = XDpi;

             resolutionYdpi = YDpi;

             if(noDensityDefinedInImage){
                 // Example: 1024 pixels at a default of 96 dpi gives 10.67 inches.
                 imageWidthFromImage_inInch =
                     ((double)imagePixelWidthFromImage) / defaultResolution;
                 imageHeightFromImage_inInch =
                     ((double)imagePixelHeightFromImage) / defaultResolution;
             }
             else{
                 imageWidthFromImage_inInch =
                     ((double)imagePixelWidthFromImage) / resolutionXdpi;
                 imageHeightFromImage_inInch =
                     ((double)imagePixelHeightFromImage) / resolutionYdpi;
             }

         }

         return successfullyRetrieved;
     }






     /**
      * Lets WMFInfoParser decide whether the data is WMF. It prefers locationURL, opened as a URL
      * stream, over imageBytes, and returns false when neither is set or any exception occurs,
      * including a location that is not a valid URL. Pixel size, resolution and inch size come
      * from the parser only when it reports a placeable header; otherwise they are marked unknown
      * as -1 and 0.0.
      */
     private boolean checkForWMF(){

         boolean successfullyRetrieved = false;

         WMFInfoParser wmfInfoParser = null;

         try{
             if(locationURL != null){
                 wmfInfoParser = new WMFInfoParser(new URL(locationURL).openStream(), null, null);
             }
             else if(imageBytes != null){
                 wmfInfoParser =
                     new WMFInfoParser(new ByteArrayInputStream(imageBytes), null, null);
             }
             else{
                 return successfullyRetrieved;
             }

             successfullyRetrieved = wmfInfoParser.parse();
         }
         catch(Exception e){
             successfullyRetrieved = false;
         }

         if(successfullyRetrieved){

             imageTypeFromImage = kIMAGE_WMF;

             if(wmfInfoParser.isPlaceableHeaderExists()){

                 imagePixelWidthFromImage = wmfInfoParser.getWidth_inPixel();
                 imagePixelHeightFromImage = wmfInfoParser.getHeight_inPixel();

                 // One units-per-inch value serves both axes.
                 resolutionXdpi = wmfInfoParser.getUnitsPerInch();
                 resolutionYdpi = wmfInfoParser.getUnitsPerInch();

                 imageWidthFromImage_inInch = wmfInfoParser.getWidth_inInch();
                 imageHeightFromImage_inInch = wmfInfoParser.getHeight_inInch();

             }
             else{
                 imagePixelWidthFromImage = -1;
                 imagePixelHeightFromImage = -1;

                 resolutionXdpi = -1;
                 resolutionYdpi = -1;

                 imageWidthFromImage_inInch = 0.0;
                 imageHeightFromImage_inInch = 0.0;
             }

             logger.message(-200, this);


             imageRead = true;
             successfullyRetrieved = true;
         }

         return successfullyRetrieved;

     }





     /**
      * Same source order and failure handling as checkForWMF, but using EMFParser.parseHeader.
      * Only the physical size comes from the parser's width and height; pixel size and resolution
      * are set to -1.
      */
     private boolean checkForEMF(){

         boolean successfullyRetrieved = false;

         EMFParser emfInfoParser = null;

         try{
             if(locationURL != null){
                 emfInfoParser = new EMFParser(new URL(locationURL).openStream());
             }
             else if(imageBytes != null){
                 emfInfoParser =
                     new EMFParser(new ByteArrayInputStream(imageBytes));
             }
             else{
                 return successfullyRetrieved;
             }

             successfullyRetrieved = emfInfoParser.parseHeader();
         }
         catch(Exception e){
             successfullyRetrieved = false;
         }

         if(successfullyRetrieved){

             imageTypeFromImage = kIMAGE_EMF;

             imagePixelWidthFromImage = -1;
             imagePixelHeightFromImage = -1;

             resolutionXdpi = -1;
             resolutionYdpi = -1;

             // millimetres to inches
             imageWidthFromImage_inInch = (double) emfInfoParser.getWidth() / 25.4;
             imageHeightFromImage_inInch = (double) emfInfoParser.getHeight() / 25.4;

             logger.message(-200, this);

             imageRead = true;
         }

         return successfullyRetrieved;

     }




















    /**
     * Reports imageRead, which the PNG check can clear after data was present.
     */
    public boolean isImageRead(){
        return imageRead;
    }

    public boolean isImageTypeFromImageAnalyzed(){
        return imageTypeFromImageAnalyzed;
    }

    /**
     * kIMAGE_UNKNOWN unless a check recognized the content.
     */
    public int getImageTypeFromImage(){
        return imageTypeFromImage;
    }

    /**
     * Null when data was handed over only as bytes or the read failed.
     */
    public String getImageAsString(){
        return imageString;
    }

    /**
     * Returns the stored byte array itself when present; otherwise builds a new array from
     * imageString, keeping the low 8 bits of each char, which gives back the bytes readImage read.
     * Returns null when neither form exists.
     */
    public byte[] getImageAsBytes(){

        byte[] toReturn = null;

        if(imageBytes != null){
            toReturn = imageBytes;
        }
        else if(imageString != null){
            toReturn = new byte[imageString.length()];
            for(int i = 0; i < imageString.length(); i++){
                toReturn[i] = (byte)imageString.charAt(i);
            }
        }

        return toReturn;

    }

    public int getImagePixelWidthFromImage(){
        return imagePixelWidthFromImage;
    }

    public int getImagePixelHeightFromImage(){
        return imagePixelHeightFromImage;
    }

    public int getResolutionXdpi(){
        return resolutionXdpi;
    }

    public int getResolutionYdpi(){
        return resolutionYdpi;
    }

    public String getErrorMessage(){
        return errorMessage;
    }

    public String getLocationURL(){
        return locationURL;
    }





    /**
     * True for PNG without usable pHYs and JPEG without a dpi or dpcm unit; also its initial value
     * before any check changes it.
     */
    public boolean isNoDensityDefinedInImage(){
        return noDensityDefinedInImage;
    }





    public double getImageWidthFromImage_inInch(){
        return imageWidthFromImage_inInch;
    }

    /**
     * Derived on each call from the inch width through the shared converter, so it follows that
     * field.
     */
    public double getImageWidthFromImage_inTwips(){
        // inch to twip
        return unitConverter.convert(imageWidthFromImage_inInch, Units.IN, Units.TW);
    }



    public double getImageHeightFromImage_inInch(){
        return imageHeightFromImage_inInch;
    }

    public double getImageHeightFromImage_inTwips(){
        // inch to twip
        return unitConverter.convert(imageHeightFromImage_inInch, Units.IN, Units.TW);
    }








    /**
     * One-line summary of read state, resolution and sizes; the format checks pass it to the
     * logger, so it shows the fields as that check left them, and each call runs the twip
     * conversions.
     */
    @Override
    public String toString(){

        StringBuffer buf = new StringBuffer();

        buf.append("imageRead="+isImageRead()+" ");
        buf.append("typeFromData="+isImageTypeFromImageAnalyzed()+" ");
        buf.append("resolution X="+getResolutionXdpi()+" ");
        buf.append("resolution Y="+getResolutionYdpi()+" ");
        buf.append("width in pixels="+getImagePixelWidthFromImage()+" ");
        buf.append("height in pixels="+getImagePixelHeightFromImage()+" ");
        buf.append("width in inches="+getImageWidthFromImage_inInch()+" ");
        buf.append("height in inches="+getImageHeightFromImage_inInch()+" ");
        buf.append("width in twips="+getImageWidthFromImage_inTwips()+" ");
        buf.append("height in twips="+getImageHeightFromImage_inTwips()+" ");

        return buf.toString();

    }



}
