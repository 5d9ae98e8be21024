package de.lanrovia.xsl.calculator;

import java.util.Stack;

public class CalculatorParser extends java_cup.runtime.c {

  public CalculatorParser() {
  }

  public CalculatorParser(java_cup.runtime.d s) {
    super(s);
  }

  protected static final short _production_table[][] = 
    a(new String[] {

			          "" });

  public short[][] production_table() { return _production_table; }


  protected static final short[][] _action_table = 
    a(new String[] {

			          "" });

  public short[][] action_table() { return _action_table; }


  protected static final short[][] _reduce_table = 
    a(new String[] {

			          "" });

  public short[][] reduce_table() { return _reduce_table; }



  protected a actions;

  protected void init_actions()
    {
      actions = new a(this);
    }

  public java_cup.runtime.b do_action(
		  int                        act_num,
		  java_cup.runtime.c                 parser,
		  Stack                       stack,
		  int                        top)
    throws Exception
    {
      return actions.a(act_num, parser, stack, top);
    }

  public int start_state()           { return 0; }
  public int start_production()      { return 0; }

  public int EOF_sym()               { return 0; }
  public int error_sym()             { return 1; }
 
 
  public String errorMessage = "";  
 
  // Syntax error hook: keeps the 1-based line of the offending token as the error message.
  public void a(java_cup.runtime.b cur_token) {
	  int line = cur_token.e + 1;
	  int column = cur_token.a  + 1;
	  errorMessage = "" + line + " ";
	  g();
  }
 
  public void report_error(String message, Object info) {}

  public void report_fatal_error(String message, Object info)
    throws Exception
    {

    }

}
