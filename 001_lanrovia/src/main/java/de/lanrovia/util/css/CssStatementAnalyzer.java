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
    // Kinds FUNCTION, LBRACKET, LCBRACE and LSBRACKET each recurse up to their own closing kind. At EOF the inner call
    // returns without consuming it, so every outer level also meets EOF and returns false.
    while ( peek().getKind() != kind ) {
      switch ( peek().getKind() ) {
      case CssToken.EOF:
	return false;
      case CssToken.FUNCTION:
      case CssToken.LBRACKET:
	consume(true);
	consumeIncludingNext(CssToken.RBRACKET);
	break;
      case CssToken.LCBRACE:
	consume(true);
	consumeIncludingNext(CssToken.RCBRACE);
	break;
      case CssToken.LSBRACKET:
	consume(true);
	consumeIncludingNext(CssToken.RSBRACKET);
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
   * Consumes at most one token of kind S; when it is not kept, its comments wait in
   * skippedComments for the next kept token.
   */
  private boolean skipS(boolean tokenWrittenToStatementTokens) {
    boolean skipped = false;
    if ( peek().getKind() == CssToken.S ) {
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
   * Returns null when nothing was gathered: at kind EOF, and also for CDC and CDO, which are
   * consumed without output.
   */
  public CssStatement analyzeOneStatement() {

    statementTokens = new Vector();
    skipS(false);

    switch ( peek().getKind() ) {
    case CssToken.ATKEYWORD:
    case CssToken.CHARSET_SYM:
    case CssToken.FONT_FACE_SYM:
    case CssToken.IMPORT_SYM:
    case CssToken.MEDIA_SYM:
    case CssToken.NAMESPACE_SYM:
    case CssToken.PAGE_SYM:
      analyzeAtRule();
      break;
    case CssToken.CDC:
    case CssToken.CDO:
      // ignoriert
      consume(false);
      break;
    case CssToken.EOF:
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
   * Only reaching the closing RCBRACE of the group opened by kind LCBRACE counts as a finished rule set;
   * kind EOF marks an error.
   */
  private void analyzeRuleset() {
    int  bracketcount   = 1;
    boolean  errorInRulesetOccurred  = false;
    boolean  rulesetEnded  = false;
    insert(new CssToken(CssToken.RULESET_START, peek().getLine(), peek().getColumn(), 0, "RS>", false, null));

    while ( bracketcount != 0 ) {
      switch ( peek().getKind() ) {
      case CssToken.EOF: 
	errorInRulesetOccurred = true;	
	bracketcount = 0;
	break;
      case CssToken.FUNCTION:
      case CssToken.LBRACKET:      
	consume(true);
	consumeIncludingNext(CssToken.RBRACKET);
	break;
      case CssToken.LCBRACE:
	consume(true);
	rulesetEnded = consumeIncludingNext(CssToken.RCBRACE);
	bracketcount = 0;
	break;
      case CssToken.LSBRACKET:
	consume(true);
	consumeIncludingNext(CssToken.RSBRACKET);
	break;
      default:
	consume(true);
      }
    } // end while ( bracketcount != 0 )

    // A trailing S token is consumed unkept, so the next statement starts on a real token.
    skipS(false);
    if ( !errorInRulesetOccurred && rulesetEnded )
      insert(new CssToken(CssToken.RULESET_END, "<RS"));
    else
      insert(new CssToken(CssToken.RULESET_ERROR, "<RS_ERROR"));
  }

  /**
   * Like analyzeRuleset, but kind SEMICOLON also ends the rule, and only EOF marks an error.
   */
  private void analyzeAtRule() {
    // The start marker takes the at-keyword's position; that token is consumed next as the first
    // real one.
    insert(new CssToken(CssToken.AT_RULE_START, peek().getLine(), peek().getColumn(), 0, "AR>", false, null));
    consume(true);
    int  bracketcount   = 1;
    boolean  errorInAtRuleOccurred  = false;

    while ( bracketcount != 0 ) {
      switch ( peek().getKind() ) {
      case CssToken.EOF: 
	errorInAtRuleOccurred = true;	
	bracketcount = 0;
	break;
      case CssToken.FUNCTION:
      case CssToken.LBRACKET:      
	consume(true);
	consumeIncludingNext(CssToken.RBRACKET);
	break;
      case CssToken.LCBRACE:
	consume(true);
	errorInAtRuleOccurred = !consumeIncludingNext(CssToken.RCBRACE);
	bracketcount = 0;
	break;
      case CssToken.LSBRACKET:
	consume(true);
	consumeIncludingNext(CssToken.RSBRACKET);
	break;
      case CssToken.SEMICOLON:
	consume(true);
	bracketcount = 0;
	break;
      default:
	consume(true);
      }
    } // end while ( bracketcount != 0 )

    skipS(false);
    if ( !errorInAtRuleOccurred )
      insert(new CssToken(CssToken.AT_RULE_END, "<AR"));
    else
      insert(new CssToken(CssToken.AT_RULE_ERROR, "<AR_ERROR"));
  }

} // end of CssStatementAnalyzer.
