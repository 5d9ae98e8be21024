package de.lanrovia.util.style;

import de.lanrovia.util.style.engine.selectors.ExtendedSelector;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SiblingSelector;

/**
 * A simple selector: an element name, one attribute (a class is the attribute "class") and an
 * ID, any of them null if not given; or the name of a page rule. Of a selector with
 * combinators ("div p", "h1 + p") only the subject, the last simple selector, is kept.
 */
public class CSSSelector extends ExtendedSelector
{
    private String elementName;
    private String attributeName;
    private String attributeValue;
    private String idValue;
    private String pageRuleName;
    /**
     * Conditions that the fields above do not keep (pseudo-classes, further classes); they count
     * for the weight only.
     */
    private int otherConditions;

    public CSSSelector()
    {
    }

    /**
     * Takes the parts of a selector as the SAC parser gives it.
     */
    public CSSSelector(Selector selector)
    {
        while (selector instanceof DescendantSelector || selector instanceof SiblingSelector)
        {
            selector = selector instanceof DescendantSelector ? ((DescendantSelector) selector).getSimpleSelector() : ((SiblingSelector) selector).getSiblingSelector();
        }
        if (selector instanceof ConditionalSelector)
        {
            addCondition(((ConditionalSelector) selector).getCondition());
            selector = ((ConditionalSelector) selector).getSimpleSelector();
        }
        if (selector instanceof ElementSelector)
        {
            elementName = ((ElementSelector) selector).getLocalName();
        }
    }

    private void addCondition(Condition condition)
    {
        switch (condition.getConditionType())
        {
            case Condition.SAC_AND_CONDITION:
                addCondition(((CombinatorCondition) condition).getFirstCondition());
                addCondition(((CombinatorCondition) condition).getSecondCondition());
                break;
            case Condition.SAC_ID_CONDITION:
                idValue = ((AttributeCondition) condition).getValue();
                break;
            case Condition.SAC_CLASS_CONDITION:
            case Condition.SAC_ATTRIBUTE_CONDITION:
            case Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION:
            case Condition.SAC_BEGIN_HYPHEN_ATTRIBUTE_CONDITION:
                if (attributeName == null)
                {
                    AttributeCondition a = (AttributeCondition) condition;
                    attributeName = condition.getConditionType() == Condition.SAC_CLASS_CONDITION ? "class" : a.getLocalName();
                    attributeValue = a.getValue();
                    break;
                }
            default:
                otherConditions++;
        }
    }

    /**
     * Makes this the selector of the class name, e.g. ".Heading1".
     */
    public void setSimpleClassSelector(String className)
    {
        attributeName = "class";
        attributeValue = className;
    }

    /**
     * Makes this the selector of a page rule, e.g. "@page :first" gives "first".
     */
    public void setPageRuleName(String name)
    {
        pageRuleName = name;
    }

    public String getElementName()
    {
        return elementName;
    }

    public String getAttributeName()
    {
        return attributeName;
    }

    public String getAttributeValue()
    {
        return attributeValue;
    }

    public String getIDValue()
    {
        return idValue;
    }

    public String getPageRuleName()
    {
        return pageRuleName;
    }

    /**
     * The specificity of CSS 2: IDs outweigh attributes, classes and pseudo-classes, which
     * outweigh element names. The levels are a million apart, so the position of a rule in its
     * stylesheet can be added to break ties.
     */
    public long getWeight()
    {
        long attributes = (attributeName != null ? 1 : 0) + otherConditions;
        return (idValue != null ? 1000000000000L : 0L) + attributes * 1000000000L + (elementName != null ? 1000000L : 0L);
    }

    public short getSelectorType()
    {
        return attributeName != null || idValue != null ? SAC_CONDITIONAL_SELECTOR : SAC_ELEMENT_NODE_SELECTOR;
    }

    public String toString()
    {
        if (pageRuleName != null) return "@page " + pageRuleName;
        return (elementName != null ? elementName : "*") + (idValue != null ? "#" + idValue : "") + (attributeName != null ? "[" + attributeName + (attributeValue != null ? "=\"" + attributeValue + "\"" : "") + "]" : "");
    }
}
