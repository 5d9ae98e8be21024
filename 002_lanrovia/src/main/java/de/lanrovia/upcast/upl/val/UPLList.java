/*
 * Holds a UPL list as an ArgumentList, which pairs each element's statement with its evaluated
 * value. Lists are built empty, from an existing ArgumentList, or from a Java collection through
 * ValueConverter. eval runs the statements against a NodeContext and, when copyOnEval is set,
 * returns a new list. The set operations (flatten, exclude, keep, add) build new lists, while
 * append, appendAll, remove and setValue change this list in place and return it for chaining.
 * Element matching in indexOf relies on each element's compareTo with relOp 2, while compareLists
 * uses equals and yields only 0 or 1.
 */
package de.lanrovia.upcast.upl.val;

import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;
import de.lanrovia.upcast.upl.ast.ArgumentList;
import de.lanrovia.upcast.upl.ast.Statement;
import de.lanrovia.upcast.upl.ast.UPLExecutionException;
import de.lanrovia.upcast.upl.ast.ValueStatement;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.compile.ValueConverter;

import java.util.ArrayList;
import java.util.Collection;

public class UPLList extends UPLValue
{

    /**
     * Statements and values are kept side by side: getValue reads the value and getArgument reads
     * the statement at the same index.
     */
    private ArgumentList elements = null;
    /**
     * When true, eval returns a new list object instead of this one, so callers do not share the
     * evaluated container.
     */
    private boolean copyOnEval = false;

    public UPLList()
    {
        this.type = kTYPE_LIST;

        elements = new ArgumentList();
    }

    public UPLList(ArgumentList elements)
    {
        // The ArgumentList passed in is stored as is, not copied, so later changes through either
        // reference show up in both.
        this();
        this.elements = elements;
    }

    public UPLList(ArgumentList elements, boolean copyOnEval)
    {
        this(elements);
        this.copyOnEval = copyOnEval;
    }

    public UPLList(Collection<?> collection)
    {
        this();
        // Each element is converted with ValueConverter.fromJavaValue; an element that fails
        // conversion is printed and left out, so the list can be shorter than the collection.
        for (Object o : collection)
        {
            try
            {
                this.append(ValueConverter.fromJavaValue(o));
            }
            catch (UPLValueException e)
            {
                e.printStackTrace();
            }
        }
    }



    /* *****************************************************************************
     * Conversion, casting and comparing
     * ****************************************************************************/

    public static UPLList castToList(UPLValue fromValue) throws UPLValueException
    {
        UPLList newList = null;

        switch (fromValue.getType())
        {
            case UPLValue.kTYPE_LIST:
                newList = (UPLList) fromValue;
                break;

            default:
                // A non-list value becomes a one-element list whose statement is run once by eval,
                // with no node context, before the list is returned.
                ArgumentList elements = new ArgumentList();
                elements.addArgument(new ValueStatement(fromValue));
                newList = new UPLList(elements);
                newList.eval(null);
        }

        return newList;
    }


    @Override
    public UPLValue castAs(int newType, UpcastNamespaceContext nameContext) throws UPLValueException
    {
        UPLValue value = null;

        switch (newType)
        {
            case UPLValue.kTYPE_LIST:
                value = this;
                break;

            case UPLValue.kTYPE_STRING:
                value = UPLString.castToString(this);
                break;

            case UPLValue.kTYPE_NULL:
                value = new UPLNull("");
                break;
        }

        if (value == null) throw new UPLValueException("can't cast a " + this.getTypeName()
                                                               + " with value '" + this.getAsString()
                                                               + "' to type " + UPLValue.getTypeName(newType) + ".",
                                                       UPLValueException.kEXCEPTION_TYPE_CONVERSION);
        else return value;
    }


    /**
     * Recursively pulls out nested lists, e.g. {1,{2,{3}},4} becomes {1,2,3,4}; the new list holds
     * the same element objects, which are not copied.
     */
    public UPLList flatten() throws UPLValueException
    {
        UPLList flatList = new UPLList();
        for (int i = 0; i < this.getLength(); i++)
        {
            if (this.getValue(i).getType() == UPLValue.kTYPE_LIST)
                flatList.appendAll(((UPLList) this.getValue(i)).flatten());
            else
                flatList.append(this.getValue(i));
        }
        return flatList;
    }

