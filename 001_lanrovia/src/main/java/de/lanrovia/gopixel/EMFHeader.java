package de.lanrovia.gopixel;

/**
 * -----------------------------------------------------------------------------------------------
 * 
 * This class is the representation of an EMFHeader, which is described by [MS-EMF] 2.2.1 EMR_HEADER.
 * The EMR_HEADER record is the first record in an enhanced metafile. It specifies general 
 * properties related to the device context (DC) where the enhanced metafile is to be played back, 
 * such as the bounding size of the graphics representation. It also specifies the properties of an 
 * enhanced metafile.
 * 
 * -----------------------------------------------------------------------------------------------
 * 
 */

public class EMFHeader {
	
	int[][] store;

	private int rclframeLeft;
	private int rclframeTop;
	private int rclframeRight;
	private int rclframeBottom;
	private int rclframeWidth;
	private int rclframeHeight;
    

	/**
	 * The store array is kept as given, so later changes made by the caller show through.
	 */
	public EMFHeader(int left, int top, int right, int bottom, int[][] store) {
		
		makeDefaultSettings();

		/*Keep the raw bytes of the header record*/
		
		this.store = store;
		
	    rclframeLeft = (left);
	    rclframeTop = (top);
	    rclframeRight = (right);
	    rclframeBottom = (bottom);
	    // The frame bounds are inclusive. For example, left 0 and right 99 give a width of 100.
	    rclframeWidth = (rclframeRight - rclframeLeft) + 1;
	    rclframeHeight = (rclframeBottom - rclframeTop) + 1;
		
	}

	private void makeDefaultSettings() {

		rclframeLeft = 0;
	    rclframeTop = 0;
	    rclframeRight = 0;
	    rclframeBottom = 0;
	    rclframeWidth = 0;
	    rclframeHeight = 0;
		
	}

	/**
	 * This method returns the value of the attribute rclframeHeight, the height of the
	 * frame rectangle given in the header.
	 * @return int The value of attribute rclFrameHeight.
	 */
	
	public int getHeight() {
		return rclframeHeight;
	}
	
	
	/**
	 * This method returns the value of the attribute rclframeWidth, the width of the
	 * frame rectangle given in the header.
	 * @return int The value of attribute rclFrameWidth.
	 */
	
	public int getWidth() {
		return rclframeWidth;
	}
	
	/**
	 * This method returns a String describing the EMFHeader.
	 * @return String A String describing the EMFHeader.
	 */
	
	@Override
	public String toString(){
		
		return "nothing specific";
	}

}
