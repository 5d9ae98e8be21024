/*
 * Runs a java_cup LR parse: the inherited lr_parser reads tokens from the given Scanner, looks up
 * moves in the three tables returned here, and on each reduction calls do_action, which hands off
 * to the ParserActions built in init_actions. A syntax error leaves the offending line in
 * errorPosition for callers to read after parsing.
 */
package de.lanrovia.xsl.parser;

import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

public class XslParser extends lr_parser
{
	public XslParser()
	{
		super();
	}

	public XslParser(Scanner scanner)
	{
		super(scanner);
	}

	protected static final short _production_table[][] = XslParser.unpackFromStrings(new String[] { "" });

	public short[][] production_table()
	{
		return _production_table;
	}

	protected static final short _action_table[][] = XslParser.unpackFromStrings(new String[] { "" });

	public short[][] action_table()
	{
		return _action_table;
	}

	protected static final short _reduce_table[][] = XslParser.unpackFromStrings(new String[] { "" });
	protected ParserActions actions;

	public short[][] reduce_table()
	{
		return _reduce_table;
	}

	protected void init_actions()
	{
		actions = new ParserActions(this);
	}

	/**
	 * The actions field is only set when lr_parser's parse calls init_actions first, so this must
	 * not run before parsing starts.
	 */
	public Symbol do_action(int act_num, lr_parser parser, Stack stack, int top) throws Exception
	{
		return actions.doAction(act_num, parser, stack, top);
	}

	public int start_state()
	{
		return 0;
	}

	public int start_production()
	{
		return 0;
	}

	/**
	 * The Scanner must return symbol id 0 at end of input.
	 */
	public int EOF_sym()
	{
		return 0;
	}

	public int error_sym()
	{
		return 1;
	}

	public String errorPosition = "";

	// Records the (1-based) line of the offending token and stops parsing.
	public void syntax_error(Symbol cur_token)
	{
		// A token whose left position is 4 yields errorPosition "5 ", with a trailing space.
		int line = cur_token.left + 1;
		int column = cur_token.right + 1;
		errorPosition = "" + line + " ";

		this.done_parsing();
	}

	public void report_error(String message, Object info)
	{
	}

	public void report_fatal_error(String message, Object info) throws Exception
	{
	}
}