    /* *****************************************************************************
     * Accessors
     * ****************************************************************************/

    public UPLList append(UPLValue value) throws UPLValueException
    {
        // The value is stored both as a ValueStatement and as the ready value, so no later eval is
        // needed to read it back.
        this.elements.addArgument(new ValueStatement(value), value);

        return this;
    }

    public UPLList appendAll(UPLList list) throws UPLValueException
    {
        for (int i = 0; i < list.getLength(); i++)
        {
            // Copies each statement–value pair, so the other list's elements are shared, not
            // copied.
            elements.addArgument(list.getArgument(i), list.getValue(i));
        }

        return this;
    }

    public UPLList remove(int index) throws UPLValueException
    {
        this.elements.removeArgument(index);

        return this;
    }

    /**
     * exclude and keep return new lists, without or with only the elements found in the given
     * list. This list and the argument stay unchanged.
     */
    public UPLList exclude(UPLList exclude) throws UPLValueException
    {
        UPLList result = new UPLList();
        for (int i = 0; i < this.getLength(); i++)
        {
            if (exclude.indexOf(getValue(i)) < 0) result.append(getValue(i));
        }
        return result;
    }

    public UPLList keep(UPLList keep) throws UPLValueException
    {
        UPLList result = new UPLList();
        for (int i = 0; i < this.getLength(); i++)
        {
            if (keep.indexOf(getValue(i)) >= 0) result.append(getValue(i));
        }
        return result;
    }

    /**
     * Returns the first index whose element has the same type and compares as 0 under relOp 2, or
     * -1 if there is none; elements of a different type are skipped, so a Numeric never matches a
     * String.
     */
    public int indexOf(UPLValue value) throws UPLValueException
    {
        int index = 0;

        while (index < this.getLength())
        {
            UPLValue valueOfList = this.elements.getValue(index);
            if (value.getType() == valueOfList.getType())
            {
                if (value.compareTo(2, valueOfList) == 0) return index;
            }

            index++;
        }

        return -1;
    }

    @Override
    public UPLValue add(UPLValue operand2) throws UPLValueException
    {
        UPLList result = null;

        // Adding a non-list wraps it in a one-element list first, e.g. {a,b} + c gives {a,b,c};
        // neither operand is changed.
        switch (operand2.getType())
        {
            case UPLValue.kTYPE_LIST:
                result = this.add((UPLList) operand2);
                break;

            default:
                result = this.add(UPLList.castToList(operand2));
        }

        return result;
    }

    /**
     * Builds a new list with this list's pairs followed by the operand's, so appending to the
     * result leaves both inputs as they were.
     */
    public UPLList add(UPLList operand2) throws UPLValueException
    {
        UPLList result = null;
        ArgumentList newElements = new ArgumentList();

        for (int i = 0; i < this.getLength(); i++)
            newElements.addArgument(this.getArgument(i), this.getValue(i));

        for (int i = 0; i < operand2.getLength(); i++)
            newElements.addArgument(operand2.getArgument(i), operand2.getValue(i));

        result = new UPLList(newElements);

        return result;
    }


    @Override
    public int compareTo(int relOp, UPLValue operand2) throws UPLValueException
    {
        switch (operand2.getType())
        {
            case UPLValue.kTYPE_LIST:
                // Only lists of equal length whose elements are equal in order compare as 0; any
                // difference gives 1, never -1.
                return compareLists(relOp, (UPLList) operand2);

            case UPLValue.kTYPE_NULL:
                // A Null right operand ranks this List lower (-1) for relOp 2 or 3.
                if ((relOp == 2) || (relOp == 3)) return -1;
                else
                    throw new UPLValueException("Can't compare a List with a value of type Null concerning <, <=, >, >= .");

            default:
                throw new UPLValueException("can't compare a " + this.getTypeName()
                                                    + " with value " + this.getAsString() + " to a " + operand2.getTypeName()
                                                    + " with value " + operand2.getAsString());
        }
    }

