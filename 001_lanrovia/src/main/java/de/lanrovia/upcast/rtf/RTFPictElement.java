/*
 * Holds one picture's raw bytes, its width and height in inches and an integer type code, all set
 * by the constructor and kept in public fields.
 */
package de.lanrovia.upcast.rtf;

public class RTFPictElement {
	public byte[] pictureData=null;
	public double pictureWidth_inInch=0d;	
	public double pictureHeight_inInch=0d;
	public int pictureType=0;

	public RTFPictElement(byte[] pictureData, double pictureWidth_inInch, double pictureHeight_inInch,
			int pictureType) {
		super();

		this.pictureData = pictureData;
		this.pictureWidth_inInch = pictureWidth_inInch;
		this.pictureHeight_inInch = pictureHeight_inInch;
		this.pictureType = pictureType;
	}
}
