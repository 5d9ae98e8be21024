package de.lanrovia.xsl.parser;

import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

public class XslParser extends lr_parser{
    
    @Override
    public short[][] production_table() {
        return productionTable;
    }
    protected static final short[][] productionTable = 
    unpackFromStrings(new String[] {
                        ""
                        });
    
    @Override
    public short[][] action_table() {
        return actionTable;
    }
    protected static final short[][] actionTable = 
    unpackFromStrings(new String[] {
                        ""
                        });
    
    @Override
    public short[][] reduce_table() {
        return reduceTable;
    }
    protected static final short[][] reduceTable = 
    unpackFromStrings(new String[] {
                        ""
                        });
    
    protected ParserActions actions;
    
    @Override
    protected void init_actions() {
        actions = new ParserActions(this);
    }
    
    @Override
    public Symbol do_action(int action_number, lr_parser parser, Stack stack, int top)
    throws java.lang.Exception {
        return actions.runAction(action_number, parser, stack, top);
    }
    
    @Override
    public int start_state() {return 0;}
    @Override
    public int start_production() {return 0;}

    @Override
    public int EOF_sym() {return 0;}

    @Override
    public int error_sym() {return 1;}

    public XslParser() {
        }

    public XslParser(Scanner s) {
            super(s);
            }
    public String errorMessage = "";

    // Records the error line and stops parsing
    @Override
    public void syntax_error(Symbol s){
        int line = s.left + 1 ;
        int column = s.right + 1 ;

        errorMessage = "" + line + " ";
        done_parsing();
        }

    @Override
    public void report_fatal_error(String message, Object info) throws Exception{
        // not implemented in parser
        }
    
    @Override
    public void report_error(String message, Object info){
        // not implemented in parser
        }
    }
