/*
 * Implements an LR parser for a calculator grammar on the java_cup runtime. The inherited
 * lr_parser loop reads the three packed tables through their accessor methods. It hands each
 * reduction to do_action, which forwards it to the actions object. init_actions must therefore set
 * that object before parsing. On a syntax error the parser writes the token's position into
 * errorMessage and stops.
 */
package de.lanrovia.xsl.calculator;

import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

public class CalculatorParser extends lr_parser {

  public CalculatorParser() {
  }

  public CalculatorParser(Scanner s) {
    super(s);
  }

  protected static final short _production_table[][] = 
    unpackFromStrings(new String[] {

			          "" });

  public short[][] production_table() { return _production_table; }


  protected static final short[][] _action_table = 
    unpackFromStrings(new String[] {

			          "" });

  public short[][] action_table() { return _action_table; }


  protected static final short[][] _reduce_table = 
    unpackFromStrings(new String[] {

			          "" });

  public short[][] reduce_table() { return _reduce_table; }



  /**
   * Set by init_actions; do_action dereferences it for every reduction.
   */
  protected CUP$CalculatorParser$actions actions;

  protected void init_actions()
    {
      actions = new CUP$CalculatorParser$actions(this);
    }

  public Symbol do_action(
		  int                        act_num,
		  lr_parser                 parser,
		  Stack                       stack,
		  int                        top)
    throws Exception
    {
      // Passes the parser's stack and top index through unchanged and returns whatever Symbol the
      // actions object produces.
      return actions.CUP$CalculatorParser$do_action(act_num, parser, stack, top);
    }

  public int start_state()           { return 0; }
  public int start_production()      { return 0; }

  public int EOF_sym()               { return 0; }
  public int error_sym()             { return 1; }
 
 
  /**
   * Empty until syntax_error sets it to the line number followed by a space.
   */
  public String errorMessage = "";  
 
  // Syntax error hook: keeps the 1-based line of the offending token as the error message.
  public void syntax_error(Symbol cur_token) {
	  // A token whose left value is 4 gives the message "5 ".
	  int line = cur_token.left + 1;
	  int column = cur_token.right  + 1;
	  errorMessage = "" + line + " ";
	  // Ends parsing at the first syntax error, so only that error's line is kept.
	  done_parsing();
  }
 
  public void report_error(String message, Object info) {}

  public void report_fatal_error(String message, Object info)
    throws Exception
    {

    }

}
