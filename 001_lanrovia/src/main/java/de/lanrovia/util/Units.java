package de.lanrovia.util;

/**
 * <tt>Units</tt> comprises standard unit identifiers. You can use the static int constants
 * when passing measurements.
 *
 */
public class Units
{
    public static final int CM = 0;
    public static final int MM = 1;
    public static final int M = 2;
    public static final int IN = 4;
    public static final int TW = 5;
    public static final int PT = 6;
    public static final int PC = 7;
    public static final int PX = 8;
    public static final int HP = 9;
    public static final int EMU = 10;
    public static final int EM = 11;
    public static final int EX = 12;
    public static final int PERCENT = 13;
    public static final int kSame = 14;
    public static final int DEG = 15;
    public static final int GRAD = 16;
    public static final int RAD = 17;

    public static final int kDefault = 255;


    /**
     * When calling any arithmetic operation on a measurementGeometry, we need to know
     * whether a unit is relative or not. Pixels, em, ex and percent are considered
     * relative, the rest is non-relative.
     *
     * @param i_unit Unit id to be analyzed for being relative or non-relative
     * @return true if i_unit is a relative unit
     * @see Units#CM
     * @see Units#MM
     * @see Units#M
     * @see Units#IN
     * @see Units#TW
     * @see Units#PT
     * @see Units#PC
     * @see Units#PX
     * @see Units#HP
     * @see Units#EMU
     */
    public static boolean isRelativeUnit( int i_unit )
    {
        // kDefault, kSame and unknown ids count as non-relative.
        switch ( i_unit )
        {
            case Units.PX :
            case Units.EM :
            case Units.EX :
            case Units.PERCENT :
                return true;
            default :
                return false;
        }
    }

    /**
     * Translates a number with a unit identifier into an internal unit id.
     * The unit is inferred from the end of the given string.
     *
     * @param s_sourceUnit String with unit like "mm" or "%"
     * @return Internal unit id, ready to be submitted to arithmetic methods. If the unit
     * could not be found, Units.kDefault is returned.
     */
    public static int getUnit( String s_sourceUnit )
    {
        // No branch below matches "#same", so this method never returns kSame.
        int i_result = Units.kDefault;
        // A null argument throws NullPointerException. trim() lets "10 pt " resolve like "10pt".
        final String s = s_sourceUnit.trim();

        // Only the suffix is compared, and case matters, so "12.5mm" gives MM and "12MM" gives
        // kDefault. Branch order matters: "m" also ends "cm", "mm" and "em", and "rad" also ends
        // "grad", so the longer names must be tested first.
        if ( s.endsWith( "emu" ) )
        {
            i_result = Units.EMU;
        } else if ( s.endsWith( "cm" ) )
        {
            i_result = Units.CM;
        } else if ( s.endsWith( "mm" ) )
        {
            i_result = Units.MM;
        } else if ( s.endsWith( "in" ) )
        {
            i_result = Units.IN;
        } else if ( s.endsWith( "tw" ) )
        {
            i_result = Units.TW;
        } else if ( s.endsWith( "pt" ) )
        {
            i_result = Units.PT;
        } else if ( s.endsWith( "pc" ) )
        {
            i_result = Units.PC;
        } else if ( s.endsWith( "px" ) )
        {
            i_result = Units.PX;
        } else if ( s.endsWith( "hp" ) )
        {
            i_result = Units.HP;
        } else if ( s.endsWith( "em" ) )
        {
            i_result = Units.EM;
        } else if ( s.endsWith( "ex" ) )
        {
            i_result = Units.EX;
        } else if ( s.endsWith( "m" ) ) // CHECK this after 'em' otherwise a keyword 'em' could be mistaken for 'm' !!!
        {
            i_result = Units.M;
        } else if ( s.endsWith( "%" ) )
        {
            i_result = Units.PERCENT;
        }
        else if ( s.endsWith( "deg" ) )
        {
            i_result = Units.DEG;
        }
        else if ( s.endsWith( "grad" ) )
        {
            i_result = Units.GRAD;
        }
        else if ( s.endsWith( "rad" ) )
        {
            i_result = Units.RAD;
        }

        return i_result;
    }


