package de.lanrovia.upcast.upl.util;

import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.prg.UPLRunException;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.util.namespace.NamespaceManager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements ATTRIBUTE HOISTING for PPL processors
 */
public class AttributeHoister {
    
    /**
     * The context node decides where target attributes may be written; its runner is kept with it.
     */
    private Context context = null;
    private UPLRunner runner = null;
    
    private UPLId sourceAttribute = null;
    private UPLId targetAttribute = null;
    private UPLId comparator = null;
    private UPLList excludedAttributes = null;
    
    private NamespaceManager namespaces = null;
    
    public AttributeHoister(NamespaceManager namespaces, Context c, UPLId sourceAttribute, UPLId targetAttribute, UPLId comparator, UPLList excludedAttributes) {
        this.context = c;
        this.runner = c.getRunner();
        
        this.sourceAttribute = sourceAttribute;
        this.targetAttribute = targetAttribute;
        this.comparator = comparator;
        this.excludedAttributes = excludedAttributes;
        this.namespaces = namespaces;
    }
    
   
    
    /**
     * The context node must be an element. The walk always starts at the document root, but
     * writing begins only at the context node and below it.
     */
    public void hoist() throws UPLRunException{
        if(context.getNode().getNodeType() != Node.ELEMENT_NODE){
            throw new UPLEvalException("attribute hoisting can only be called on element nodes");
        }
        
        Element rootelement = context.getComponent().getPipeline().getDomDocument().getDocumentElement();
        //hoist the first rooteelement
        UPLValue rootValue = new Context(rootelement, context.getComponent(), this.context.getRunner(), true).getAttributeValue(null, null, sourceAttribute.getQualifiedName());
        
        this.hoistElement(rootelement, rootValue, rootelement == context.getNode());
    }
    
    /**
     * Returns the value shared by the whole subtree, or null if any child disagrees. An element's
     * own source attribute overrides the value it inherits from its parent.
     */
    private UPLValue hoistElement(Element element, UPLValue parentValue, boolean hoistedAbove) throws UPLRunException {
        boolean hoistElement = true;
        
        Context elementContext = new Context(element, this.context.getComponent(), this.context.getRunner(), true);
        
        //get the rights parent value for this element
        UPLValue attributeValue = elementContext.getAttributeValue(null, null, this.sourceAttribute.getQualifiedName());
        if(attributeValue == null)
            attributeValue = parentValue;
        
        //have I or an on my parents a flag
        boolean commonAttr_insertend = hoistedAbove | element == context.getNode();
        
        NodeList children = element.getChildNodes();

        //this is a value used for comparison with on child
        UPLValue comperatorvalue = null;

        for(int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if(child instanceof Element){

                //create the return value for the child
                boolean orelement_insert = true;
                UPLValue orelemvalue = hoistElement((Element) child, attributeValue, commonAttr_insertend);
                // The first child's result becomes the value that the other children are compared
                // with; a leading non-element child uses the element's own value instead.
                if (i == 0)
                    comperatorvalue = orelemvalue;

                //compare the full(!) subtree for equality
                orelement_insert = valuesMatch(comperatorvalue, orelemvalue);

                // A mismatch or a null value blocks hoisting into this element. Children that
                // match so far still get the target attribute themselves.
                if (!(commonAttr_insertend && comperatorvalue != null && orelement_insert)) {
                    hoistElement = false;
                } else {
                    Context childc = new Context(child, this.context.getComponent(), this.context.getRunner(), true);
                    if(isHoistable(childc)) {
                        childc.setAttribute(this.targetAttribute.getQualifiedName(), comperatorvalue.getAsString());
                    }
                }
            }else{
                //this is not an element node, so just the direkt parent value is used
                if(i==0){
                    comperatorvalue = attributeValue;
                }
                // Non-element children match the element's value if it is the same or an equal one.
                hoistElement &= comperatorvalue == attributeValue || (comperatorvalue != null && valuesMatch(comperatorvalue, attributeValue));
            }
        }

        // if this is true all children are equal or there has been none
        if (hoistElement && commonAttr_insertend && comperatorvalue != null && isHoistable(elementContext)) {
            elementContext.setAttribute(this.targetAttribute.getQualifiedName(), comperatorvalue.getAsString());
            elementContext.removeAttribute(this.namespaces, "descendant::*", this.targetAttribute.getQualifiedName());
        }

        if (hoistElement) {
            // An element without an agreeing first child passes its own or inherited value up to
            // its parent.
            return (comperatorvalue == null) ? attributeValue : comperatorvalue;
        }else{
            return null;
        }
    }
    
    /**
     * @param val1 first Value
     * @param val2 second Value
     * @return true if both values should be hoisted together
     * @throws UPLException
     */
    private boolean valuesMatch(UPLValue val1, UPLValue val2) throws UPLException {
        // A null first value matches any value, but a null second value matches only null.
        if (val1 == null && val2 == null)
            return true;
        if (val2 == null)
            return false;
        if (val1 == null)
            return true;
        
        // Setting a comparator makes every comparison of two non-null values fail.
        if (comparator != null)
            throw new UPLEvalException("custom comparison function for hoistable attributes not yet supported");
        
        return val1.equals(val2);
    }
    
    /**
     * @param c
     * @return true if the element has none of the attributes in the excludedAttributes list
     * @throws UPLValueException
     * @throws UPLException
     */
    private boolean isHoistable(Context c) throws UPLValueException, UPLException {
        // Excluded names are converted with the hoister's namespaces. Any one of them present on
        // the element blocks writing there.
        if(excludedAttributes!=null){
            for(int i=0; i<excludedAttributes.getLength(); i++){
                UPLId idn = UPLId.castToId(this.namespaces, excludedAttributes.getValue(i));
                if(c.hasAttribute(idn.getQualifiedName()))
                    return false;
            }
        }
        return true;
    }
    
    
}
