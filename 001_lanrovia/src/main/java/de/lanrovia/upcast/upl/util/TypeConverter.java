/*
 * Converts values both ways between the UPL value classes and plain Java objects.
 * convertJavaTypeToUPLType turns Java strings, numbers, booleans, lists, maps and AWT geometry
 * into UPL strings, numerics, bools and nested lists, recursing into containers.
 * convertUPLTypeToJavaType goes back to Boolean, Double, ArrayList, null or a string. coerce uses
 * convertAnyTypeToJavaType to fit an object to a requested class, and isCoercible tests that with
 * a newly constructed instance of the input class.
 */
package de.lanrovia.upcast.upl.util;

import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLNull;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;

import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"serial"})
public class TypeConverter {

	public static Object convertUPLTypeToJavaType(UPLValue uv) {
		// Branches on the value's type code. Each case casts to the class that the code belongs
		// to, so a value of another class under that code would fail with ClassCastException.
		switch(uv.getType()) {
		case 7 :
			UPLBool ub = (UPLBool)uv;
			return (ub.getEffectiveBooleanValue() ? Boolean.TRUE : Boolean.FALSE);
		case 6:
			UPLNumeric un = (UPLNumeric)uv;
			// Only a numeric whose power is 0 becomes a Double; a numeric with any other power
			// comes back as its string form.
			if (un.getPow() == 0)
				return new Double(un.getValue());
			else
				return un.getAsString();
		case 9:
			UPLList ul = (UPLList)uv;
			return ul.getAsArrayList();
		// These three codes map to Java null; every code not listed here becomes a string.
		case 0:
		case 1:
		case 3:
			return null;
		default:
			return uv.getAsString();
		}
	}
	
	public static Object convertAnyTypeToJavaType(Object javaObject) {
		if (javaObject == null) {
			return null;
		}
		
		if (javaObject instanceof UPLValue) {
			return convertUPLTypeToJavaType((UPLValue)javaObject);
		}
		else if (javaObject instanceof String || javaObject instanceof Boolean || 
				 javaObject instanceof List || javaObject instanceof Double || 
				 javaObject instanceof Integer || javaObject instanceof Long || 
				 javaObject instanceof Float || javaObject instanceof Dimension2D || 
				 javaObject instanceof Point2D || javaObject instanceof Rectangle2D){
			// Strings, booleans, lists, the four boxed number types and AWT geometry are returned
			// unchanged. Map is not in this set, so a map comes back as its toString text.
			return javaObject;
		}
		else {
			return javaObject.toString();
		}
	}
	
