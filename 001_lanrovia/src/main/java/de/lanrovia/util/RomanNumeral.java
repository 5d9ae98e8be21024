package de.lanrovia.util;

/**
 * Data model for converting integers to roman numbers. The <i>value</i> member holds an
 * integer constant for each roman numeral (like 500 for D).
 * <p>
 * <i>symbol</i> would then be set to <i>D</i>.
 * The <i>sub</i> members relate to directly negative calculations (like 9 which
 * is 10 - 1 becomes IX or 900 which is 1000 - 100 becomes CM).
 * 
 * 
 */
public class RomanNumeral
{
	public long	value;
	public String symbol;
	public long subValue;
	public String subSymbol;
	
	
	public RomanNumeral( long m_value, String m_symbol, long m_subValue, String m_subSymbol )
	{
		value = m_value;
		symbol = m_symbol;
		subValue = m_subValue;
		subSymbol = m_subSymbol;
	}	
	
	/**
	 * The dictionary for conversion, ordered from the largest value down. E.g. element with
	 * index 2 of this array holds C (100) together with its subtractive form XC (90).
	 */
	private static final RomanNumeral[] numerals = { 
		new RomanNumeral( 1000L, "M", 900L, "CM" ),
		new RomanNumeral( 500L, "D", 400L, "CD" ),
		new RomanNumeral( 100L, "C", 90L, "XC" ),
		new RomanNumeral( 50L, "L", 40L, "XL" ),
		new RomanNumeral( 10L, "X", 9L, "IX" ),
		new RomanNumeral( 5L, "V", 4L, "IV" ),
		new RomanNumeral( 1L, "I", 1L, "I" )
	};

	/**
	 * Method to transform Arabic Digits into the roman notation. 
	 * Example: <code>String how = RomanNumeral.toRoman( 909, true );</code>
	 * 
	 * @param i_number defines the number to be translated. If the number exceeds 3999,
	 *            then no conversion is done.
	 * @param b_subtractive determines if the roman number 9 becomes IX (or VIIII) for example
	 * @return the roman number as string, an empty string if the input was equal or less than 0,
	 *         or "?" if the number exceeds 3999.
	 */
	public static String toRoman( long i_number, boolean b_subtractive)
	{	
		if (i_number <= 0L)
			return "";
		
		String result = "";
		int i_index = 0;
		
		// 3999 gives "MMMCMXCIX" with subtraction; larger values give "?".
		if (i_number <= 3999)
		{
			do
			{
				// The conversion is greedy. The largest symbol is taken as often as it fits, then
				// its subtractive form at most once. Example: 909 with subtraction gives CM, then
				// IX, making "CMIX". Without subtraction it becomes "DCCCCVIIII".
				while( i_number >= numerals[i_index].value )
				{
					result = result + numerals[i_index].symbol;
					i_number -= numerals[i_index].value;
				}
				
				if ( b_subtractive && i_number >= numerals[i_index].subValue)
				{
					result = result + numerals[i_index].subSymbol;
					i_number -= numerals[i_index].subValue;			
				}
				
				// The last entry has value 1 and consumes any remainder, so the index never runs
				// past the array.
				i_index++;
				
			} while (i_number > 0);
		}
		else
		{
			result = "?";
		}
		
		return result;
	}
}
