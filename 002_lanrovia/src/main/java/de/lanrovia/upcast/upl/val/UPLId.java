/*
 * Holds a UPL identifier as a QualifiedName, built either directly, from plain text, or from text
 * resolved against a namespace context. castToId accepts Ids unchanged and turns Strings into Ids
 * using the caller's namespace context. castAs reaches String, Bool, Null and Color, where the
 * Color path goes first through UPLString and then through UPLColor's parser. Comparisons with
 * another Id use QualifiedName ordering, and comparisons with a Color are handed to the Color.
 * String output is the expanded name, while UPL output passes it through
 * CSSProperties.makeValidCSS2Identifier.
 */
package de.lanrovia.upcast.upl.val;

import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;
import de.lanrovia.util.style.CSSProperties;

public class UPLId extends UPLValue
{
    /**
     * Every accessor and conversion reads the expanded name of this field, so it must not be null.
     */
    private QualifiedName identifier = null;

    /* *****************************************************************************
     * Creation and Destruction
     * ****************************************************************************/

    public UPLId(QualifiedName iden)
    {
        this.type = kTYPE_ID;

        this.identifier = iden;
    }

    public UPLId(UpcastNamespaceContext nameContext, String iden)
    {
        this.type = kTYPE_ID;

        // Uses the namespace context to resolve the text; the single-argument constructor below
        // builds the name without a context.
        this.identifier = new QualifiedName(nameContext, iden);
    }

    public UPLId(String iden)
    {
        this.type = kTYPE_ID;

        this.identifier = new QualifiedName(iden);
    }

    /* *****************************************************************************
     * Conversion, casting and comparing
     * ****************************************************************************/
    public static UPLId castToId(UpcastNamespaceContext nameContext, UPLValue fromValue) throws UPLValueException
    {
        UPLId id = null;

        switch (fromValue.getType())
        {
            case UPLValue.kTYPE_ID:
                id = (UPLId) fromValue;
                break;

            case UPLValue.kTYPE_STRING:
                // The string's text is resolved against the given namespace context, so the same
                // text can yield different names under different contexts.
                id = new UPLId(nameContext, fromValue.getAsString());
                break;

            default:
                throw new UPLValueException("Can't create an Id value from value with"
                                                    + " type '" + fromValue.getTypeName()
                                                    + "' with value '" + fromValue.getAsString() + "'",
                                            UPLValueException.kEXCEPTION_TYPE_CONVERSION);
        }

        return id;
    }

    @Override
    public UPLValue castAs(int newType, UpcastNamespaceContext nameContext) throws UPLValueException
    {
        UPLValue value = null;

        switch (newType)
        {
            case UPLValue.kTYPE_ID:
                value = this;
                break;

            case UPLValue.kTYPE_STRING:
                // The string form comes from UPLString.castToString rather than from getAsString
                // directly.
                value = UPLString.castToString(this);
                break;

            case UPLValue.kTYPE_BOOL:
                // Only the exact texts "true", "false", "1" and "0" become Bools; any other text,
                // such as "True" or "yes", leaves value null and throws below.
                if (this.getAsString().equals("true")) value = new UPLBool(true);
                else if (this.getAsString().equals("false")) value = new UPLBool(false);
                else if (this.getAsString().equals("1")) value = new UPLBool(true);
                else if (this.getAsString().equals("0")) value = new UPLBool(false);
                break;

            case UPLValue.kTYPE_NULL:
                value = new UPLNull("");
                break;

            case UPLValue.kTYPE_COLOR:
                // The Id text must be valid CSS color text, e.g. a color keyword, or castToColor
                // throws a type-conversion exception.
                value = UPLColor.castToColor(UPLString.castToString(this));
                break;

        }

        if (value == null) throw new UPLValueException("Can't cast a " + this.getTypeName()
                                                               + " with value '" + this.getAsString()
                                                               + "' to type " + UPLValue.getTypeName(newType) + ".",
                                                       UPLValueException.kEXCEPTION_TYPE_CONVERSION);
        else return value;
    }

    @Override
    public int compareTo(int relOp, UPLValue operand2) throws UPLValueException
    {
        switch (operand2.getType())
        {
            case UPLValue.kTYPE_ID:
                // For relOp 2 or 3 the order comes from QualifiedName.compareTo on the two names;
                // other relOps throw.
                if ((relOp == 2) || (relOp == 3))
                    return this.identifier.compareTo(((UPLId) operand2).getQualifiedName());
                else
                    throw new UPLValueException("can't compare an Id with a value of type Id concerning <, <=, >, >= .");

            case UPLValue.kTYPE_NULL:
                // A Null right operand ranks this Id lower (-1) for relOp 2 or 3.
                if ((relOp == 2) || (relOp == 3)) return -1;
                else
                    throw new UPLValueException("can't compare an Id with a value of type Null concerning <, <=, >, >= .");

            case UPLValue.kTYPE_COLOR:
                if ((relOp == 2) || (relOp == 3))
                    return operand2.compareTo(relOp, this);
                else
                    throw new UPLValueException("can't compare an Id with a value of type Id concerning <, <=, >, >= .");


            default:
                throw new UPLValueException("can't compare a " + this.getTypeName()
                                                    + " with value " + this.getAsString() + " to a " + operand2.getTypeName()
                                                    + " with value " + operand2.getAsString());
        }
    }
    /* *****************************************************************************
     * Public methods
     * ****************************************************************************/

    /* (non-Javadoc)
     * @see de.lanrovia.upcast.upl.val.UPLValue#getEffectiveBooleanValue()
     */
    @Override
    public boolean getEffectiveBooleanValue()
    {
        // An Id is truthy only when its expanded name is non-null and non-empty; an empty
        // identifier is false.
        return (identifier.getExpandedName() != null) && (identifier.getExpandedName().length() > 0);
    }

    /* *****************************************************************************
     * Accessors
     * ****************************************************************************/

    public QualifiedName getQualifiedName()
    {
        return identifier;
    }

    @Override
    public String getAsUPL()
    {
        // UPL output may differ from getAsString, because the expanded name is passed through
        // makeValidCSS2Identifier first.
        return CSSProperties.makeValidCSS2Identifier(identifier.getExpandedName());
    }

    @Override
    public String getAsString()
    {
        return identifier.getExpandedName();
    }

    @Override
    public String getDebugString()
    {
        return "ID(" + this.getAsString() + ")";
    }
}
