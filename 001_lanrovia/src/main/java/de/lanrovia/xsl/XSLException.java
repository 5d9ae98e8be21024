/*
 * Checked exception for calculation errors whose getMessage returns the constructor's text.
 */
package de.lanrovia.xsl;

public class XSLException extends Exception
{

    private String exceptionText = null;
    
	public XSLException(String text)
	{
	    exceptionText = text;
	}
    
    public String getMessage()
    {
        return exceptionText;
    }
}