    /**
     * This method is like {@link #getUnit(String)} to find out about a String from an input file
     * to be a known unit identifier. However this method does not infer the unit identifier out
     * of the given string, but checks for an exact match.
     *
     * @param s_sourceUnit String with unit like "mm" - must be an exact match, be case-
     *                                                                                  sensitive
     * @param i_fallback       Id to use if name could not be found
     * @return internal unit id
     * @see #getUnitString(int)
     * @see #getUnit(String)
     */
    public static int getUnitId( String s_sourceUnit, int i_fallback )
    {
        // Every branch overwrites this value, so the result is either a matched id or i_fallback.
        int i_result = -1; // means: still not recognized

        // Matching is exact and case-sensitive, so "MM" or " mm" returns i_fallback. A null string
        // throws NullPointerException.
        if ( s_sourceUnit.equals( "cm" ) )
        {
            i_result = CM;
        } else if ( s_sourceUnit.equals( "mm" ) )
        {
            i_result = MM;
        } else if ( s_sourceUnit.equals( "m" ) )
        {
            i_result = M;
        } else if ( s_sourceUnit.equals( "in" ) )
        {
            i_result = IN;
        } else if ( s_sourceUnit.equals( "tw" ) )
        {
            i_result = TW;
        } else if ( s_sourceUnit.equals( "pt" ) )
        {
            i_result = PT;
        } else if ( s_sourceUnit.equals( "pc" ) )
        {
            i_result = PC;
        } else if ( s_sourceUnit.equals( "px" ) )
        {
            i_result = PX;
        } else if ( s_sourceUnit.equals( "hp" ) )
        {
            i_result = HP;
        } else if ( s_sourceUnit.equals( "emu" ) )
        {
            i_result = EMU;
        } else if ( s_sourceUnit.equals( "em" ) )
        {
            i_result = EM;
        } else if ( s_sourceUnit.equals( "ex" ) )
        {
            i_result = EX;
        } else if ( s_sourceUnit.equals( "%" ) )
        {
            i_result = PERCENT;
        } else if ( s_sourceUnit.equals( "#same" ) )
        {
            // Only this method maps "#same" to kSame. getUnitString(kSame) returns
            // "<same-as-source>", which does not map back.
            i_result = kSame;
        } else if ( s_sourceUnit.equals( "deg" ) )
        {
            i_result = DEG;
        } else if ( s_sourceUnit.equals( "rad" ) )
        {
            i_result = RAD;
        } else if ( s_sourceUnit.equals( "grad" ) )
        {
            i_result = GRAD;
        } else
            i_result = i_fallback;

        return i_result;
    }

    /**
     * Returns the unit identifier for a unit id. All identifiers are lower-cased.
     *
     * @param unit_id Unit id to be transformed into its string representation
     * @return unit string
     * @see #getUnitId(String, int)
     */
    public static String getUnitString( int unit_id )
    {
        // For every other id, passing the returned string to getUnitId yields the same id.
        switch ( unit_id )
        {
            case CM :
                return "cm";
            case MM :
                return "mm";
            case M :
                return "m";
            case IN :
                return "in";
            case TW :
                return "tw";
            case PT :
                return "pt";
            case PC :
                return "pc";
            case PX :
                return "px";
            case HP :
                return "hp";
            case EMU :
                return "emu";
            case EM :
                return "em";
            case EX :
                return "ex";
            case PERCENT :
                return "%";
            case kSame :
                return "<same-as-source>";
            case DEG :
                return "deg";
            case GRAD :
                return "grad";
            case RAD :
                return "rad";
            default :
                // kDefault has no string form, so passing it throws rather than returning text.
                throw new IllegalArgumentException( "unknown unit id " + unit_id );
        }
    }
}
