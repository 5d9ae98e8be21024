/*
 * Holds no state: the constructor calls an empty setup method, and toString returns a fixed text.
 */
package de.lanrovia.gopixel;

public class StandardHeader
	{
	
//  class Constructor *****************************************************************************	
	public StandardHeader()
		{
			makeDefaultSettings();
		}
//  ************************************************************************************************
	
	
	private void makeDefaultSettings(){
	}
	
	
	/** To String Method
	 */
	public String toString()
	{
		return "nothing specific";
	}
	
	}
