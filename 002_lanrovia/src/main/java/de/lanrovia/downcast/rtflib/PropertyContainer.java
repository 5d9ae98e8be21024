/*
 * Gives shape-like elements a map of named properties that the write code fills and then emits in
 * one pass. The getOrCreate helpers return a stored property when its name is present, and
 * otherwise build a new one that is not stored. The caller must hand that new property to
 * addProperty. writeProperties then writes each stored property.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.Writer;
import java.util.HashMap;

/***
 * Base for elements that carry named shape properties.
 */
public abstract class PropertyContainer extends RtfElement {
    /**
     * Holds one entry per name, so adding a second property with the same name replaces the first.
     */
    protected HashMap<String, RtfProperty2> properties = new HashMap<>();

    /***
     * Constructs a new property container.
     *
     * @param d Document into which the element is being inserted.
     */
    public PropertyContainer(RtfDocument d) throws UpcastException {
        super(d);
    }

    /***
     * Adds a property, keyed by its name.
     */
    public void addProperty(RtfProperty2 p) {
       properties.put(p.name, p);
    }

    /**
     * An existing entry wins and the given value is ignored. A newly built property is not put
     * into the map here.
     */
    protected RtfProperty2 getOrCreateStringProperty(String name, String value) {
        if (properties.containsKey(name)) {
            return properties.get(name);
        }
        return new RtfShapeProperty(getDocument(), name, value, "string");
    }

    protected RtfProperty2 getOrCreateLongProperty(String name, long value) {
        if (properties.containsKey(name)) {
            return properties.get(name);
        }
        // The long is turned into text, so 1440 becomes "1440", and it is tagged "string" just
        // like the string variant.
        return new RtfShapeProperty(getDocument(), name, Long.toString(value), "string");
    }

    protected RtfProperty2 getOrCreateDecimalProperty(String name,
                                                      String value) {
        if (properties.containsKey(name)) {
            return properties.get(name);
        }
        // Same lookup as the string helper, but a missing entry yields an RtfDecimalProperty
        // instead.
        return new RtfDecimalProperty(getDocument(), name, value, "string");
    }

    protected RtfProperty2 getOrCreateDecimalLongProperty(String name,
                                                          long value) {
        if (properties.containsKey(name)) {
            return properties.get(name);
        }
        return new RtfDecimalProperty(getDocument(), name, Long.toString(value), "string");
    }

    /***
     * A property container isn't inline.
     */
    @Override
    protected boolean isInline() {
        return false;
    }

    /***
     * A property container is always block-level.
     */
    @Override
    protected boolean isBlockLevel() {
        return true;
    }

    protected void writeProperties(Writer w, int where)
        throws UpcastException {
        // Iteration follows HashMap order, so the order in which properties are written is
        // unrelated to the order they were added.
        for(String key : properties.keySet()){
            properties.get(key).write(w, where);
        }
    }

    @Override
    public RtfProperty2 newShapeProperty() throws UpcastException {
        // These factories add the property as a child, not to the map. Such a property is written
        // with the children, not by writeProperties.
        return (RtfProperty2) addChild(new RtfShapeProperty(getDocument()));
    }

    @Override
    public RtfProperty2 newDecimalProperty() throws UpcastException {
        return (RtfProperty2) addChild(new RtfDecimalProperty(getDocument()));
    }

}
