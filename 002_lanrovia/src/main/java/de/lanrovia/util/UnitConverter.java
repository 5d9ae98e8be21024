/*
 * Converts numbers between the length units, the relative units em, ex and percent, and the angle
 * units deg, rad and grad. convert and convertString pick a to* method by destination unit. Each
 * to* method then switches on the source unit and multiplies by a fixed factor, scales by dpi for
 * pixels, or converts a stored reference pair for the relative units. Each instance holds that
 * state: a dpi value and two reference pairs, which the constructors fill and the relative cases
 * read on every call. Strings are split into number and unit through getUnit and getUnitString
 * from Units, and convertString formats results with precisionString plus a unit suffix.
 */
package de.lanrovia.util;

public class UnitConverter extends Units
{
	public static final int kDefaultPrecision = 2;
	
	/**
	 * Pixels per inch, used by every pixel conversion; at the default 96, 96px is 1in, 72pt and
	 * 2.54cm.
	 */
	private double dpi = 96;
	/**
	 * The source pair is the reference for percent, and the target pair is the reference size for
	 * em and ex. Both start as 1.0 of Units.kSame, which no to* method accepts. Until a reference is
	 * set, em, ex and percent conversions throw NumberFormatException.
	 */
	private double sourceValue = 1.0;
	private int sourceUnit = 14;
	private double targetValue = 1.0;
	private int targetUnit = 14;
	private int precision = kDefaultPrecision;
	
	public UnitConverter()
	{
	}
	
	/**
	 * Uses one pair as both references, so em and percent share the same base: with (12, PT), both
	 * 2em and 200% become 24pt.
	 */
	public UnitConverter( double value, int unit )
	{
		sourceValue = value;
		targetValue = value;
		sourceUnit = unit;
		targetUnit = unit;
	}
	
	/**
	 * With (200, PT, 10, PT), 50% converts to 100pt and 3em to 30pt.
	 */
	public UnitConverter( double value, int sourceUnit, double convValue, int targetUnit )
	{
		this.sourceValue = value;
		this.sourceUnit = sourceUnit;
		this.targetValue = convValue;
		this.targetUnit = targetUnit;
	}
	
	/**
	 * Each argument is a number followed by a unit string. If a part cannot be parsed, null
	 * included, only that part falls back to 1.0 of Units.kSame.
	 */
	public UnitConverter( String sourceVal, String targetVal )
	{
		try
		{
			// The unit is detected first because the length of its unit string decides how many
			// trailing characters are cut off before parsing; with a two-character unit string,
			// "12pt" leaves "12".
			sourceUnit = getUnit( sourceVal );
			sourceValue = new Double( sourceVal.substring( 0, sourceVal.length() - getUnitString( sourceUnit ).length() ) ).
				doubleValue();
		}
		catch( Exception e )
		{
			// Both fields are reset together, so the pair stays consistent even when getUnit
			// succeeded and only the number failed to parse.
			sourceUnit = 14;
			sourceValue = 1.0;
		}
		
		try
		{
			targetUnit = getUnit( targetVal );
			targetValue = new Double( targetVal.substring( 0, targetVal.length() - getUnitString( targetUnit ).length() ) ).
				doubleValue();
		}
		catch( Exception e )
		{
			targetUnit = 14;
			targetValue = 1.0;
		}
	}
	
	
	/**
	 * Only the resolution is set; both reference pairs keep their defaults.
	 */
	public UnitConverter( double dpi )
	{
		this.dpi = dpi;
	}
	
	/**
	 * Takes effect on the next pixel conversion. A dpi of 0 makes conversions from pixels divide
	 * by zero, giving Infinity, or NaN for 0px. Conversions to pixels then return 0.
	 */
	public void setDPI( double dpi )
	{
		this.dpi = dpi;
	}
	
	public double getDPI()
	{
		return dpi;
	}
	
	public void setPrecision( int precision )
	{
		this.precision = precision;
	}
	
