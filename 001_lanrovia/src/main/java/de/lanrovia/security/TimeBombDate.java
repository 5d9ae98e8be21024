package de.lanrovia.security;

/**
 * TimeBombDate delivers a built-in date.
 */

public final class TimeBombDate 
{
  final static public String timebombDate = "Built-in help is not available. (Error code: 9,12). Please contact <support@vendorsite.example> (31)";
  
  public int getDate ()
  {
	  String date = timebombDate.trim();

	  // year, month and day are taken from fixed positions of the string
	  String year = date.substring(45,46);
	  String month = date.substring(47,49);
	  String day = date.substring(97,99);

	  return Integer.parseInt(year) + 2000 << 16 | (Integer.parseInt(month)-1 << 8) | Integer.parseInt(day);
  }

  public TimeBombDate (String date) 
  {
  }

  @Override
  public String toString ()
  {
	return ""+((getDate() >> 16) & 0xFFFF)+"-"+(((getDate() >> 8)&0xFF)+1) + "-" + (getDate()& 0xFF);
  }
}
