/*
 * Signals a failed value operation or cast; the optional int carries a category such as
 * kEXCEPTION_TYPE_CONVERSION.
 */
package de.lanrovia.upcast.upl.val;

import de.lanrovia.upcast.upl.ast.UPLExecutionException;

public class UPLValueException extends UPLExecutionException {
  public UPLValueException(String message) {
    super(message);
  }
  
  public UPLValueException(String message, int type) {
    super(message, type);
  }
}