	/**
	 * Units.kSame has no case here and throws. convertString instead treats it as keeping the source
	 * unit.
	 */
	public double convert( double value, int sourceUnit, int destType) {
		// Only the destination is chosen here; the selected to* method checks the source unit and
		// throws NumberFormatException from its default case. Lengths and angles never mix: a cm
		// value sent to toDegrees throws, as does a deg value sent to toCentimeters.
		switch( destType )
		{

			case Units.CM:	// cm
				return toCentimeters( value, sourceUnit );
				
			case Units.MM:	// mm
				return toMillimeters( value, sourceUnit );
				
			case Units.M:	// m
				return toMeters( value, sourceUnit );
				
			case Units.IN:	// in
				return toInches( value, sourceUnit );
				
			case Units.TW:	// twips
				return toTwips( value, sourceUnit );
				
			case Units.PT:	// points
				return toPoints( value, sourceUnit );
			
			case Units.PC:	// picas
				return toPicas( value, sourceUnit );
				
			case Units.PX:	// pixel
				return toPixels( value, sourceUnit );
				
			case Units.EMU:	// emu
				return toEmu( value, sourceUnit );
				
			case Units.EM:	// em
				return toEms( value, sourceUnit );
				
			case Units.EX:	// ex
				return toExes( value, sourceUnit );
				
			case Units.PERCENT:	// percent
				return toPercent( value, sourceUnit );
			
			case Units.HP:	// half points
				return toHalfPoints( value, sourceUnit );
				
			case Units.DEG:	// deg
				return toDegrees( value, sourceUnit );
				
			case Units.RAD:	// rad
				return toRadians( value, sourceUnit );
				
			case Units.GRAD:	// grad
				return toGrads( value, sourceUnit );
				
			default:
				throw new NumberFormatException( "Invalid dest number unit " + destType + " for number: " + value );
				
		}
	}
	
	public double convert( String value, int destType)
	{
		// Splits the string the same way as the String constructor but without its fallback, so an
		// unparsable number lets the NumberFormatException from new Double escape to the caller.
		int srcType = getUnit( value );
		return convert( new Double( value.substring( 0, value.length() - getUnitString( srcType ).length() ) ).
			doubleValue(), srcType, destType );
	}
	
	public static double getNumber( String value )
	{
		// Same split as convert(String, int) without the conversion; no instance is needed because
		// neither dpi nor a reference pair is read.
		int srcType = getUnit( value );
		return new Double( value.substring( 0, value.length() - getUnitString( srcType ).length() ) ).doubleValue();
	}
	
	public String convertString( double value, int sourceUnit, int targetUnit, int precision )
	{
		// Units.kSame keeps the source unit
		if( targetUnit == Units.kSame )
		{
			targetUnit = sourceUnit;
		}
		// With precision 1, 1in to PT gives toPoints 72.0 and the string "72.0pt"; with precision
		// 0 it gives "72pt".
		switch( targetUnit )
		{

			case Units.CM:	// cm
				return precisionString( toCentimeters( value, sourceUnit ), precision ) + "cm";
				
			case Units.MM:	// mm
				return precisionString( toMillimeters( value, sourceUnit ), precision ) + "mm";
				
			case Units.M:	// m
				return precisionString( toMeters( value, sourceUnit ), precision ) + "m";
				
			case Units.IN:	// in
				return precisionString( toInches( value, sourceUnit ), precision ) + "in";
				
			case Units.TW:	// twips
				return precisionString( toTwips( value, sourceUnit ), precision ) + "tw";
				
			case Units.PT:	// points
				return precisionString( toPoints( value, sourceUnit ), precision ) + "pt";
			
			case Units.PC:	// picas
				return precisionString( toPicas( value, sourceUnit ), precision ) + "pc";
				
			case Units.PX:	// pixel
				return precisionString( toPixels( value, sourceUnit ), precision ) + "px";
				
			case Units.EMU:	// emu
				return precisionString( toEmu( value, sourceUnit ), precision ) + "emu";
				
			case Units.EM:	// em
				return precisionString( toEms( value, sourceUnit ), precision ) + "em";
				
			case Units.EX:	// ex
				return precisionString( toExes( value, sourceUnit ), precision ) + "ex";
				
			case Units.PERCENT:	// percent
				return precisionString( toPercent( value, sourceUnit ), precision ) + "%";
			
			case Units.HP:	// half points
				return precisionString( toHalfPoints( value, sourceUnit ), precision ) + "hp";
				
			case Units.DEG:	// deg
				return precisionString( toDegrees( value, sourceUnit ), precision) + "deg";
			
			case Units.RAD:	// rad
				return precisionString( toRadians( value, sourceUnit ), precision ) + "rad";
				
			case Units.GRAD:	// grad
				return precisionString( toGrads( value, sourceUnit ), precision ) + "grad";
				
			default:
				// Units.kSame never gets here because it was replaced by the source unit above;
				// any other unknown code throws.
				throw new NumberFormatException( "Invalid dest number unit " + targetUnit + " for number: " + value );
				
		}
	}
	