	public static UPLValue convertJavaTypeToUPLType(Object javaValue) {
		UPLValue result = null;
		
		if (javaValue == null) {
			result = new UPLNull("converted from Java 'null'");
		}
		else if (javaValue instanceof String) {
			result =  new UPLString(javaValue.toString());
		}
		else if (javaValue instanceof Long) {
			// Long is passed through longValue, while the other number types below are widened
			// with doubleValue; all of them get power 0.
			result =  new UPLNumeric(((Long) javaValue).longValue(), 0);
		}
		else if (javaValue instanceof Integer) {
			result =  new UPLNumeric(((Integer) javaValue).doubleValue(), 0);
		}
		else if (javaValue instanceof Float) {
			result =  new UPLNumeric(((Float) javaValue).doubleValue(), 0);
		}
		else if (javaValue instanceof Double) {
			result =  new UPLNumeric(((Double) javaValue).doubleValue(), 0);
		}
		else if (javaValue instanceof Boolean) {
			result =  new UPLBool(((Boolean) javaValue).booleanValue());
		}
		else if (javaValue instanceof List) {
			List l =  (List) javaValue;
			ArrayList<UPLValue> al = new ArrayList<UPLValue>();
			// Elements are converted recursively first, so nested lists and maps become nested
			// UPLLists.
			for (int i = 0; i < l.size(); i++) {
				al.add(TypeConverter.convertJavaTypeToUPLType(l.get(i)));
			}
			UPLList ul = new UPLList();
			try {
				for (int i = 0; i < al.size(); i++) {
					ul.append(al.get(i));
				}
				// If any append throws, the exception is swallowed and the method returns null
				// instead of a partial list.
				result = ul;
			}
			catch (UPLEvalException e) {
				// evaluation failed, result stays null
			}
		}
		else if (javaValue instanceof Map) {
			Map m =  (Map) javaValue;
			ArrayList<UPLValue> al = new ArrayList<UPLValue>();
			String key = null;
			for (Iterator i = m.keySet().iterator(); i.hasNext(); ) {
				Object keyObject = i.next();
				key = keyObject.toString();
				ArrayList<UPLValue> pair = new ArrayList<UPLValue>();
				// Each entry becomes a two-element list made of the key's toString as a UPLId and
				// the converted value. For example, {"w"=1} yields a list holding one list [w, 1].
				// Entry order follows the map's own iteration order.
				pair.add(new UPLId(key));
				pair.add(TypeConverter.convertJavaTypeToUPLType(m.get(keyObject)));
				al.add(TypeConverter.convertJavaTypeToUPLType(pair));
			}
			UPLList ul = new UPLList();
			try {
				for (int i = 0; i < al.size(); i++) {
					ul.append(al.get(i));
				}
				result = ul;
			}
			catch (UPLEvalException e) {
				// evaluation failed, result stays null
			}
		}
		else if (javaValue instanceof Dimension2D) {
			Dimension2D d = (Dimension2D)javaValue; 
			ArrayList<Object> al = new ArrayList<Object>();
			// Geometry is flattened into a list of doubles: width then height here, x then y for
			// points, and x, y, width, height for rectangles.
			al.add(new Double(d.getWidth()));
			al.add(new Double(d.getHeight()));
			result = convertJavaTypeToUPLType(al);
		}
		else if (javaValue instanceof Point2D) {
			Point2D d = (Point2D)javaValue; 
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new Double(d.getX()));
			al.add(new Double(d.getY()));
			result = convertJavaTypeToUPLType(al);
		}
		else if (javaValue instanceof Rectangle2D) {
			Rectangle2D d = (Rectangle2D)javaValue; 
			ArrayList<Object> al = new ArrayList<Object>();
			al.add(new Double(d.getX()));
			al.add(new Double(d.getY()));
			al.add(new Double(d.getWidth()));
			al.add(new Double(d.getHeight()));
			result = convertJavaTypeToUPLType(al);
		}
		else if (javaValue instanceof UPLValue) {
			// A UPL value passed in is returned as it is, without conversion.
			result = (UPLValue)javaValue;
		} 
		else {
			// Any other object is reduced to its toString text.
			result = new UPLString(javaValue.toString());
		}
		
		return result;
	}
	
	public static boolean isCoercible(Class<? extends Object> input, Class<? extends Object> output) {
		boolean result = false;
		try {
			// Needs a no-argument constructor on the input class. If construction or coercion
			// throws, the answer is false.
			Object o = input.newInstance();
			o = coerce(o, output);
			if (o != null)
				result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	
	/**
	 *  Casts the input object to the given type if it fits; otherwise casts its
	 *  Java conversion (see convertAnyTypeToJavaType) if that fits.
	 *  Returns null if neither fits.
	 */
	public static Object coerce(Object inputObject, Class<? extends Object> type) {
		Object result = null;
		
		Object convertedInputObject = convertAnyTypeToJavaType(inputObject);
		
		// A direct fit wins. For example, a UPLBool asked for as UPLValue is returned unchanged.
		// Asked for as Boolean, it fails this check, and the converted Boolean.TRUE or FALSE is
		// returned instead.
		if (type.isAssignableFrom(inputObject.getClass())) {
			result = type.cast(inputObject);
		} else if (convertedInputObject != null) {
			if (type.isAssignableFrom(convertedInputObject.getClass())) {
				result = type.cast(convertedInputObject);
			}
		}
		return result;
	}

}
