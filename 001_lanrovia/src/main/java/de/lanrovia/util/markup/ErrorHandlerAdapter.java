package de.lanrovia.util.markup;

import javax.xml.transform.ErrorListener;

/**
 * SAX error handler that forwards to an ErrorListener; the ErrorListener2ErrorHandler under the name the callers use.
 */
public class ErrorHandlerAdapter extends ErrorListener2ErrorHandler {

    public ErrorHandlerAdapter(ErrorListener listener) {
        super(listener);
    }
}
