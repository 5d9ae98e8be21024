/*
 * Checked exception that carries an optional message and no further state.
 */
package de.lanrovia.upcast.rtf;

public class DestinationException extends Exception {

    public DestinationException() {
        super();
    }

    public DestinationException(String s) {
        super(s);
    }
}