	/**
	 * Rounds half up at the requested decimal place by applying Math.round to the scaled value:
	 * 2.5396 at precision 2 becomes round(253.96) = 254, then 2.54.
	 */
	public static String precisionString( double value, int precision )
	{
		double factor = Math.pow( 10, precision );
		if( precision == 0)
		{
			// Precision 0 goes through Long.toString, so there is no trailing ".0": 2.5 becomes
			// "3".
			return Long.toString( Math.round( Math.round( value * factor ) / factor ) );
		}
		// Double.toString adds no padding zeros, so 2.5 at precision 2 prints "2.5", and
		// magnitudes of 10^7 or more print in E notation.
		return Double.toString( Math.round( value * factor ) / factor );
	}
	
	/**
	 * Factors follow 1in = 2.54cm = 72pt = 6pc = 1440 twips = 144 half points = 914400 EMU, so 1pt
	 * is 2.54 / 72 ≈ 0.03528cm. Pixels go through inches as value × 2.54 / dpi.
	 */
	private double toCentimeters( double value, int sourceUnit )
	{
		switch( sourceUnit )
		{
			case Units.CM:	// cm
				return value * 1.0;
			case Units.MM:	// mm
				return value * (1.0 / 10.0);
			case Units.M:	// m
				// Meters are handled only here and in the two methods built on this one, so m
				// converts to cm, mm and m and to no other unit.
				return value * 100.0;
			case Units.IN:	// in
				return value * 2.54;
			case Units.TW:	// twips
				return value * 0.0017638888888888888;
			case Units.PT:	// points
				return value * 0.035277777777777776;
			case Units.PC:	// picas
				return value * 0.4233333333333334;
			case Units.PX:	// pixel
				return value  * 2.54 / dpi;
			case Units.EMU:	// emu
				return value  * 2.777777777777778e-06;
			case Units.HP:	// half points
				return value  * 0.017638888888888888;
			case Units.EM:	// em
				// Em scales by the reference size converted into this method's unit: with a 12pt
				// reference, 2em is 2 × 0.4233 = 0.8467cm.
				return value * toCentimeters( targetValue, targetUnit );
			case Units.EX:	// ex
				return value * toCentimeters( targetValue, targetUnit );
			case Units.PERCENT:	// percent
				// this.sourceUnit names the reference field, which the parameter of the same name
				// shadows; 50% of a 10cm reference gives 0.5 × 10 = 5cm.
				return value / 100.0 * toCentimeters( sourceValue, this.sourceUnit );
				
			default:
				// Angle units land here, as do Units.kSame and unknown codes; getUnitString of the
				// code is added to the message.
				throw new NumberFormatException( "Invalid source number unit " + sourceUnit + " (=" + getUnitString( sourceUnit ) + ")" + " for number: " + value );
		}
	}
	
	/**
	 * Millimeters and meters reuse the centimeter table, so they accept exactly the source units
	 * toCentimeters accepts.
	 */
	private double toMillimeters( double value, int sourceUnit )
	{
		return toCentimeters( value, sourceUnit ) * 10;
	}
	
	private double toMeters( double value, int sourceUnit )
	{
		return toCentimeters( value, sourceUnit ) * (1.0 / 100.0);
	}
	
