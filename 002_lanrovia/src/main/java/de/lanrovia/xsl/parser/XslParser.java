/*
 * Configures a java_cup LR parser: it hands the lr_parser driver its parse tables, start state and
 * the symbol numbers for end of input and error, and passes each reduction to a ParseActions
 * object built in init_actions. On a syntax error it stores the token's one-based line in
 * errorMessage and stops parsing, while the other error reports do nothing.
 */
package de.lanrovia.xsl.parser;

import java_cup.runtime.lr_parser;
import java_cup.runtime.Symbol;
import java_cup.runtime.Scanner;
import java.util.Stack;

public class XslParser extends lr_parser {

    public XslParser() {
        super();
    }

    public XslParser(Scanner s) {
        super(s);
    }

    public short[][] production_table() {
        return production_table;
    }

    protected static final short[][] production_table = unpackFromStrings(new String[]{
    	""
    });
    public short[][] action_table() {
        return action_table;
    }

    protected static final short[][] action_table = unpackFromStrings(new String[]{
        ""
    });
    public short[][] reduce_table() {
        return reduce_table;
    }

    protected static final short[][] reduce_table = unpackFromStrings(new String[]{
        ""
    });
    protected ParseActions actions;

    protected void init_actions() {
        actions = new ParseActions(this);
    }

    /**
     * Called by the driver on each reduce; actions stays null until init_actions has run, so
     * reductions depend on that call coming first.
     */
    public Symbol do_action(int act_num, lr_parser parser, Stack stack, int top) throws Exception {
        /* call code in generated class */
        return actions.reduce(act_num, parser, stack, top);
    }

    public int start_state() {
        return 0;
    }

    public int start_production() {
        return 0;
    }

    public int EOF_sym() {
        return 0;
    }

    public int error_sym() {
        return 1;
    }

    public String errorMessage = "";

    /**
     * A token with left 4 gives errorMessage "5 "; done_parsing then ends the parse after this
     * first error.
     */
    public void syntax_error(Symbol cur_token) {
        int line = cur_token.left + 1; //token positions are 0 based
        int position = cur_token.right + 1;
        errorMessage = "" + line + " ";

        done_parsing();
    }

    public void report_error(String message, Object info) {
    }

    public void report_fatal_error(String message, Object info)
            throws Exception {
    }
}
