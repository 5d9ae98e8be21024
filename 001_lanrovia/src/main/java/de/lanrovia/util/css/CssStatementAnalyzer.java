package de.lanrovia.util.css;

import java.util.Vector;

/**
 * Splits the token stream into statements, each framed by an inserted start marker and an end
 * marker that tells success from error.
 */
public class CssStatementAnalyzer {
  private CssTokenManager cssTokenManager  = null;
  private Vector statementTokens           = null;
  private CssToken cssToken                = null;
  private Vector     skippedComments       = null;

  public CssStatementAnalyzer(CssTokenManager cssTokenManager) {
    this.cssTokenManager = cssTokenManager;
  }

  /**
   * One-token lookahead: cssToken caches the next token until consume moves past it.
   */
  private CssToken peek() {
    if ( cssToken == null ) cssToken = cssTokenManager.nextToken();
    return cssToken;
  }

  /**
   * An unkept token is dropped; a kept one first gets the comments that skipS set aside.
   */
  private void consume(boolean tokenWrittenToStatementTokens) {
    if ( cssToken == null ) cssToken = cssTokenManager.nextToken();
    if ( tokenWrittenToStatementTokens ) {
      cssToken.prependComments(skippedComments);
      statementTokens.add(cssToken);
      skippedComments = null;
    }
    cssToken = cssTokenManager.nextToken();
  }


  // consumes tokens up to and including the next token of the given kind,
  // nested groups are consumed as a whole
  private boolean consumeIncludingNext(int kind) {
    // Kinds 117, 125, 126 and 128 each recurse up to their own closing kind. At 112 the inner call
    // returns without consuming it, so every outer level also meets 112 and returns false.
    while ( peek().getKind() != kind ) {
      switch ( peek().getKind() ) {
      case 112:
	return false;
      case 117:
      case 125:
	consume(true);
	consumeIncludingNext(139);
	break;
      case 126:
	consume(true);
	consumeIncludingNext(140);
	break;
      case 128:
	consume(true);
	consumeIncludingNext(142);
	break;
      default:
	consume(true);
      }
    }
    // end of while loop. we found kind
    if ( peek().getKind() == kind ) {
      consume(true);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Consumes at most one token of kind 144; when it is not kept, its comments wait in
   * skippedComments for the next kept token.
   */
  private boolean skipS(boolean tokenWrittenToStatementTokens) {
    boolean skipped = false;
    if ( peek().getKind() == 144 ) {
      skippedComments = peek().getComments();      
      consume(tokenWrittenToStatementTokens);
      skipped = true;
    }
    return skipped;
  }

  private void insert(CssToken cssToken) {
    statementTokens.add(cssToken);
  }

  /**
   * Returns null when nothing was gathered: at kind 112, and also for 102 and 103, which are
   * consumed without output.
   */
  public CssStatement analyzeOneStatement() {

    statementTokens = new Vector();
    skipS(false);

    switch ( peek().getKind() ) {
    case 101:
    case 104:
    case 115:
    case 122:
    case 129:
    case 131:
    case 135:
      analyzeAtRule();
      break;
    case 102:
    case 103:
      // ignoriert
      consume(false);
      break;
    case 112:
      break;
    default:
      analyzeRuleset();
    }

    if ( !statementTokens.isEmpty() ) 
      return new CssStatement(statementTokens);
    else
      return null;
  }

  /**
   * Only reaching the closing 140 of the group opened by kind 126 counts as a finished rule set;
   * kind 112 marks an error.
   */
  private void analyzeRuleset() {
    int  bracketcount   = 1;
    boolean  errorInRulesetOccurred  = false;
    boolean  rulesetEnded  = false;
    insert(new CssToken(510, peek().getLine(), peek().getColumn(), 0, "RS>", false, null));

    while ( bracketcount != 0 ) {
      switch ( peek().getKind() ) {
      case 112: 
	errorInRulesetOccurred = true;	
	bracketcount = 0;
	break;
      case 117:
      case 125:      
	consume(true);
	consumeIncludingNext(139);
	break;
      case 126:
	consume(true);
	rulesetEnded = consumeIncludingNext(140);
	bracketcount = 0;
	break;
      case 128:
	consume(true);
	consumeIncludingNext(142);
	break;
      default:
	consume(true);
      }
    } // end while ( bracketcount != 0 )

    // A trailing 144 token is consumed unkept, so the next statement starts on a real token.
    skipS(false);
    if ( !errorInRulesetOccurred && rulesetEnded )
      insert(new CssToken(511, "<RS"));
    else
      insert(new CssToken(512, "<RS_ERROR"));
  }

  /**
   * Like analyzeRuleset, but kind 145 also ends the rule, and only 112 marks an error.
   */
  private void analyzeAtRule() {
    // The start marker takes the at-keyword's position; that token is consumed next as the first
    // real one.
    insert(new CssToken(500, peek().getLine(), peek().getColumn(), 0, "AR>", false, null));
    consume(true);
    int  bracketcount   = 1;
    boolean  errorInAtRuleOccurred  = false;

    while ( bracketcount != 0 ) {
      switch ( peek().getKind() ) {
      case 112: 
	errorInAtRuleOccurred = true;	
	bracketcount = 0;
	break;
      case 117:
      case 125:      
	consume(true);
	consumeIncludingNext(139);
	break;
      case 126:
	consume(true);
	errorInAtRuleOccurred = !consumeIncludingNext(140);
	bracketcount = 0;
	break;
      case 128:
	consume(true);
	consumeIncludingNext(142);
	break;
      case 145:
	consume(true);
	bracketcount = 0;
	break;
      default:
	consume(true);
      }
    } // end while ( bracketcount != 0 )

    skipS(false);
    if ( !errorInAtRuleOccurred )
      insert(new CssToken(501, "<AR"));
    else
      insert(new CssToken(502, "<AR_ERROR"));
  }

} // end of CssStatementAnalyzer.
