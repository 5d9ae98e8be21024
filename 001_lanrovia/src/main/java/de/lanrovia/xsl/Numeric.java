/*
 * A number with a unit exponent: pow 1 is a length in the tw base unit, pow 0 is unitless, and
 * higher pow values mean tw raised to that power. Text is converted to tw on construction, and
 * Percentage and Relative produce Numerics by scaling a reference Numeric while keeping its pow.
 */
package de.lanrovia.xsl;

import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.Units;

/**
    
    Einheiten berücksichtigen und Kalkulationen damit

*/
public class Numeric extends Value
{
	private double value = 0;
	private int pow = 0;

	public Numeric()
	{
	    setValue(0);
	    setPow(0);
	}
	
	public Numeric(double value, int pow)
	{
	    setValue(value);
	    setPow(pow);
	}
	
    public Numeric(String text)
    {
        UnitConverter uc = new UnitConverter();
        // Umrechnung in die Basiseinheit (Ausgabe als "tw")
        setValue(uc.convert(text, Units.TW));
        // Parsed text is always treated as a plain length, so its pow is 1.
        setPow(1);
    }	
	
	/**
	 * Only the sign changes; the unit exponent is copied, so -(5.0 tw) stays a length.
	 */
	public Value negate()
	{
		Numeric result = new Numeric();
		result.setValue(-getValue());
		result.setPow(getPow());
		
		return result;			
	}    
    
    public int getPow()
    {
        return pow;
    }
    
    public double getValue()
    {
        return value;
    }
    
    public void setPow(int pow)
    {
        this.pow = pow;
    }
    
    public void setValue(double value)
    {
        this.value = value;
    }
    
    /**
     * Parses a plain number only; text with a unit suffix throws NumberFormatException, and pow is
     * left as it was.
     */
    public void setValue(String text)
    {
        this.value = Double.parseDouble(text);
    }
	
	
	// FIXME
	// Einheiten ausgeben...... das ist hardcoded und nicht tauglich
	// im Generellen
	public String toString()
	{
	    // TW
	    String result = "";
        // For example, value 5.0 prints "5.0tw" with pow 1, "5.0tw^2" with pow 2, and a bare "5.0"
        // with pow 0 or below.
        if (getPow() == 1)
	        result = "" + getValue()+"tw";
	    else if (getPow() > 1)
	        result = "" + getValue()+"tw^"+getPow();
        else
	        result = "" + getValue();
	    
	    return result;
	}	
}