    private int compareLists(int relOp, UPLList operand2) throws UPLValueException
    {
        if (this.getLength() == operand2.getLength())
        {
            for (int index = 0; index < this.getLength(); index++)
            {
                // Elements are matched with equals rather than with compareTo as indexOf does, so
                // the two methods can disagree about whether elements match.
                if (this.getValue(index).equals(operand2.getValue(index)) == false) return 1;
            }

            return 0;
        }

        return 1;
    }

    @Override
    public UPLValue eval(NodeContext nodeContext) throws UPLValueException
    {
        try
        {
            // Evaluates every element statement against the node context; an execution failure is
            // turned into a UPLValueException carrying the original text.
            this.elements.execute(nodeContext);
        }
        catch (UPLExecutionException e)
        {
            throw new UPLValueException(e.toString());
        }

        // hand out a new list holding the same elements
        if (copyOnEval)
        {
            UPLList copiedList = new UPLList(new ArgumentList());
            copiedList.appendAll(this);
            return copiedList;
        }

        return this;
    }

    @Override
    public boolean getEffectiveBooleanValue() throws UPLValueException
    {
        // An empty list is false, and a non-empty one is true only if every element is truthy,
        // e.g. {true,false} gives false.
        if (this.elements == null) return false;
        else if (this.getLength() == 0) return false;
        else
        {
            for (int i = 0; i < this.getLength(); i++)
            {
                if (this.getValue(i).getEffectiveBooleanValue() == false) return false;
            }
        }

        return true;
    }

    public int getLength()
    {
        return this.elements.size();
    }

    public ArgumentList getArguments()
    {
        return elements;
    }

    public UPLValue getValue(int index)
    {
        return this.elements.getValue(index);
    }

    public UPLList setValue(int index, UPLValue value) throws UPLValueException
    {
        if (index >= elements.size())
        {
            // Gaps are filled with Null placeholders first, e.g. with length 2 and index 4,
            // sizeDiff = 4 - 2 + 1 = 3 Nulls are appended, giving length 5, and then index 4 is
            // set.
            int sizeDiff = index - elements.size() + 1;
            for (int i = 0; i < sizeDiff; i++)
                append(new UPLNull("unset list element"));
        }

        elements.setArgument(index,
                             new ValueStatement(value),
                             value);

        return this;
    }

    public Statement getArgument(int index)
    {
        return this.elements.getExpression(index);
    }

    public ArrayList getAsArrayList()
    {
        ArrayList list = new ArrayList();

        for (int i = 0; i < this.getLength(); i++)
        {
            // Each element goes through ValueConverter.toJavaValue, which mirrors the collection
            // constructor.
            list.add(ValueConverter.toJavaValue(this.getValue(i)));
        }
        return list;
    }

    @Override
    public String getAsUPL()
    {
        String value = "";
        boolean first = true;

        // Builds brace-wrapped, comma-separated UPL text, e.g. {true,null} for a list holding a
        // true Bool and a Null.
        value += "{";
        for (int i = 0; i < this.getLength(); i++)
        {
            if (first == true) first = false;
            else value += ",";
            value += this.getValue(i).getAsUPL();
        }
        value += "}";

        return value;
    }

    @Override
    public String getAsString()
    {
        try
        {
            // getAsString declares no checked exception, so a failed string cast is rethrown as an
            // unchecked IllegalArgumentException.
            return UPLString.castToString(this).getAsString();
        }
        catch (UPLValueException e)
        {
            throw new IllegalArgumentException(e.toString());
        }
    }

    @Override
    public String getDebugString()
    {
        String value = "";
        boolean first = true;

        value += "List(";
        for (int i = 0; i < this.getLength(); i++)
        {
            if (first == true) first = false;
            else value += ",";
            // The debug text describes each element's statement, not its evaluated value.
            value += this.getArgument(i).describe();
        }
        value += ")";

        return value;
    }

    @Override
    public UPLValue deepCopy() throws UPLValueException
    {
        // Each element's own deepCopy is called, so nested lists are copied all the way down,
        // unlike the element sharing done by appendAll and add.
        UPLList result = new UPLList();
        for (int i = 0; i < this.getLength(); i++)
        {
            result.append(this.getValue(i).deepCopy());
        }
        return result;
    }
}
