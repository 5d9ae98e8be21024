package de.lanrovia.upcast.upl.prg;

/**
 * Adds nothing to Action and hands the wrapped action to Action's constructor.
 */
public class ExpressionWrapper
    extends de.lanrovia.upcast.upl.prg.Action {
    public ExpressionWrapper(de.lanrovia.upcast.upl.prg.Action expression) {
        super(expression);
    }
}