	/**
	 * Inverse of the centimeter table, with inches as the base: 1cm = 1 / 2.54 ≈ 0.3937in, 1pt =
	 * 1/72in and 1px = 1/dpi in.
	 */
	private double toInches( double value, int sourceUnit )
	{
		switch( sourceUnit )
		{
			case Units.CM:	// cm
				return value * 0.39370078740157477;
			case Units.MM:	// mm
				return value * 0.03937007874015748;
			case Units.IN:	// in
				return value * 1.0;
			case Units.TW:	// twips
				return value * 0.0006944444444444445;
			case Units.PT:	// points
				return value * 0.013888888888888888;
			case Units.PC:	// picas
				return value * 0.16666666666666666;
			case Units.PX:	// pixel
				return value * 1.0 / dpi;
			case Units.EMU:	// emu
				return value * 1.0936132983377078e-06;
			case Units.HP:	// half points
				return value * 0.006944444444444444;
			case Units.EM:	// em
				return value * toInches( targetValue, targetUnit );
			case Units.EX:	// ex
				return value * toInches( targetValue, targetUnit );
			case Units.PERCENT:	// percent
				return value / 100.0 * toInches( sourceValue, this.sourceUnit );
			
			default:
				throw new NumberFormatException( "Invalid source number unit " + sourceUnit + " (=" + getUnitString( sourceUnit ) + ")" + " for number: " + value );
		}
	}
	
	/**
	 * A twip is a twentieth of a point, so 1pt = 20 twips and 1in = 1440 twips; one EMU is 1440 /
	 * 914400 ≈ 0.001575 twips.
	 */
	private double toTwips( double value, int sourceUnit )
	{
		switch( sourceUnit )
		{
			case Units.CM:	// cm
				return value * 566.9291338582677;
			case Units.MM:	// mm
				return value * 56.69291338582677;
			case Units.IN:	// in
				return value * 1440.0;
			case Units.TW:	// twips
				return value * 1.0;
			case Units.PT:	// points
				return value * 20.0;
			case Units.PC:	// picas
				return value * 240.0;
			case Units.PX:	// pixel
				return value  * 1440.0 / dpi;
			case Units.EMU:	// emu
				return value * 0.0015748031496062992;
			case Units.HP:	// half points
				return value * 10.0;
			case Units.EM:	// em
				return value * toTwips( targetValue, targetUnit );
			case Units.EX:	// ex
				return value * toTwips( targetValue, targetUnit );
			case Units.PERCENT:	// percent
				return value / 100.0 * toTwips( sourceValue, this.sourceUnit );
			
			default:
				throw new NumberFormatException( "Invalid source number unit " + sourceUnit + " (=" + getUnitString( sourceUnit ) + ")" + " for number: " + value );
		}
	}
	
	/**
	 * At 96 dpi, 96px × 72 / 96 gives 72pt; a twip is 0.05pt and a half point 0.5pt.
	 */
	private double toPoints( double value, int sourceUnit )
	{
		switch( sourceUnit )
		{
			case Units.CM:	// cm
				return value * 28.346456692913385;
			case Units.MM:	// mm
				return value * 2.8346456692913384;
			case Units.IN:	// in
				return value * 72.0;
			case Units.TW:	// twips
				return value * 0.05;
			case Units.PT:	// points
				return value;
			case Units.PC:	// picas
				return value * 12.0;
			case Units.PX:	// pixel
				return value * 72.0 / dpi;
			case Units.EMU:	// emu
				return value * 7.874015748031496e-05;
			case Units.HP:	// half points
				return value * (1.0 / 2.0);
			case Units.EM:	// em
				return value * toPoints( targetValue, targetUnit );
			case Units.EX:	// ex
				return value * toPoints( targetValue, targetUnit );
			case Units.PERCENT:	// percent
				return value / 100.0 * toPoints( sourceValue, this.sourceUnit );
			
			default:
				throw new NumberFormatException( "Invalid source number unit " + sourceUnit + " (=" + getUnitString( sourceUnit ) + ")" + " for number: " + value );
		}
	}
	
