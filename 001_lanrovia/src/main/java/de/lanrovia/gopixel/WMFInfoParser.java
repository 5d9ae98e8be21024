package de.lanrovia.gopixel;

import de.lanrovia.util.enc.StandardFonts;
import de.lanrovia.util.enc.UnicodeEncodingConverter;

import java.io.InputStream;

/**
 * Collects only the map mode, the window extent and the MathType escape. Every other record is
 * read and skipped.
 */
public class WMFInfoParser extends WMFParser
	{
		
		//Variablen
		private int mapMode = -1;
		
		
		private int windowExt_height = 0;
		private int windownExt_width = 0;
		
		
		
		//constructor
		/***********************************************************************************************
		 * Creates a new instance of <code>WMFInfoParser</code> whith the specified wmf file name
		 ***********************************************************************************************/
		public WMFInfoParser( String wmfFileName, UnicodeEncodingConverter uniTranslator, StandardFonts standardFonts ) throws WMFException
		{
			super( wmfFileName, uniTranslator, standardFonts );
		}
		
		
		
		
		public WMFInfoParser( InputStream wmfStream, UnicodeEncodingConverter uniTranslator, StandardFonts standardFonts ) throws WMFException
		{
			super( wmfStream, uniTranslator, standardFonts );
		}
		
			
		
		/***********************************************************************************************
		 * parses given wmf file and collects size, baseline and MathType information
		 ***********************************************************************************************/
	public boolean parse()throws WMFException
		{
			// open WMF File and check header entries
			boolean readHeadersOkay = false;
			
			// check for file or stream
			if ( wmfFileName != null ) wmfScanner = new WMFScanner ( wmfFileName );
			else 					    wmfScanner = new WMFScanner ( inStream );
			// The scanner is opened before the header check and closed on every path: after the
			// loop, on an exception, and when the headers fail.
			try{
				readHeadersOkay = parseHeaders();
			}catch (WMFException e){
				wmfScanner.close();
				throw e;
			}catch (RuntimeException e){
				wmfScanner.close();
				throw e;
			}
			
			// in case something goes wrong in reading
			if ( readHeadersOkay ){
								  
								  initializeProcessing();
								  
								  
					try{
						while ( wmfScanner.readNextRecord() ){
														  // Trackmessage for CmdPrompt
														  recordNumber++;
												 
														  // Apply Record to collect information
														  wmfRecord = wmfScanner.getRecord();
														  processRecord();
						} // enf of while loop roll trough all records
									 
						wmfScanner.close();
								  
					}catch (Exception e){
										  wmfScanner.close();
										  // Any exception from reading or processing a record is
										  // reported with its cause in the message.
										  throw new WMFException("Error reading WMF record " + recordNumber + ": " + e);
					}
					  
			}else{ 	  wmfScanner.close(); }
						
						
						
			// False is returned only when the headers fail. Errors in the records throw instead.
			return readHeadersOkay;
		}
		
		/**
		 * Interprets the WMF-Record.
		 */
		protected void processRecord() throws WMFException
		{
			switch( wmfRecord.getFunction() )
			{
				case 0x0103:		// META_SETMAPMODE
				wmf_SETMAPMODE();
				break;
				
				case 0x020C:		// META_SETWINDOWEXT
				wmf_SETWINDOWEXT();
				break;
				
				case 0x0626:		// META_ESCAPE
				wmf_ESCAPE();
				break;
				
				default:
				break;
			}
		}
		
	
		//opcode 0x20C  META_SETWINIDOWEXT
		//(This records defines the window for a metafile)
		private void wmf_SETWINDOWEXT() throws WMFException
		{
			
			 // The two signed words are read in this order and scaled by getScaledInt.
			 int wExtX = getScaledInt( wmfRecord.pullSignedWord() );
			 int wExtY = getScaledInt( wmfRecord.pullSignedWord() );
			 
			 // The sign is dropped so the stored extents are never negative, so -1440 becomes
			 // 1440.
			 if (wExtX < 0){wExtX = -wExtX;} //bei der Bestimmung des 
			 if (wExtY < 0){wExtY = -wExtY;} //windowwextend immer positive zahlen
			
			 windowExt_height = wExtX;
			 windownExt_width = wExtY;
		}
		
		
		//opcode 0x103 META_SETMAPMODE
		//(This Records defines the mapping mode for metafiles)
		private void wmf_SETMAPMODE() throws WMFException
		{
			mapMode = wmfRecord.pullWord();
			
		}
		
		
		
		//opcode 0x626 META_ESCAPE
		//detects the "MathType" comment escape (nEscape 15) and reads the baseline shift
		private void wmf_ESCAPE() throws WMFException
		{
			int nEscape = wmfRecord.pullWord();	// SHOULD be 0x000F
			int nByteCount = wmfRecord.pullWord(); //size	
			
			// More than 8 bytes are needed to hold the 8-character name. Exactly 12 bytes is the
			// name, a zero word and the baseline word.
			if (nEscape == 0x000f && nByteCount > 8){
																	StringBuffer name = new StringBuffer();
																	 // Each byte is cast straight to a char, so the name
																	 // is compared byte for byte.
																	 for ( int i = 0; i < 8; i++ )
																		 name.append (  (char)wmfRecord.pullByte() );
																	 
																		  
																		// mathtype detected
																		if (name.toString().equals("MathType")){
																																 
																																 isMathType = true;
																																 
																																 // The zero word is pulled only when the count is
																																 // exactly 12. baselineShift changes only when that
																																 // word is 0 and otherwise keeps its earlier value.
																																 if (nByteCount == 12 && wmfRecord.pullWord()== 0x0000){
																																																	   baselineShift = wmfRecord.pullWord();
																																 }
																																  
																		}
						
			}		 
		}
		
		
		
		public static void main(String[] args) {
													System.out.println("start");
													 WMFInfoParser wmfparser = null;
													 
													 try{
															 // Passes null for the translator and the fonts. Only
															 // the first argument is used, and a missing argument
															 // throws here and is printed.
															 wmfparser = new WMFInfoParser( args[0] , null, null );
															wmfparser.parse();
															 System.out.println("height: " + wmfparser.getHeight_inInch() + "   width:" + wmfparser.getWidth_inInch()+ "   baselineShift:" + wmfparser.getBaselineShift() + "  isMathType:"+ wmfparser.isMathType() );
													 }catch(Exception e){e.printStackTrace();}
													 
													 System.out.println("ende");
		}
		
		
		public int getHeight_inPixel()
		{
				// These getters return 0 when placeableHeader is null, rather than throwing.
				return (int)( placeableHeader != null? placeableHeader.getHeight_inPixel() : 0 );
		}
		
		public int getWidth_inPixel()
		{
					 return (int)( placeableHeader != null? placeableHeader.getWidth_inPixel() : 0 );
		}
		
		public int getUnitsPerInch()
		{
							 // The float resolution is truncated to an int.
							 return (int)( placeableHeader != null? placeableHeader.getUnitsPerInch() : 0 );
		}
		
		public double getHeight_inInch()
		{
								 return (double)( placeableHeader != null? placeableHeader.getHeight_inInch() : 0 );
		}
		
		public double getWidth_inInch() 
		{
								   return (double)( placeableHeader != null? placeableHeader.getWidth_inInch() : 0 );
		}
		
		
	}
