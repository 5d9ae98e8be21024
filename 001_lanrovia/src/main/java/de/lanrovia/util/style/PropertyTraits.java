package de.lanrovia.util.style;

/**
 * How a property inherits and what its percentages refer to. The inheritance behaviour is 1
 * (pass on the resolved value), 2 (pass on the value as given) or 0 (each property handled on its
 * own). Unless another reference is given, a percentage refers to the same property of the parent.
 */
public class PropertyTraits
{
    private int inheritanceBehaviour;
    private boolean percentageParentRef;
    private int percentageRef;

    public PropertyTraits()
    {
        this(0);
    }

    public PropertyTraits(int inheritanceBehaviour)
    {
        this(inheritanceBehaviour, true, -1);
    }

    /**
     * @param percentageParentRef true if percentages refer to a property of the parent, false if
     *                            to one of the element itself
     * @param percentageRef       the id of that property
     */
    public PropertyTraits(int inheritanceBehaviour, boolean percentageParentRef, int percentageRef)
    {
        this.inheritanceBehaviour = inheritanceBehaviour;
        this.percentageParentRef = percentageParentRef;
        this.percentageRef = percentageRef;
    }

    public int getInheritanceBehaviour()
    {
        return inheritanceBehaviour;
    }

    public boolean isPercentageParentRef()
    {
        return percentageParentRef;
    }

    /**
     * The id of the property the percentages of property refer to.
     */
    public int getPercentageRef(int property)
    {
        return percentageRef == -1 ? property : percentageRef;
    }
}