	/**
	 * Every factor is twice the toPoints factor, e.g. 1in = 144 half points and 1cm ≈ 56.69.
	 */
	private double toHalfPoints( double value, int sourceUnit )
	{
		switch( sourceUnit )
		{
			case Units.CM:	// cm
				return value * 56.69291338582677;
			case Units.MM:	// mm
				return value * 5.669291338582677;
			case Units.IN:	// in
				return value * 144.0;
			case Units.TW:	// twips
				return value * 0.1;
			case Units.PT:	// points
				return value * 2;
			case Units.PC:	// picas
				return value * 24.0;
			case Units.PX:	// pixel
				return value * 144.0 / dpi;
			case Units.EMU:	// emu
				return value * 0.00015748031496062991;
			case Units.HP:	// half points
				return value * 1;
			case Units.EM:	// em
				return value * toHalfPoints( targetValue, targetUnit );
			case Units.EX:	// ex
				return value * toHalfPoints( targetValue, targetUnit );
			case Units.PERCENT:	// percent
				return value / 100.0 * toHalfPoints( sourceValue, this.sourceUnit );
			
			default:
				throw new NumberFormatException( "Invalid source number unit " + sourceUnit + " (=" + getUnitString( sourceUnit ) + ")" + " for number: " + value );
		}
	}
	
	/**
	 * A pica is 12 points, so every factor is the toPoints one divided by 12: 1in = 6pc and 1pt ≈
	 * 0.0833pc.
	 */
	private double toPicas( double value, int sourceUnit )
	{
		switch( sourceUnit )
		{
			case Units.CM:	// cm
				return value * 2.3622047244094486;
			case Units.MM:	// mm
				return value * 0.23622047244094485;
			case Units.IN:	// in
				return value * 6.0;
			case Units.TW:	// twips
				return value * 0.004166666666666667;
			case Units.PT:	// points
				return value * 0.08333333333333333;
			case Units.PC:	// picas
				return value * 1.0;
			case Units.PX:	// pixel
				return value * 6.0 / dpi;
			case Units.EMU:	// emu
				return value * 6.561679790026247e-06;
			case Units.HP:	// half points
				return value * 0.041666666666666664;
			case Units.EM:	// em
				return value * toPicas( targetValue, targetUnit );
			case Units.EX:	// ex
				return value * toPicas( targetValue, targetUnit );
			case Units.PERCENT:	// percent
				return value / 100.0 * toPicas( sourceValue, this.sourceUnit );
			
			default:
				throw new NumberFormatException( "Invalid source number unit " + sourceUnit + " (=" + getUnitString( sourceUnit ) + ")" + " for number: " + value );
		}
	}
	
	/**
	 * Whole EMU per unit: 360000 per cm, 914400 per inch and 12700 per point, so at 96 dpi one
	 * pixel is 914400 / 96 = 9525 EMU.
	 */
	private double toEmu( double value, int sourceUnit )
	{
		switch( sourceUnit )
		{
			case Units.CM:	// cm
				return value * 360000;
			case Units.MM:	// mm
				return value * 36000;
			case Units.IN:	// in
				return value * 914400.0;
			case Units.TW:	// twips
				return value * 635.0;
			case Units.PT:	// points
				return value * 12700.0;
			case Units.PC:	// picas
				return value * 152400.0;
			case Units.PX:	// pixel
				return value * 914400.0 / dpi;
			case Units.EMU:	// emu
				return value;
			case Units.HP:	// half points
				return value * 6350.0;
			case Units.EM:	// em
				return value * toEmu( targetValue, targetUnit );
			case Units.EX:	// ex
				return value * toEmu( targetValue, targetUnit );
			case Units.PERCENT:	// percent
				return value / 100.0 * toEmu( sourceValue, this.sourceUnit );
				
			default:
				throw new NumberFormatException( "Invalid source number unit " + sourceUnit + " (=" + getUnitString( sourceUnit ) + ")" + " for number: " + value );
		}
	}
	
