package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.ast.Statement;
import de.lanrovia.upcast.upl.ast.UPLExecutionException;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.val.UPLValue;

/**
 * Carries a program of this dialect where the values want a statement of the engine (a Prg value).
 * The program runs only with its own dialect's Context, not with the engine's NodeContext.
 */
public class ExpressionWrapper
    extends Statement {
    private Prg expression;

    public ExpressionWrapper(Prg expression) {
        super(null);
        this.expression = expression;
    }

    public Prg getExpression() {
        return expression;
    }

    public UPLValue execute(NodeContext e) throws UPLExecutionException {
        throw new UPLExecutionException("The program '" + describe() + "' runs only in its own sheet.");
    }

    public String describe() {
        return expression == null ? "" : expression.getDebugString();
    }
}