	/**
	 * Converts to inches and multiplies by dpi: at 96 dpi, 1cm is 0.3937 × 96 ≈ 37.8px, and 12pt
	 * is 12 / 72 × 96 = 16px.
	 */
	private double toPixels( double value, int sourceUnit )
	{
		switch( sourceUnit )
		{
			case Units.CM:	// cm
				return value * 0.39370078740157477 * dpi;
			case Units.MM:	// mm
				return value * 0.03937007874015748 * dpi;
			case Units.IN:	// in
				return value * 1.0 * dpi;
			case Units.TW:	// twips
				return value * 0.0006944444444444444 * dpi;
			case Units.PT:	// points
				return value * 0.013888888888888888 * dpi;
			case Units.PC:	// picas
				return value * 0.16666666666666666 * dpi;
			case Units.PX:	// pixel
				return value;
			case Units.EMU:	// emu
				return value * 1.0936132983377078e-06 * dpi;
			case Units.HP:	// half points
				return value * 0.006944444444444444 * dpi;
			case Units.EM:	// em
				return value * toPixels( targetValue, targetUnit );
			case Units.EX:	// ex
				return value * toPixels( targetValue, targetUnit );
			case Units.PERCENT:	// percent
				return value / 100.0 * toPixels( sourceValue, this.sourceUnit );
			
			default:
				throw new NumberFormatException( "Invalid source number unit " + sourceUnit + " (=" + getUnitString( sourceUnit ) + ")" + " for number: " + value );
		}
	}
	
	/**
	 * Divides the value by the em reference expressed in the value's own unit: with a 12pt
	 * reference, 24pt is 24 / 12 = 2em, and 1in is 1 / (12/72) = 6em.
	 */
	private double toEms( double value, int sourceUnit )
	{
		switch( sourceUnit )
		{
			case Units.CM:	// cm
				return value / toCentimeters( targetValue, targetUnit );
			case Units.MM:	// mm
				return value / toMillimeters( targetValue, targetUnit );
			case Units.IN:	// in
				return value / toInches( targetValue, targetUnit );
			case Units.TW:	// twips
				return value / toTwips( targetValue, targetUnit );
			case Units.PT:	// points
				return value / toPoints( targetValue, targetUnit );
			case Units.PC:	// picas
				return value / toPicas( targetValue, targetUnit );
			case Units.PX:	// pixel
				return value / toPixels( targetValue, targetUnit );
			case Units.EMU:	// emu
				return value / toEmu( targetValue, targetUnit );
			case Units.HP:	// half points
				return value / toHalfPoints( targetValue, targetUnit );
			case Units.EM:	// em
				return value * 1.0;
			case Units.EX:	// ex
				return value / toExes( targetValue, targetUnit );
			case Units.PERCENT:	// percent
				return value / toPercent( sourceValue, this.sourceUnit );
			default:
				throw new NumberFormatException( "Invalid source number unit " + sourceUnit + " (=" + getUnitString( sourceUnit ) + ")" + " for number: " + value );
		}
	}
	
	/**
	 * Same division as toEms, followed by × 2/3: with a 12pt reference, 24pt gives 24 / 12 ×
	 * 0.6667 ≈ 1.333ex.
	 */
	private double toExes( double value, int sourceUnit )
	{
		switch( sourceUnit )
		{
			case Units.CM:	// cm
				return value / toCentimeters( targetValue, targetUnit ) * 0.6666666666666666;
			case Units.MM:	// mm
				return value / toMillimeters( targetValue, targetUnit ) * 0.6666666666666666;
			case Units.IN:	// in
				return value / toInches( targetValue, targetUnit ) * 0.6666666666666666;
			case Units.TW:	// twips
				return value / toTwips( targetValue, targetUnit ) * 0.6666666666666666;
			case Units.PT:	// points
				return value / toPoints( targetValue, targetUnit ) * 0.6666666666666666;
			case Units.PC:	// picas
				return value / toPicas( targetValue, targetUnit ) * 0.6666666666666666;
			case Units.PX:	// pixel
				return value / toPixels( targetValue, targetUnit ) * 0.6666666666666666;
			case Units.EMU:	// emu
				return value / toEmu( targetValue, targetUnit ) * 0.6666666666666666;
			case Units.HP:	// half points
				return value / toHalfPoints( targetValue, targetUnit ) * 0.6666666666666666;
			case Units.EM:	// em
				// For a length reference, toEms(targetValue, targetUnit) is 1, so 3em gives 3 ×
				// 2/3 = 2ex.
				return value / toEms( targetValue, targetUnit ) * 0.6666666666666666;
			case Units.EX:	// ex
				return value;
			case Units.PERCENT:	// percent
				return value / toPercent( sourceValue, this.sourceUnit );
			default:
				throw new NumberFormatException( "Invalid source number unit " + sourceUnit + " (=" + getUnitString( sourceUnit ) + ")" + " for number: " + value );
		}
	}
	
	/**
	 * Multiplies by 100 first, then divides by the percent reference converted into the value's
	 * unit: with a 200pt reference, 50pt gives 5000 / 200 = 25%, and 1in gives 100 / (200/72) =
	 * 36%.
	 */
	private double toPercent( double value, int sourceUnit )
	{
		value *= 100.0;
		switch( sourceUnit )
		{
			case Units.CM:	// cm
				return value / toCentimeters( sourceValue, this.sourceUnit );
			case Units.MM:	// mm
				return value / toMillimeters( sourceValue, this.sourceUnit );
			case Units.IN:	// in
				return value / toInches( sourceValue, this.sourceUnit );
			case Units.TW:	// twips
				return value / toTwips( sourceValue, this.sourceUnit );
			case Units.PT:	// points
				return value / toPoints( sourceValue, this.sourceUnit );
			case Units.PC:	// picas
				return value / toPicas( sourceValue, this.sourceUnit );
			case Units.PX:	// pixel
				return value / toPixels( sourceValue, this.sourceUnit );
			case Units.EMU:	// emu
				return value / toEmu( sourceValue, this.sourceUnit );
			case Units.HP:	// half points
				return value / toHalfPoints( sourceValue, this.sourceUnit );
			case Units.EM:	// em
				return value / toEms( targetValue, targetUnit );
			case Units.EX:	// ex
				return value / toExes( targetValue, targetUnit );
			case Units.PERCENT:	// percent
				// A percent input was already multiplied by 100 above, so dividing by 100 returns
				// it unchanged.
				return value / 100.0;
			default:
				throw new NumberFormatException( "Invalid source number unit " + sourceUnit + " (=" + getUnitString( sourceUnit ) + ")" + " for number: " + value );
		}
	}
	
	/**
	 * Angles convert only among deg, grad and rad: 1 grad = 0.9 deg and 1 rad = 180/π ≈ 57.2958
	 * deg. Any length or relative unit throws.
	 */
	private double toDegrees( double value, int sourceUnit )
	{
		switch( sourceUnit )
		{
			case Units.DEG:	// deg
				return value * 1.0;
			case Units.GRAD:	// grad
				return value * 0.9;
			case Units.RAD:	// rad
				return value * 57.29577951308232;
			default:
				throw new NumberFormatException( "Cannot convert unit " + sourceUnit + " (=" + getUnitString( sourceUnit ) + ")" + " to deg" );
		}
	}
	
	/**
	 * 1 deg = π/180 ≈ 0.017453 rad and 1 grad = π/200 ≈ 0.015708 rad.
	 */
	private double toRadians( double value, int sourceUnit )
	{
		switch( sourceUnit )
		{
			case Units.DEG:	// deg
				return value * 0.017453292519943295;
			case Units.GRAD:	// grad
				return value * 0.015707963267948967;
			case Units.RAD:	// rad
				return value * 1.0;
			default:
				throw new NumberFormatException( "Cannot convert unit " + sourceUnit + " (=" + getUnitString( sourceUnit ) + ")" + " to rad" );
		}
	}
	
	/**
	 * A full turn is 400 grads, so 1 deg = 10/9 grad and 1 rad = 200/π ≈ 63.662 grad.
	 */
	private double toGrads( double value, int sourceUnit )
	{
		switch( sourceUnit )
		{
			case Units.DEG:	// deg
				return value * 1.1111111111111112;
			case Units.GRAD:	// grad
				return value * 1.0;
			case Units.RAD:	// rad
				return value * 63.66197723675813;
			default:
				throw new NumberFormatException( "Cannot convert unit " + sourceUnit + " (=" + getUnitString( sourceUnit ) + ")" + " to grad" );
		}
	}
	
	
}
