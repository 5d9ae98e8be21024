/*
 * Turns CSS statements that arrive already split into CssToken vectors into a tree of Statement
 * objects: at-rules (@charset, @import, @namespace, @page, @media) and rulesets made of selectors
 * and declarations. All parsing methods share one cursor over the current statement's tokens: the
 * position, the current token and the space-skipping flag. evaluate resets that cursor for each
 * statement, while the namespace mappings and the allowed-statement level carry on from one
 * statement to the next. Rulesets go down through selector group, selector, simple selector
 * sequence and single selectors, and declarations go down through expression and term, with
 * CssParsingException signalling every failure. Top-level failures become error nodes that keep
 * the statement's inner tokens, and @media bodies are split again and passed to a second evaluator
 * that shares the namespace data.
 */
package de.lanrovia.util.css;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instances hold mutable parse state, so one instance should evaluate the statements of one
 * stylesheet in order, and calls on the same instance must not overlap. Mixing stylesheets on one
 * instance would carry namespace prefixes and the statement level from one into the other.
 */
public class CssStatementEvaluator {

    private static final int k_ALLOWED_STATEMENT_ANY      = 0;
    private static final int k_ALLOWED_STATEMENT_NS_OTHER = 1;
    private static final int k_ALLOWED_STATEMENT_OTHER    = 2;

    private int allowedCssStatements = k_ALLOWED_STATEMENT_ANY;
    
    /**
     * Tokens of the statement now being evaluated, replaced by each call to evaluate. For a
     * complete statement, index 0 holds the start marker and the last index holds the end marker.
     * This is why error nodes copy indices 1 through size minus 2.
     */
    private Vector tokenVector = null;
    
    /**
     * Cached size of tokenVector. The cursor, the lookahead and the range methods bound their
     * indices with it.
     */
    private int tokenVectorLength = 0;
    /**
     * -1 means no token has been read yet. testKind reads the vector at this index, so it needs at
     * least one prior peek, nextToken or consume.
     */
    private int currentTokenVectorPosition = -1;
    /**
     * Null both before the first read and after the end is reached. peek uses the null to load the
     * first token lazily.
     */
    private CssToken currentToken = null;
    
    /**
     * namespace used if no namespace prefix is specified
     */ 
    private String defaultNamespaceName = null;
    
    /**
     * Key: namespace prefix, Value: namespace name
     */ 
    private Hashtable namespacePrefixes = new Hashtable();
    
    /**
     * by default S tokens (kind S) are stored in the token vector
     * this is used to omit S token, e.g. in AtRules
     */
    private boolean doOmitSpace = false;
    
    private void setOmitSpace(boolean doOmit) {
        this.doOmitSpace = doOmit;
    }

    /**
     * Moves the cursor forward and returns the new current token. At the end it returns null and
     * also sets currentToken to null. With doOmitSpace, only a single S token (kind S) is
     * stepped over, so a second S in a row is returned.
     */
    private CssToken nextToken() {
        // The position stays within 0..length-1. For example, with 5 tokens the cursor can move up
        // to position 4, and a further call takes the else branch.
        if (currentTokenVectorPosition < tokenVectorLength - 1) {
            currentToken = (CssToken)tokenVector.elementAt(++currentTokenVectorPosition);
        }
        else {
            currentToken = null;
            return null;
        }
        
        // The S check runs after the normal advance, so it steps over only the token just reached
        // and does not loop.
        if (doOmitSpace && currentToken.getKind() == CssToken.S) {
            if (currentTokenVectorPosition < tokenVectorLength - 1) {
                currentToken = (CssToken)tokenVector.elementAt(++currentTokenVectorPosition);
            }
            else {
                // In this branch the S was the final token. null is returned while currentToken
                // still refers to that S.
                return null;
            }
        }
        
        // Each token reached is echoed to standard output.
        System.out.println("currentToken: " + currentToken.toString());
        return currentToken;
    }

    /**
     * get the tokens from start token up to end token (including both)
     */
    public Vector getTokenVector(CssToken startToken, CssToken endToken) {
        // Matching uses reference identity (==), not equals, so the tokens passed in must be
        // elements of the current tokenVector. If startToken is never found the result is empty.
        // If endToken is never met after it, the copy runs to the last token.
        Vector tokens = new Vector();
        boolean isRunning = true;
        boolean isFirstTokenReached = false;
        for (int i = 0; isRunning && i < tokenVectorLength; i++) {
            CssToken tempToken = (CssToken)tokenVector.get(i);
            // Example: with tokens A B C D, start B and end C give [B, C]. Start C and end B give
            // [C, D], because B is never met after the start.
            if (isFirstTokenReached == false && tempToken == startToken) {
                isFirstTokenReached = true;
            }
            if (isFirstTokenReached == true) {
                tokens.add(tempToken);
                if (tempToken == endToken) {
                    isRunning = false;
                }
            }
        }
        return tokens;
    }
    
    /**
     * get the tokens from start index up to end index (including both)
     */
    public Vector getTokenVector(int startIndex, int endIndex) {
        // Both ends are inclusive, so indices 1 and 4 of a 6-token statement give 4 tokens, the
        // start and end markers left out. Indices outside the vector make Vector.get throw
        // ArrayIndexOutOfBoundsException.
        Vector tokens = new Vector();
        boolean isRelevant = false;
        boolean isFirstTokenReached = false;
        
        for (int i = startIndex; i <= endIndex; i++) {
            tokens.add((CssToken)tokenVector.get(i));
        }
        return tokens;
    }

    /**
     * skips space
     * @return true if a space token was skipped
     */ 
    private boolean skipS() {
        boolean result = false;
        // Reads currentToken directly without peek, so the cursor must already be on a token.
        if (currentToken.getKind() == CssToken.S) {
            nextToken();
            result = true;
        }
        return result;
    }

    /**
     * Advances only when the current token has the expected kind, and otherwise throws without
     * moving the cursor. Like skipS, it reads currentToken directly and needs a token already
     * loaded, which peek or an earlier consume provides.
     */
    private void consume(int tokenKind) throws CssParsingException {
        if (currentToken.getKind() == tokenKind) {
            nextToken();
        }
        else {
            throw new CssParsingException(
                CssParsingException.k_UNEXPECTED_TOKEN,
                peek(),
                tokenKind);
        }
    }
    
    /**
     * Consumes tokens up to and including the first one of the given kinds. Openers FUNCTION and LBRACKET
     * are skipped through their RBRACKET, LCBRACE through its RCBRACE, and LSBRACKET through its RSBRACKET, recursively. As
     * a result, a terminator kind inside a nested group does not end the scan. Kind EOF stops the
     * scan without consuming anything.
     */
    private void consumeIncludingNext(int[] tokenKind) throws CssParsingException {
        // Each pass tests the token at the cursor. A nested opener is handed to a recursive call
        // that ends past its own closer, so the outer loop resumes after the whole group.
        while(!testKind(tokenKind)) {
            switch(peek().getKind()) {
                case CssToken.EOF:
                    return;
                case CssToken.FUNCTION:
                case CssToken.LBRACKET:
                    consume(peek().getKind());
                    // FUNCTION and LBRACKET share RBRACKET as their closer. For example, in
                    // "f(a;b) ;" the SEMICOLON inside the parentheses is consumed by this inner
                    // call, and only the later one ends the outer scan.
                    consumeIncludingNext(new int[]{CssToken.RBRACKET});
                    break;
                case CssToken.LCBRACE:
                    consume(peek().getKind());
                    consumeIncludingNext(new int[]{CssToken.RCBRACE});
                    break;
                case CssToken.LSBRACKET:
                    consume(peek().getKind());
                    consumeIncludingNext(new int[]{CssToken.RSBRACKET});
                    break;
                default:
                    consume(peek().getKind());
            }
        }
        // Reached only when testKind matched, so the terminator itself is consumed here. This is
        // what separates this method from consumeExcludingNext.
        consume(peek().getKind());
    }

    /**
     * Same skipping as consumeIncludingNext, but the terminator is left as the current token.
     * Declaration recovery relies on this so that the loop can still see the SEMICOLON or RCBRACE.
     */
    private void consumeExcludingNext(int[] tokenKind) throws CssParsingException {
        // Nested groups are still skipped with consumeIncludingNext, so their closers are
        // consumed. Only the terminator at this level stays unconsumed.
        while(!testKind(tokenKind)) {
            switch(peek().getKind()) {
                case CssToken.EOF:
                    return;
                case CssToken.FUNCTION:
                case CssToken.LBRACKET:
                    consume(peek().getKind());
                    consumeIncludingNext(new int[]{CssToken.RBRACKET});
                    break;
                case CssToken.LCBRACE:
                    consume(peek().getKind());
                    consumeIncludingNext(new int[]{CssToken.RCBRACE});
                    break;
                case CssToken.LSBRACKET:
                    consume(peek().getKind());
                    consumeIncludingNext(new int[]{CssToken.RSBRACKET});
                    break;
                default:
                    consume(peek().getKind());
            }
        }
    }

    /**
     * Returns the current token and loads the first token on the first call. Past the end
     * nextToken keeps returning null, so peek returns null there as well.
     */
    private CssToken peek() {
        if (currentToken == null) {
            nextToken();
        }
        return currentToken;
    }
    
    /**
     * test if the current token has one of the given kinds
     */ 
    private boolean testKind(int[] kinds) {
        // Looks the token up by position rather than through currentToken. When doOmitSpace has
        // stepped over an S, both refer to the same element.
        CssToken tempCurrentToken = (CssToken)tokenVector.elementAt(this.currentTokenVectorPosition);

        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == tempCurrentToken.getKind()) {
                return true;
            }
        }
        return false;
    }
        
    /**
     * test if the given sequence (kinds) starts at the current token
     */ 
    private boolean testKindSequence(int[] kinds, boolean omitSpace) {
        // Each expected kind may be preceded by one S when omitSpace is true. For example, tokens
        // IDENT S OR match {IDENT, OR} with omitSpace true but not with false. Reaching the end of
        // the vector before all kinds match gives false. The cursor never moves.
        int offset = 0;
        
        for (int i = 0; i < kinds.length; i++) {
            // This bound check is repeated after the optional S skip, so a lookahead near the end
            // of a short statement never indexes past the vector.
            if (currentTokenVectorPosition + offset >= tokenVectorLength) {
                return false;
            }
            
            CssToken tempCurrentToken = (CssToken)tokenVector.elementAt(
                                            currentTokenVectorPosition + offset); 
                                                         
            if (omitSpace && tempCurrentToken.getKind() == CssToken.S) {
                offset++;
                if (currentTokenVectorPosition + offset >= tokenVectorLength) {
                    return false;
                }
                tempCurrentToken = (CssToken)tokenVector.elementAt(
                    currentTokenVectorPosition + offset); 
            }
            if (tempCurrentToken.getKind() != kinds[i]) {
                return false;
            }
            offset++;
        }
        return true;
    }

    /**
     * Checks without moving the cursor. Callers read the token's values before they consume it.
     */
    private void assertKind(int kind) throws CssParsingException {
        if (peek().getKind() != kind) {
            throw new CssParsingException(
                CssParsingException.k_UNEXPECTED_TOKEN,
                peek(),
                kind);
        }
    }
    
    /**
     * The thrown exception carries the whole list of expected kinds, so the report can name every
     * alternative.
     */
    private void assertKind(int[] kinds) throws CssParsingException {
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == peek().getKind()) {
                return;
            }
        }
        throw new CssParsingException(
            CssParsingException.k_UNEXPECTED_TOKEN,
            peek(),
            kinds);
    }    
    
    
    public CssStyleSheet evaluateStylesheet(Vector cssStatements) {
        Vector atRules = null;
        Vector ruleSets = null;
        Vector stylesheet = new Vector();
        
        Enumeration e = cssStatements.elements();
        while(e.hasMoreElements()) {
            // Each call resets the cursor but keeps namespacePrefixes, defaultNamespaceName and
            // allowedCssStatements.
            Statement statement = evaluate((CssStatement)e.nextElement());
            if (statement != null) {
                stylesheet.add(statement); 
            }
        }
        
        return new CssStyleSheet(
            defaultNamespaceName, 
            namespacePrefixes,
            stylesheet);
    }
    
    /**
     * starts parsing a statement
     * currentToken and currentTokenVectorPosition are reset here
     */
    public Statement evaluate(CssStatement cssStatement) {
        // The cursor and doOmitSpace are reset here. allowedCssStatements and the namespace state
        // carry over from earlier statements on this instance.
        tokenVector = cssStatement.getTokenVector();
        tokenVectorLength = tokenVector.size();
        currentTokenVectorPosition = -1;
        currentToken = null;
        setOmitSpace(false);
         
        // Stays null when the first token is neither kind or when a parse exception escapes.
        // evaluateStylesheet then leaves the statement out.
        Statement result = null;;
        try {
            // The first token decides the statement type: AT_RULE_START leads to an at-rule and RULESET_START to a
            // ruleset. Any other kind yields null, which evaluateStylesheet drops.
            switch (peek().getKind()) {
                case CssToken.AT_RULE_START:
                    result = evaluateAtRule(); 
                    break;
                case CssToken.RULESET_START:
                    result = evaluateRuleset();
                    break;
                default:
                    System.out.println("error in evaluate");
            }
        }
        catch (CssParsingException e) {
            // Only exceptions not turned into error nodes reach this point, for example a failed
            // consume of the AT_RULE_START marker. The statement is then dropped.
            e.printStackTrace();
        }
        return result;
    }
       
    private Statement evaluateAtRule() 
        throws CssParsingException {
        
        AtRule result = null;
        
        //check if complete
        if (((CssToken)tokenVector.lastElement()).getKind() != CssToken.AT_RULE_END &&
            ((CssToken)tokenVector.lastElement()).getKind() != CssToken.AT_RULE_ERROR) {
            CssParsingException error = new CssParsingException(
                CssParsingException.k_KNOWN_ERROR, 
                (CssToken)tokenVector.elementAt(1),
                CssParsingException.k_REL_POS_AT,  
                "incomplete at rule");
            //discard level: statement, (at rule, ruleset...) -> 1
            return new AtRule(error, getTokenVector(1, tokenVectorLength - 2));
        }
        
        // After the marker is consumed, peek returns the keyword token, which selects the branch.
        // doOmitSpace is still off at this point, and each branch turns it on for itself.
        consume(CssToken.AT_RULE_START);
        switch (peek().getKind()) {
            case CssToken.CHARSET_SYM:
                evaluateCHARSET();
                break;
            case CssToken.IMPORT_SYM:
                evaluateIMPORT();
                break;
            case CssToken.NAMESPACE_SYM:
                result = evaluateNAMESPACE();
                break;
            case CssToken.PAGE_SYM:
                result = evaluatePAGE();
                break;
            case CssToken.MEDIA_SYM:
                result = evaluateMEDIARULE();
                break;
            // An at-rule keyword with no branch here is kept as an error node with the statement's
            // inner tokens, not silently dropped.
            default:
                CssParsingException error = new CssParsingException(
                    CssParsingException.k_KNOWN_ERROR, 
                    (CssToken)tokenVector.elementAt(1),
                    CssParsingException.k_REL_POS_AT,  
                    "unknown at-rule");
                //discard level: statement, (at rule, ruleset...) -> 1
                return new AtRule(error, getTokenVector(1, tokenVectorLength - 2));
        }
        return result;
    }

    private void evaluateCHARSET() {
        boolean isValid = true;
        String charsetEncoding = null;
        
        try {
            setOmitSpace(true);
            assertKind(CssToken.CHARSET_SYM);
            // The position is read from the CHARSET_SYM token before it is consumed, so the check
            // applies to the keyword itself.
            if (peek().getLine() != 1 || peek().getColumn() != 1) {
                throw new CssParsingException(
                    CssParsingException.k_KNOWN_ERROR, 
                    peek(),
                    CssParsingException.k_REL_POS_AT,
                    "charset only at (1,1)");
            }
            consume(CssToken.CHARSET_SYM);
            assertKind(CssToken.STRING);
            // value1 of the STRING token is taken as the encoding name as written.
            charsetEncoding = (String)peek().getValue1();
            consume(CssToken.STRING);
            // The terminating SEMICOLON is asserted but not consumed; nothing reads further in this
            // statement.
            assertKind(CssToken.SEMICOLON);
        }
        catch (CssParsingException e) {
            e.debug();
            isValid = false;
        }
        if (isValid) {
            System.out.println("CHARSET \"" + charsetEncoding + "\"");
        }
    }
    
    private void evaluateIMPORT() {
        boolean isValid = true;
        String uri = null;
        Vector mediaType = new Vector();
        
        try {
            setOmitSpace(true);
            assertKind(CssToken.IMPORT_SYM);
            // Example: after "@namespace x url(a);" the level is 1, and 1 > 0 makes this @import
            // fail.
            if (allowedCssStatements > k_ALLOWED_STATEMENT_ANY) {
                throw new CssParsingException(
                    CssParsingException.k_KNOWN_ERROR, 
                    peek(),
                    CssParsingException.k_REL_POS_AT,
                    "@IMPORT not allowed here");
            }
            consume(CssToken.IMPORT_SYM);
            
            switch (peek().getKind()) {
                // The URI may come as a STRING or a URI token. Both carry the text in value1.
                case CssToken.STRING:
                    uri = (String)peek().getValue1();
                    consume(CssToken.STRING);
                    break;
                case CssToken.URI:
                    uri = (String)peek().getValue1();
                    consume(CssToken.URI);
                    break;
                default:
                    throw new CssParsingException(CssParsingException.k_UNEXPECTED_TOKEN,
                    peek(),
                    new int[]{CssToken.STRING, CssToken.URI});
            }
            
            // After the URI comes either an immediate SEMICOLON, or a list of IDENT tokens separated by
            // COMMA and ended by SEMICOLON. A COMMA must be followed by another IDENT. The final SEMICOLON is left
            // unconsumed.
            switch (peek().getKind()) {
                case CssToken.IDENT:
                    //media list: first element
                    mediaType.add((String)peek().getValue1());
                    consume(CssToken.IDENT);
                    
                    //media list: other elements (possibly none)
                    boolean isMediaListRunning = true;
                    // Example: "screen, print;" adds screen, then COMMA, then print, then stops at
                    // SEMICOLON with mediaType [screen, print]. A COMMA followed by a SEMICOLON
                    // fails at assertKind.
                    while(isMediaListRunning) {
                        switch (peek().getKind()) {
                            case CssToken.COMMA:
                                consume(CssToken.COMMA);
                                assertKind(CssToken.IDENT);
                                mediaType.add((String)peek().getValue1());
                                consume(CssToken.IDENT);
                                break;
                            case CssToken.SEMICOLON:
                                isMediaListRunning = false;
                                break;
                            // Any other token after a media name, including a second IDENT without
                            // a comma, ends the rule with an error listing SEMICOLON and COMMA.
                            default:
                                throw new CssParsingException(CssParsingException.k_UNEXPECTED_TOKEN,
                                    peek(),
                                    new int[]{CssToken.SEMICOLON, CssToken.COMMA});
                        }
                    }
                    break;
                case CssToken.SEMICOLON:
                    //empty
                    break;
                default:
                    throw new CssParsingException(CssParsingException.k_UNEXPECTED_TOKEN,
                        peek(),
                        new int[]{CssToken.SEMICOLON, CssToken.IDENT});
            }
            
        }
        catch (CssParsingException e) {
            e.debug();
            isValid = false;
        }
        if (isValid) {
            System.out.println("IMPORT \"" + uri + "\" " + mediaType.toString());
        }
    }
    
    private Namespace evaluateNAMESPACE() {
        boolean valid = true;
        CssParsingException error = null;
        String prefix = null;
        String namespace = null;
        
        try {
            setOmitSpace(true);
            assertKind(CssToken.NAMESPACE_SYM);
            // Example: after a successful ruleset the level is 2, and 2 > 1 throws here.
            if (allowedCssStatements > k_ALLOWED_STATEMENT_NS_OTHER) {
                //the statements @namespace my occure only at the beginning
                //of the style sheet (excluding other at-rules and excluding BOM, space, comments);
                throw new CssParsingException(
                    CssParsingException.k_KNOWN_ERROR, 
                    peek(),
                    CssParsingException.k_REL_POS_AT,
                    "@NAMESPACE not allowed here");
            }
            consume(CssToken.NAMESPACE_SYM);
            
            // A single IDENT right after the keyword is read as the prefix. Without it the rule sets
            // the default namespace.
            if (testKindSequence(new int[]{CssToken.IDENT}, false)) {
                prefix = (String)peek().getValue1();
                consume(CssToken.IDENT);
            }
            
            // The namespace name may come as a STRING or a URI token. Both give value1 as the
            // name.
            switch (peek().getKind()) {
                case CssToken.STRING:
                    namespace = (String)peek().getValue1();
                    consume(CssToken.STRING);
                    break;
                case CssToken.URI:
                    namespace = (String)peek().getValue1();
                    consume(CssToken.URI);
                    break;
                default:
                    throw new CssParsingException(CssParsingException.k_UNEXPECTED_TOKEN,
                        peek(),
                        new int[]{CssToken.STRING, CssToken.URI});
            }
            
            // Unlike @charset and @import, the terminating SEMICOLON is consumed here.
            consume(CssToken.SEMICOLON);
        }
        catch (CssParsingException e) {
            // The exception is kept and not printed. It travels inside the returned error node.
            valid = false;
            error = e;
        }
        if (valid) {
            if (prefix != null) {
                // namespacePrefixes belongs to this instance and is handed to the nested evaluator
                // used for media rule bodies. A duplicate prefix replaces the earlier mapping. The
                // default namespace is handed on the same way.
                namespacePrefixes.put(prefix, namespace);
            }
            else {
                // A later default-namespace rule replaces the earlier default, just as a duplicate
                // prefix does.
                defaultNamespaceName = namespace;
            }
            // Raising the level here makes every later @import fail. Further @namespace rules are
            // still accepted at this level.
            allowedCssStatements = k_ALLOWED_STATEMENT_NS_OTHER;
            return new Namespace(prefix, namespace);
        }
        else {
            //discard level: statement, (at rule, ruleset...) -> 1
            return new Namespace(error, getTokenVector(1, tokenVectorLength - 2));
        }
    }
    
    private PageRule evaluatePAGE() {
        return new PageRule();
    }
    
    /**
     * Expects MEDIA_SYM, then a non-empty list of IDENT media names separated by COMMA, then LCBRACE, then a
     * body of rulesets. isExpectingMedia is true after the keyword and after each comma. A COMMA or
     * LCBRACE in that state, as in an empty list, throws "media expected".
     */
    private MediaRule evaluateMEDIARULE() {
        // doOmitSpace stays off here, so S tokens are handled by explicit skipS calls. Any
        // exception, including one from the body loop, turns the whole rule into an error
        // MediaRule.
        MediaRule result = null;
        Vector mediaType = new Vector();
        Vector ruleSets = new Vector();
        
        try {
            assertKind(CssToken.MEDIA_SYM);
            consume(CssToken.MEDIA_SYM);
            skipS();
            
            //media list: first element
            boolean isExpectingMedia = true;
            boolean isMediaListRunning = true;
            // Example: "screen , print {" runs as: IDENT screen, S skipped, COMMA consumed, S
            // skipped, IDENT print, then LCBRACE ends the loop with mediaType [screen, print].
            while(isMediaListRunning) {
                switch (peek().getKind()) {
                    case CssToken.COMMA:
                        if (!isExpectingMedia) {
                            consume(CssToken.COMMA);
                        }
                        else {
                            throw new CssParsingException(
                                CssParsingException.k_KNOWN_ERROR, 
                                peek(),
                                CssParsingException.k_REL_POS_AT, 
                                "media expected");
                        }
                        // After a comma another media name is required, so "screen, {" or
                        // "screen,, print" fails with "media expected".
                        isExpectingMedia = true;
                        skipS();
                        break;
                    case CssToken.LCBRACE:
                        if (!isExpectingMedia) {
                            isMediaListRunning = false;
                        }
                        else {
                            throw new CssParsingException(
                                    CssParsingException.k_KNOWN_ERROR, 
                                    peek(),
                                    CssParsingException.k_REL_POS_AT, 
                                    "media expected");
                        }
                        break;
                    default:
                        if (!isExpectingMedia) {
                            throw new CssParsingException(CssParsingException.k_UNEXPECTED_TOKEN,
                                peek(),
                                new int[]{CssToken.LCBRACE, CssToken.COMMA});
                        }
                        // With isExpectingMedia true, only an IDENT is accepted here, and any
                        // other kind throws.
                        assertKind(CssToken.IDENT);
                        mediaType.add((String)peek().getValue1());
                        consume(CssToken.IDENT);
                        skipS();
                        isExpectingMedia = false;
                        break;
                }
            }
            
            // After the list, the current token is the LCBRACE that ended it.
            consume(CssToken.LCBRACE);
            skipS();
            
            //extract "ruleset body" (sequence of rulesets) from media rule, discarding the last token
            CssTokenManagerB tokenManager = new CssTokenManagerB();
            // The body runs from the token after the opening brace, and its following S, up to the
            // next-to-last token of the statement. That range is handed to a new token manager and
            // split again into statements.
            tokenManager.manage(tokenVector, currentTokenVectorPosition, tokenVectorLength - 2);
            CssStatementAnalyzer statementAnalyzer = new CssStatementAnalyzer(tokenManager);
            Vector errors = new Vector();
            CssStatement cssStatement = null;
            // This is a fresh instance, so inside the media body the level starts at 0 and
            // doOmitSpace is false. The default namespace and the prefixes are handed over.
            CssStatementEvaluator evaluator = new CssStatementEvaluator();
            evaluator.defaultNamespaceName = defaultNamespaceName;
            evaluator.namespacePrefixes = namespacePrefixes;
            // Each body statement must be a ruleset, and the first statement of any other kind
            // aborts the whole media rule. Since the prefix map is shared, a nested evaluator
            // would write to the same map as this one.
            while ((cssStatement = statementAnalyzer.analyzeOneStatement()) != null) {
                if (cssStatement.getFirstToken().getKind() == CssToken.RULESET_START) {
                    ruleSets.add((RuleSet)evaluator.evaluate(cssStatement));
                } else {
                    throw new CssParsingException(
                            CssParsingException.k_KNOWN_ERROR,
                            cssStatement.getToken(1),
                            CssParsingException.k_REL_POS_AT,
                            "only RULESETs allowed in media rule");
                }
            }
            
            // Rulesets in the body do not raise this instance's level, because they are evaluated
            // by the nested instance.
            return new MediaRule(mediaType, ruleSets);
        }
        catch (CssParsingException e) {
            // The error covers the whole outer statement minus its markers, even when only one
            // body ruleset failed.
            return new MediaRule(e, getTokenVector(1, tokenVectorLength - 2));
        }
    }
    
    
    /**
     * A ruleset is complete only when its last token is RULESET_END. The grammar is: RULESET_START marker, then a
     * selector group ended by LCBRACE, then declarations ended by RCBRACE.
     */
    private RuleSet evaluateRuleset() {
        // The level is raised to 2 only on success. An incomplete or failing ruleset leaves it
        // alone, so a later @import can still be accepted. doOmitSpace is off here, so S tokens
        // are handled by explicit skipS calls.
        SelectorGroup selectors = null;
        DeclarationSequence declarations = null;
        
        //check if complete
        if (((CssToken)tokenVector.lastElement()).getKind() != CssToken.RULESET_END) {
            // The error is anchored at the token just after RULESET_START and returned before any
            // token is consumed.
            CssParsingException error = new CssParsingException(
                CssParsingException.k_KNOWN_ERROR, 
                (CssToken)tokenVector.elementAt(1),
                CssParsingException.k_REL_POS_AT, 
                "incomplete ruleset");
            //discard level: statement, (at rule, ruleset...) -> 1
            return new RuleSet(error, getTokenVector(1, tokenVectorLength - 2));
        }
        
        try {
            consume(CssToken.RULESET_START);

            // The group stops on the LCBRACE without consuming it, so the next line can consume
            // it.
            selectors = evaluateSelectorsGroup(); //requires currentToken        
            consume(CssToken.LCBRACE);
            
            declarations = evaluateDeclarationSequence();
            
            // evaluateDeclarationSequence stops on the RCBRACE without consuming it, and the
            // RCBRACE is consumed here.
            consume(CssToken.RCBRACE);
        } 
        catch (CssParsingException e) {
            //discard level: statement, (at rule, ruleset...) -> 1
            return new RuleSet(e, getTokenVector(1, tokenVectorLength - 2));
        }
        
        allowedCssStatements = k_ALLOWED_STATEMENT_OTHER;
        return new RuleSet(selectors, declarations);
    }
    
    /**
     * Loops until an RCBRACE, which is not consumed here (evaluateRuleset does that). A SEMICOLON separates
     * declarations, and a new declaration is only parsed after one. If a declaration fails, its
     * tokens are skipped up to the next SEMICOLON or RCBRACE and kept as an error Declaration covering
     * startToken through that terminator. Brackets are skipped whole during this, so a SEMICOLON inside
     * parentheses does not end the recovery.
     */
    private DeclarationSequence evaluateDeclarationSequence() 
        throws CssParsingException {
        
        // isExpectingDeclaration starts true and is set back to true by each SEMICOLON. Parsing a
        // declaration sets it to false, so two declarations without a SEMICOLON between them
        // cannot follow each other.
        boolean isDeclSeqRunning = true;
        Vector declarations = new Vector();
        Declaration declaration = null;
        CssToken startToken = null;
        CssToken endToken = null;
        boolean isExpectingDeclaration = true;
        
        while (isDeclSeqRunning) {
            // A SEMICOLON is handled by this loop and never reaches evaluateDeclaration directly.
            // For example, SEMICOLON S SEMICOLON reaches evaluateDeclaration only on the S, where
            // skipS then finds the second SEMICOLON and null is returned.
            switch (peek().getKind()) {
                case CssToken.RCBRACE:
                    isDeclSeqRunning = false;
                    break;
                case CssToken.SEMICOLON:
                    consume(CssToken.SEMICOLON);
                    isExpectingDeclaration = true;
                    break;
                default:
                    // Remembered so that the error Declaration can start at the first token of the
                    // failed declaration.
                    startToken = peek();
                    try {
                        if (isExpectingDeclaration) {
                            isExpectingDeclaration = false;
                            declaration = evaluateDeclaration();
                            // An empty declaration, such as two SEMICOLON in a row, yields null and is
                            // not stored.
                            if (declaration != null) {
                                declarations.add(declaration);
                            }
                        }
                        else {
                            // Example: in "a: b ) ; c: d" the expression stops at the RBRACKET and
                            // the declaration is stored. The loop then sees RBRACKET while not
                            // expecting a declaration and throws. Recovery consumes the RBRACKET
                            // and stops at the SEMICOLON.
                            throw new CssParsingException(
                                CssParsingException.k_KNOWN_ERROR,
                                peek(),
                                CssParsingException.k_REL_POS_AT,
                                "declaration expected");
                        }
                    }
                    catch (CssParsingException e) {
                        // The terminator stays current, so the next pass of the loop consumes the
                        // SEMICOLON or ends at the RCBRACE. If EOF comes first, the scan stops
                        // there and endToken is the EOF token.
                        consumeExcludingNext(new int[]{CssToken.SEMICOLON, CssToken.RCBRACE});
                        endToken = peek();
                        // Because getTokenVector includes both ends, the error holds the tokens
                        // from startToken up to and including the SEMICOLON or RCBRACE.
                        declarations.add(
                            new Declaration(e, getTokenVector(startToken, endToken)));
                    }
            }
        }
        return new DeclarationSequence(declarations);
    }
    
    /**
     * Grammar: property name IDENT, then COLON, then an expression, then an optional IMPORTANT_SYM flag. Returns
     * null when a SEMICOLON or RCBRACE comes first. Any other start throws through assertKind.
     */
    private Declaration evaluateDeclaration()
        throws CssParsingException {
        
        //pure content
        String property = null;
        Expression valueExpr = null;
        boolean isImportant = false;
        
        Declaration declaration = null;
        // Only one leading S is skipped. This is how an S before a terminator leads to the null
        // result.
        skipS();

        switch (peek().getKind()) {
            case CssToken.IDENT:
                assertKind(CssToken.IDENT);
                property = (String)peek().getValue1();
                consume(CssToken.IDENT);
                skipS();
                // S is allowed before and after the COLON, but the COLON itself is required.
                // Without it consume throws and the caller starts recovery.
                consume(CssToken.COLON);
                skipS();
                valueExpr = evaluateExpr();
                skipS();
                // The flag comes after the expression and its trailing S. The expression ends at
                // IMPORTANT_SYM without consuming it, so the token is still current here.
                if (testKind(new int[] {CssToken.IMPORTANT_SYM})) {
                    isImportant = true;
                    consume(CssToken.IMPORTANT_SYM);
                    skipS();
                }
                declaration = new Declaration(property, valueExpr, isImportant);
                break;
            case CssToken.SEMICOLON:
            case CssToken.RCBRACE:
                declaration = null;
                break;
            // assertKind throws because the kind is not IDENT. The statement after it is never
            // reached, and the exception goes to evaluateDeclarationSequence.
            default:
                //declaration must start with property name
                assertKind(CssToken.IDENT);
        }
        return declaration;
    }
    
    /**
     * At least one term is required. Terms are joined by COMMA (stored as Comma), SLASH (stored as
     * Slash) or plain adjacency. For example, the kinds term,term,COMMA,term give [term, term,
     * Comma, term]. The stop kinds RBRACKET, SEMICOLON, RCBRACE, IMPORTANT_SYM and RSBRACKET end the expression without being
     * consumed. Any other kind is parsed as another term.
     */
    private Expression evaluateExpr() 
        throws CssParsingException {
        
        boolean isExpressionRunning = true;
        Vector terms = new Vector();
        CssToken startToken = null;
        
        // The first term is mandatory. A value that starts with, for example, a COMMA fails in
        // evaluateTerm's assertKind.
        terms.add(evaluateTerm());
        
        while (isExpressionRunning) {
            switch (peek().getKind()) {
                // Example: "a, b / c" gives [Ident a, Comma, Ident b, Slash, Ident c]. The S after
                // each separator is skipped before the next term is read.
                case CssToken.COMMA:
                    terms.add(new Comma());
                    consume(CssToken.COMMA);
                    skipS();
                    terms.add(evaluateTerm());
                    break;
                case CssToken.SLASH:
                    terms.add(new Slash());
                    consume(CssToken.SLASH);
                    skipS();
                    terms.add(evaluateTerm());
                    break;
                // Any of these kinds closes the expression and stays unconsumed for the enclosing
                // function, bracket, declaration or flag check.
                case CssToken.RBRACKET:
                case CssToken.SEMICOLON:
                case CssToken.RCBRACE:
                case CssToken.IMPORTANT_SYM:
                case CssToken.RSBRACKET:
                    isExpressionRunning = false;
                    break;
                default:
                    // Plain adjacency, as in "1px solid red", gives three terms in a row. Each
                    // term has already stepped over its trailing S, so the next term starts on a
                    // real token.
                    terms.add(evaluateTerm());
            }
        }
        return new Expression(terms);
    }
    
    /**
     * An optional leading PLUS is consumed and ignored, while MINUS sets isMinus. Strings,
     * identifiers, URIs, hashes and unicode ranges reject a minus. Trailing S is skipped before
     * returning.
     */
    private Term evaluateTerm()
        throws CssParsingException {
        
        //optional unary operator
        boolean isMinus = false;
        
        // Only one sign is read. Something like "--1" fails in assertKind, because the second
        // MINUS is not a term kind.
        if (testKind(new int[] {CssToken.PLUS, CssToken.MINUS})) {
            switch(peek().getKind()) {
                case CssToken.PLUS:
                    consume(CssToken.PLUS);
                    break;
                case CssToken.MINUS:
                    consume(CssToken.MINUS);
                    isMinus = true;
                    break;
            }
        }
        
        Term term = null;
        // Rejects any token that cannot start a term, for example a COLON or an EOF in a value.
        // The error lists every accepted kind.
        assertKind(
            new int[]{CssToken.NUMBER, CssToken.PERCENTAGE, CssToken.LENGTH, CssToken.DIMEN, CssToken.EMS, CssToken.EXS, CssToken.ANGLE, CssToken.TIME, CssToken.FREQ, CssToken.FUNCTION, CssToken.LBRACKET, CssToken.LSBRACKET, CssToken.STRING, CssToken.IDENT, CssToken.URI, CssToken.HASH, CssToken.UNICODERANGE});

        switch (peek().getKind()) {
            case CssToken.DIMEN:
                // LENGTH, ANGLE, TIME, FREQ and DIMEN pass both value1 and value2 from the token.
                // NUMBER, PERCENTAGE, EMS and EXS pass only value1. All of them keep the sign
                // flag.
                term = new Dimension(isMinus, (String)peek().getValue1(), (String)peek().getValue2());
                consume(CssToken.DIMEN);
                break;
            case CssToken.PERCENTAGE:
                term = new Percentage(isMinus, (String)peek().getValue1());
                consume(CssToken.PERCENTAGE);
                break;
            case CssToken.LENGTH:
                term = new Length(isMinus, (String)peek().getValue1(), (String)peek().getValue2());
                consume(CssToken.LENGTH);
                break;
            case CssToken.EMS:
                term = new Ems(isMinus, (String)peek().getValue1());
                consume(CssToken.EMS);
                break;
            case CssToken.EXS:
                term = new Exs(isMinus, (String)peek().getValue1());
                consume(CssToken.EXS);
                break;
            case CssToken.ANGLE:
                term = new Angle(isMinus, (String)peek().getValue1(), (String)peek().getValue2());
                consume(CssToken.ANGLE);
                break;
            case CssToken.TIME:
                term = new Time(isMinus, (String)peek().getValue1(), (String)peek().getValue2());
                consume(CssToken.TIME);
                break;
            case CssToken.FREQ:
                term = new Freq(isMinus, (String)peek().getValue1(), (String)peek().getValue2());
                consume(CssToken.FREQ);
                break;
            // The FUNCTION token opens the argument list, so only the RBRACKET has to be matched
            // here. The argument is a full expression and may contain nested functions and
            // brackets by recursion.
            case CssToken.FUNCTION:
                String function = (String)peek().getValue1();
                consume(CssToken.FUNCTION);
                skipS();
                
                Expression argument = null;
                // An empty call such as "f()" stores a null argument, not an empty Expression.
                if (testKind(new int[] {CssToken.RBRACKET})) {
                    argument = null;
                }
                else {
                    argument = evaluateExpr();
                }
                // The inner expression stops at RBRACKET without consuming it, so this consume
                // closes exactly this call.
                consume(CssToken.RBRACKET);
                term = new Function(isMinus, function, argument);
                skipS();
                break;
            case CssToken.NUMBER:
                term = new Number(isMinus, (String)peek().getValue1());
                consume(CssToken.NUMBER);
                break;
            case CssToken.STRING:
                // A sign is accepted only before numeric kinds, functions and brackets. For the
                // five kinds that reject it, "-" before them throws with the token as anchor.
                if (isMinus) {
                    throw new CssParsingException(
                        CssParsingException.k_KNOWN_ERROR, 
                        peek(),
                        CssParsingException.k_REL_POS_AT,
                        "string may not preceeded by unary minus");
                }
                term = new Str((String)peek().getValue1());
                consume(CssToken.STRING);
                break;
            case CssToken.IDENT:
                if (isMinus) {
                    throw new CssParsingException(
                        CssParsingException.k_KNOWN_ERROR, 
                        peek(), 
                        CssParsingException.k_REL_POS_AT, 
                        "ident may not preceeded by unary minus");
                }
                // The comparison ignores case, so "INHERIT" and "Inherit" both become an Inherit
                // term, while any other identifier keeps its text as written.
                if (((String)(peek().getValue1())).equalsIgnoreCase("inherit")) {
                    term = new Inherit();
                }
                else {
                    term = new Ident((String)peek().getValue1());
                }
                consume(CssToken.IDENT);
                break;
            case CssToken.URI:
                if (isMinus) {
                    throw new CssParsingException(
                        CssParsingException.k_KNOWN_ERROR, 
                        peek(), 
                        CssParsingException.k_REL_POS_AT, 
                        "uri may not preceeded by unary minus");
                }
                term = new Uri((String)peek().getValue1());
                consume(CssToken.URI);
                break;
            case CssToken.HASH:
                if (isMinus) {
                    throw new CssParsingException(
                        CssParsingException.k_KNOWN_ERROR, 
                        peek(),
                        CssParsingException.k_REL_POS_AT,
                        "hash may not preceeded by unary minus");
                }
                term = new Hash((String)peek().getValue1());
                consume(CssToken.HASH);
                break;
            case CssToken.UNICODERANGE:
                if (isMinus) {
                    throw new CssParsingException(
                        CssParsingException.k_KNOWN_ERROR, 
                        peek(),
                        CssParsingException.k_REL_POS_AT,
                        "unicoderange may not preceeded by unary minus");
                }
                term = new Unicoderange((String)peek().getValue1(), (String)peek().getValue2());
                consume(CssToken.UNICODERANGE);
                break;
            // Same shape as the function case but closed by RSBRACKET. An empty "[]" stores a null
            // argument.
            case CssToken.LSBRACKET:
                consume(CssToken.LSBRACKET);
                skipS();
                
                Expression squareBracedArgument = null;
                if (testKind(new int[] {CssToken.RSBRACKET})) {
                    squareBracedArgument = null;
                }
                else {
                    squareBracedArgument = evaluateExpr();
                }
                
                consume(CssToken.RSBRACKET);
                term = new SubSbracketExpression(isMinus, squareBracedArgument);
                skipS();
                break;
            // A parenthesised group without a function name keeps the sign, so "-(1 2)" gives a
            // negated SubBracketExpression.
            case CssToken.LBRACKET:
                consume(CssToken.LBRACKET);
                skipS();
                
                Expression bracedArgument = null;
                if (testKind(new int[] {CssToken.RBRACKET})) {
                    bracedArgument = null;
                }
                else {
                    bracedArgument = evaluateExpr();
                }
                
                consume(CssToken.RBRACKET);
                term = new SubBracketExpression(isMinus, bracedArgument);
                skipS();
                break;
        }
        
        // Together with the skipS inside the bracketed cases, this leaves the cursor on a
        // separator, a stop kind or the next term.
        skipS();
        return term;
    }
    
    /**
     * Selectors are separated by COMMA. The LCBRACE that ends the group is left for evaluateRuleset to
     * consume.
     */
    private SelectorGroup evaluateSelectorsGroup()
        throws CssParsingException {
        
        boolean isGroupRunning = true;
        Vector selectors = new Vector();
        
        // At least one selector is required. Every further one must follow a COMMA, and
        // evaluateSelector's own leading skipS allows spaces after the comma.
        selectors.add(evaluateSelector());
        
        while (isGroupRunning) {
            switch(peek().getKind()) {
                // Example: "h1, h2 {" adds h1, consumes the COMMA, adds h2, then stops on the
                // LCBRACE.
                case CssToken.COMMA:
                    consume(CssToken.COMMA);
                    selectors.add(evaluateSelector());
                    break;
                case CssToken.LCBRACE:
                    isGroupRunning = false;
                    break;
                default:
            }    
        }
        
        return new SelectorGroup(selectors);
    }
    
    /**
     * The first sequence gets kind 1. A sequence after S (descendant) gets kind 2, and sequences
     * after GREATER, PLUS and TILDE get kinds 3, 4 and 5. Once a sequence holds a pseudo-element, any
     * further sequence throws, anchored at that pseudo-element's first token.
     */
    private Selector evaluateSelector()
        throws CssParsingException {
        
        // Kinds set by setKind encode the combinator that comes before each sequence, so the
        // Selector keeps the sequences in source order together with how they are joined.
        boolean isSelectorRunning = true;
        Vector sequences = new Vector();
        SimpleSelectorSequence sequence = null;
        
        //skip any leading spaces
        skipS();
        
        //first simpleselectorsequence
        sequence = evaluateSimpleSelectorSequence();
        // The first sequence has no combinator before it, so it always gets kind 1.
        sequence.setKind(1);
        sequences.add(sequence);
        
        CssToken postToken = null;
        while (isSelectorRunning) {
            // The exception is built fresh on each pass and anchored at postToken, so it always
            // points at the latest pseudo-element seen.
            CssParsingException e = new CssParsingException(
                CssParsingException.k_KNOWN_ERROR, 
                postToken, 
                CssParsingException.k_REL_POS_AT,
                "pseudo element only at end of the last simpleSelectorSequence allowed");
            switch(peek().getKind()) {
                // A selector ends at a COMMA or LCBRACE without consuming it, and the group loop
                // decides what comes next.
                case CssToken.COMMA:
                case CssToken.LCBRACE:
                    isSelectorRunning = false;
                    break;
                case CssToken.S:
                    // An S is either a descendant combinator or padding around another combinator.
                    // Example: in "a > b" the S is consumed, GREATER is seen, nothing is parsed,
                    // and the next pass handles the GREATER and gives b kind 3.
                    consume(CssToken.S);
                    
                    //descendant?
                    if (!testKind(new int[]{CssToken.GREATER, CssToken.PLUS, CssToken.TILDE, CssToken.COMMA, CssToken.LCBRACE})) {
                        if (postToken != null) {
                            throw e;
                        }
                        // Example: "div p" gives div with kind 1 and p with kind 2.
                        sequence = evaluateSimpleSelectorSequence();
                        sequence.setKind(2);
                        sequences.add(sequence);
                    }
                    break;
                case CssToken.GREATER:
                    consume(CssToken.GREATER);
                    skipS();
                    // The pseudo-element check comes after the combinator is consumed. For
                    // "p::before > a" the error is thrown before a is parsed.
                    if (postToken != null) {
                        throw e;
                    }
                    sequence = evaluateSimpleSelectorSequence();
                    sequence.setKind(3);
                    sequences.add(sequence);
                    break;
                case CssToken.PLUS:
                    consume(CssToken.PLUS);
                    skipS();
                    if (postToken != null) {
                        throw e;
                    }
                    sequence = evaluateSimpleSelectorSequence();
                    sequence.setKind(4);
                    sequences.add(sequence);
                    break;
                case CssToken.TILDE:
                    consume(CssToken.TILDE);
                    skipS();
                    if (postToken != null) {
                        throw e;
                    }
                    sequence = evaluateSimpleSelectorSequence();
                    sequence.setKind(5);
                    sequences.add(sequence);
                    break;
                default:
                    // Reached by any token that is not a combinator or a terminator, for example
                    // an RBRACKET directly after a sequence.
                    throw new CssParsingException(
                        CssParsingException.k_KNOWN_ERROR, 
                        peek(), 
                        CssParsingException.k_REL_POS_AT, 
                        "what to say? evaluateSelector: invalid selector");
            }
            
            //after each simple selector sequence: check if it's not possible to apply
            //another sequence because a pseudo element appeared
            if (sequence.getPseudoelement() != null) {
                // When the pass added no sequence, as when an S came before a combinator, this
                // re-reads the same sequence and gives the same token again.
                postToken = sequence.getPseudoelement().getFirstToken();
            }
        }
        return new Selector(sequences); 
    }
    
    /**
     * Starts with a type or universal selector, possibly the implicit kind 1, followed by any
     * number of HASH, DOT, COLON or LSBRACKET. The sequence ends, without consuming, at COMMA, GREATER, LCBRACE, PLUS,
     * S or TILDE.
     */
    private SimpleSelectorSequence evaluateSimpleSelectorSequence()
        throws CssParsingException {
            
        // The first simple selector is always a type selector or a universal selector, explicit or
        // implicit. The hash, class, pseudo and attribute parts follow it in source order.
        Vector simpleSelectors = new Vector();
        PseudoElement pseudoElement = null;
        CssToken pseudoElementFirstToken = null; 
        
        SimpleSelector simpleSelector = null;

        boolean isSimpleSelectorSequenceRunning = true;
        boolean isSelectorValid = false;
        
        simpleSelector = evaluateTypeselectorUniversal();
        simpleSelectors.add(simpleSelector);
        // isSelectorValid is false only for the implicit universal selector, kind 1. Example: ".x"
        // gives kind 1 and then a ClassSelector, so it is valid, while a lone "> {" leaves only
        // kind 1 and fails below.
        if (simpleSelector instanceof UniversalSelector) {
            if (((UniversalSelector)simpleSelector).getKind() == 1) {
                isSelectorValid = false;
            }
            else {
                isSelectorValid = true;
            }
        }else {
            isSelectorValid = true;
        }
        
        while (isSimpleSelectorSequenceRunning) {
            // Once a pseudo-element is recorded, any further hash, class, pseudo or attribute
            // throws, anchored at that pseudo-element's COLON. For example "p::after.x" fails at
            // the first COLON.
            if (testKind(new int[]{CssToken.COLON, CssToken.DOT, CssToken.LSBRACKET, CssToken.HASH}) && pseudoElementFirstToken != null) {
                    throw new CssParsingException(
                            CssParsingException.k_KNOWN_ERROR, 
                            pseudoElementFirstToken, 
                            CssParsingException.k_REL_POS_AT, 
                            "pseudo element only at end of simpleSelectorSequence allowed");
            }
            
            switch(peek().getKind()) {
                case CssToken.COMMA:
                case CssToken.GREATER:
                case CssToken.LCBRACE:
                case CssToken.PLUS:
                case CssToken.S:
                case CssToken.TILDE:
                    isSimpleSelectorSequenceRunning = false;
                    break;
                case CssToken.HASH:
                    simpleSelector = evaluateID();
                    simpleSelectors.add(simpleSelector);
                    isSelectorValid = true;
                    break;
                case CssToken.DOT:
                    simpleSelector = evaluateClass();
                    simpleSelectors.add(simpleSelector);
                    isSelectorValid = true;
                    break;
                case CssToken.COLON:
                    simpleSelector = evaluatePseudo();
                    simpleSelectors.add(simpleSelector);
                    // Pseudo-classes are stored like any other simple selector. Only a
                    // PseudoElement is also recorded separately and sets the block on further
                    // parts.
                    if (simpleSelector instanceof PseudoElement) {
                        pseudoElement = (PseudoElement)simpleSelector;
                        pseudoElementFirstToken = pseudoElement.getFirstToken();
                    }
                    isSelectorValid = true;
                    break;
                case CssToken.LSBRACKET:
                    simpleSelector = evaluateAttribute();
                    simpleSelectors.add(simpleSelector);
                    isSelectorValid = true;
                    break;
                default:
                    // This error carries the unexpected token but no list of expected kinds.
                    throw new CssParsingException(
                        CssParsingException.k_UNEXPECTED_TOKEN, 
                        peek());
            }
        }

        // The REL_POS_BEFORE anchor points at the token that ended the empty sequence, such as the
        // LCBRACE in "a > {".
        if (isSelectorValid == false) {
            throw new CssParsingException(
                CssParsingException.k_KNOWN_ERROR, 
                peek(), 
                CssParsingException.k_REL_POS_BEFORE, 
                "simple selector sequence expected");
        }
        return new SimpleSelectorSequence(simpleSelectors, pseudoElement);
    }
    
    /**
     * Namespace forms: IDENT OR is a declared prefix (an undeclared one throws), STAR OR is the
     * wildcard, a bare OR means no namespace. Without any of these, the prefix is "*" when no
     * default namespace exists, else "" together with the default namespace name. Then IDENT gives a
     * TypeSelector and STAR gives a UniversalSelector. Universal kinds are 2 for prefix "*", 3 for
     * any other prefix including "", and 4 for no namespace.
     */
    private SimpleSelector evaluateTypeselectorUniversal()
        throws CssParsingException {
          
        SimpleSelector simpleSelector = null;
        String currentName = null;
        String currentNameSpacePrefix = null;
        String currentNamespaceName = null;
        boolean isNamespaceNameExplicit = false;
        boolean isNoNamespace = false;
        
        //namespace
        if (testKindSequence(new int[]{CssToken.IDENT, CssToken.OR}, false)) {
            isNamespaceNameExplicit = true;
            currentNameSpacePrefix = (String)peek().getValue1();
            
            // Prefixes are looked up in the map filled by @namespace. Example: after "@namespace
            // svg url(x);", "svg|rect" gives TypeSelector rect with namespace name x, and an
            // undeclared prefix throws.
            currentNamespaceName = (String)namespacePrefixes.get(currentNameSpacePrefix);
            if (currentNamespaceName == null) {
                throw new CssParsingException(
                    CssParsingException.k_KNOWN_ERROR, 
                    peek(), 
                    CssParsingException.k_REL_POS_AT, 
                    "The namespace prefix \"" + currentNameSpacePrefix + "\" was not declared");
            }
                           
            consume(CssToken.IDENT);
            consume(CssToken.OR);
        }
        //NamespaceWildcard
        else if (testKindSequence(new int[]{CssToken.STAR, CssToken.OR}, false)) {
            isNamespaceNameExplicit = true;
            currentNameSpacePrefix = "*";
            consume(CssToken.STAR);
            consume(CssToken.OR);
        }
        //no namespace 
        else if (testKindSequence(new int[]{CssToken.OR}, false)) {
            // "|name" or "|*" selects elements with no namespace. The prefix stays null, and that
            // is what gives the universal selector kind 4.
            isNamespaceNameExplicit = true;
            currentNameSpacePrefix = null;
            isNoNamespace = true;
            consume(CssToken.OR);
        }
        else {
            isNamespaceNameExplicit = false;
            // With no default namespace every namespace matches, which is expressed as prefix "*".
            // With a default namespace the prefix is not "*", so a bare "*" gets kind 3.
            if (defaultNamespaceName == null) {
                currentNameSpacePrefix = "*";
            }
            else {
                currentNameSpacePrefix = "";
            }
            // Copied even when null, so a TypeSelector without an explicit prefix carries the
            // current default namespace, or null if none is set.
            currentNamespaceName = defaultNamespaceName;
        }
                
        if (testKindSequence(new int[]{CssToken.IDENT}, false)) {
            currentName = (String)peek().getValue1();
            consume(CssToken.IDENT);
            simpleSelector = new TypeSelector(
                                currentName, 
                                isNamespaceNameExplicit,
                                isNoNamespace,
                                currentNameSpacePrefix,
                                currentNamespaceName);            
        }
        // universal selector with optional namespace
        else if (testKindSequence(new int[]{CssToken.STAR}, false)) {
            consume(CssToken.STAR);   
            // Example: "*|*" gives kind 2, "svg|*" gives kind 3, and "|*" gives kind 4. A bare "*"
            // gives kind 2 or 3, depending on whether a default namespace is set.
            if (currentNameSpacePrefix != null) {
                if (currentNameSpacePrefix.equals("*")) {
                    simpleSelector = new UniversalSelector(
                                            2, isNamespaceNameExplicit, currentNameSpacePrefix, currentNamespaceName);
                }
                else {
                    simpleSelector = new UniversalSelector(
                                            3, isNamespaceNameExplicit, currentNameSpacePrefix, currentNamespaceName);
                }
            }
            else {
                simpleSelector = new UniversalSelector(
                                    4, isNamespaceNameExplicit, currentNameSpacePrefix, currentNamespaceName);
            }
        }
        else {
            // A namespace part needs a name after it. Example: "svg|.x" throws, expecting IDENT or
            // STAR.
            if (isNamespaceNameExplicit) {
                throw new CssParsingException(
                    CssParsingException.k_UNEXPECTED_TOKEN, 
                    peek(),
                    new int[]{CssToken.IDENT, CssToken.STAR});
            }
            else {    
                // When no type, universal or namespace part is written, an implicit universal
                // selector of kind 1 fills the slot. evaluateSimpleSelectorSequence later requires
                // some other simple selector to follow it.
                simpleSelector = new UniversalSelector(
                                    1, isNamespaceNameExplicit, currentNameSpacePrefix, currentNamespaceName);
            }
        }

        return simpleSelector;
    }
    
    private SimpleSelector evaluateClass() 
        throws CssParsingException {
            
        SimpleSelector simpleSelector = null;
        String currentIdent = null;
        
        // The class name must come right after the DOT. An S between them fails at assertKind.
        consume(CssToken.DOT);
        assertKind(CssToken.IDENT);
        currentIdent = (String)peek().getValue1();
        consume(CssToken.IDENT);
        simpleSelector = new ClassSelector(currentIdent);
        return simpleSelector;
    }

    /**
     * Inside the brackets, S is allowed after "[", after the name, around the operator and before
     * "]". The name may carry the same three namespace forms as a type selector. matchKind stays 0
     * and matchValue stays null when only the attribute name is given.
     */
    private SimpleSelector evaluateAttribute()
        throws CssParsingException {
        
        String currentIdent = null;
        
        boolean isNamespaceNameExplicit = false;
        String currentNamespacePrefix = null;
        String currentNamespaceName = null;
        boolean isNoNamespace = false;
        
        int matchKind = 0;
        String matchValue = null;
        
        consume(CssToken.LSBRACKET);
        skipS();

        // The three-token lookahead ensures the OR belongs to a prefix followed by a name before
        // anything is consumed.
        if (testKindSequence(new int[]{CssToken.IDENT, CssToken.OR, CssToken.IDENT}, false)) {
            // Like type selectors, a declared prefix is required. Example: "[xlink|href]" needs an
            // earlier @namespace for xlink.
            isNamespaceNameExplicit = true;
            currentNamespacePrefix = (String)peek().getValue1();
            
            currentNamespaceName = (String)namespacePrefixes.get(currentNamespacePrefix);
            if (currentNamespaceName == null) {
                throw new CssParsingException(
                    CssParsingException.k_KNOWN_ERROR, 
                    peek(), 
                    CssParsingException.k_REL_POS_AT, 
                    "The namespace prefix \"" + currentNamespacePrefix + "\" was not declared");
            }
                           
            consume(CssToken.IDENT);
            consume(CssToken.OR);
            currentIdent = (String)peek().getValue1();
            consume(CssToken.IDENT);
        }
        //NamespaceWildcard
        else if (testKindSequence(new int[]{CssToken.STAR, CssToken.OR, CssToken.IDENT}, false)) {
            isNamespaceNameExplicit = true;
            currentNamespacePrefix = "*";
            consume(CssToken.STAR);
            consume(CssToken.OR);
            currentIdent = (String)peek().getValue1();
            consume(CssToken.IDENT);
        }
        //no namespace 
        else if (testKindSequence(new int[]{CssToken.OR, CssToken.IDENT}, false)) {
            isNamespaceNameExplicit = true;
            isNoNamespace = true;
            currentNamespacePrefix = null;
            consume(CssToken.OR);
            currentIdent = (String)peek().getValue1();
            consume(CssToken.IDENT);
        }
        else if (testKindSequence(new int[]{CssToken.IDENT}, false)) {
            // A bare attribute name counts as "no namespace" even though no namespace was written.
            // A default namespace is not applied here.
            isNamespaceNameExplicit = false;
            isNoNamespace = true;
            currentNamespacePrefix = null;
            currentIdent = (String)peek().getValue1();
            consume(CssToken.IDENT);
        }
        else {
            throw new CssParsingException(
                CssParsingException.k_UNEXPECTED_TOKEN,
                peek(),
                CssToken.IDENT);
        }
        
        skipS();
        
        //optional match operator and value
        if(testKind(new int[] {CssToken.PREFIXMATCH, CssToken.SUFFIXMATCH, CssToken.SUBSTRINGMATCH, CssToken.EQUALS, CssToken.INCLUDES, CssToken.DASHMATCH})) {
            // The codes are: PREFIXMATCH 1, SUFFIXMATCH 2, SUBSTRINGMATCH 3, EQUALS 4, INCLUDES 5,
            // DASHMATCH 6. Example: tokens IDENT PREFIXMATCH STRING give matchKind 1 and the
            // STRING's value1 as matchValue.
            switch (peek().getKind()) {
                case CssToken.DASHMATCH:
                    matchKind = 6;
                    consume(CssToken.DASHMATCH);
                    break;
                case CssToken.EQUALS:
                    matchKind = 4;
                    consume(CssToken.EQUALS);
                    break;
                case CssToken.INCLUDES:
                    matchKind = 5;
                    consume(CssToken.INCLUDES);
                    break;
                case CssToken.PREFIXMATCH:
                    matchKind = 1;
                    consume(CssToken.PREFIXMATCH);
                    break;
                case CssToken.SUFFIXMATCH:
                    matchKind = 2;
                    consume(CssToken.SUFFIXMATCH);
                    break;
                case CssToken.SUBSTRINGMATCH:
                    matchKind = 3;
                    consume(CssToken.SUBSTRINGMATCH);
                    break;
            }
            skipS();
            
            // The match value may be a STRING or an IDENT; both keep value1 as written.
            assertKind(new int[]{CssToken.STRING, CssToken.IDENT});
            switch (peek().getKind()) {
                case CssToken.STRING:
                    matchValue = (String)peek().getValue1();
                    consume(CssToken.STRING);
                    break;
                case CssToken.IDENT:
                    matchValue = (String)peek().getValue1();
                    consume(CssToken.IDENT);
                    break;
            }
        }
        skipS();
        // A missing "]" after the optional value throws here. Any part already read is then lost
        // with the rest of the selector.
        consume(CssToken.RSBRACKET);
        return new AttributeSelector(
            currentIdent, 
            isNamespaceNameExplicit, 
            currentNamespacePrefix, 
            currentNamespaceName, 
            isNoNamespace,
            matchKind,
            matchValue);
    }
    
    /**
     * The HASH token's value1 is taken as the id as written. Nothing may follow inside this
     * method, so the sequence loop continues right after it.
     */
    private SimpleSelector evaluateID()
        throws CssParsingException {
            
        SimpleSelector simpleSelector = null;
        String currentHash = null;
        
        assertKind(CssToken.HASH);
        currentHash = (String)peek().getValue1();
        consume(CssToken.HASH);
        simpleSelector = new IdSelector(currentHash);
        
        return simpleSelector;
    }
    
    /**
     * leads to a Pseudoclass or a PseudoElement if the current pseudo element is 
     * identifyed in the switch statement
     */
    private SimpleSelector evaluatePseudo()
        throws CssParsingException {
            
        // Dispatches on the token after the first COLON: IDENT for a named pseudo-class or
        // CSS2-style pseudo-element, a second COLON for a pseudo-element, or FUNCTION for a
        // functional pseudo-class. Names are compared in lower case, and the plain IDENT forms
        // keep the name as written.
        String currentPseudoName = null;
        // Captured before consuming COLON so that a PseudoElement's first token, used to anchor
        // later errors, is the COLON itself.
        CssToken startToken = peek();
        
        consume(CssToken.COLON);
        // The IDENT case must be tested first. A single COLON followed by a name is the most
        // common form, and only known names in the list below are treated as pseudo-elements.
        if (testKindSequence(new int[]{CssToken.IDENT}, false)) {
            currentPseudoName = (String)peek().getValue1();
            String currentPseudoName_lowercase = currentPseudoName.toLowerCase();

            // Case is ignored for the lookup, so ":HOVER" matches here and gives
            // PseudoClass("HOVER", 2).
            if (currentPseudoName_lowercase.equals("link")) {
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 2);
            }
            else if (currentPseudoName_lowercase.equals("visited")) {
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 2);
            }
            else if (currentPseudoName_lowercase.equals("hover")) {
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 2);
            }
            else if (currentPseudoName_lowercase.equals("active")) {
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 2);
            }
            else if (currentPseudoName_lowercase.equals("focus")) {
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 2);
            }
            else if (currentPseudoName_lowercase.equals("target")) {
                // The second argument groups names: 2 for link, visited, hover, active and focus,
                // 3 for target, 5 for enabled, disabled, checked, indeterminate and selection, 6
                // for the structural names, and 0 for anything unrecognised.
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 3);
            }
            else if (currentPseudoName_lowercase.equals("enabled")) {
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 5);
            }
            else if (currentPseudoName_lowercase.equals("disabled")) {
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 5);
            }
            else if (currentPseudoName_lowercase.equals("checked")) {
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 5);
            }
            else if (currentPseudoName_lowercase.equals("indeterminate")) {
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 5);
            }
            // structural pseuso classes
            else if (currentPseudoName_lowercase.equals("root")) {
                // Structural names without arguments all share group 6. The functional nth forms
                // are handled in the FUNCTION branch and become PseudoClassStructural.
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 6);
            }
            else if (currentPseudoName_lowercase.equals("first-child")) {
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 6);
            }
            else if (currentPseudoName_lowercase.equals("last-child")) {
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 6);
            }
            else if (currentPseudoName_lowercase.equals("first-of-type")) {
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 6);
            }
            else if (currentPseudoName_lowercase.equals("last-of-type")) {
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 6);
            }
            else if (currentPseudoName_lowercase.equals("only-child")) {
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 6);
            }
            else if (currentPseudoName_lowercase.equals("only-of-type")) {
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 6);
            }
            else if (currentPseudoName_lowercase.equals("empty")) {
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 6);
            }
            // Pseudo Elements
            else if (currentPseudoName_lowercase.equals("first-line")) {
                // With a single colon, only first-line, first-letter, before and after become
                // pseudo-elements and block further selector parts. Any other single-colon name
                // stays a pseudo-class.
                consume(CssToken.IDENT);
                return new PseudoElement(currentPseudoName, startToken);
            }
            else if (currentPseudoName_lowercase.equals("first-letter")) {
                consume(CssToken.IDENT);
                return new PseudoElement(currentPseudoName, startToken);
            }
            else if (currentPseudoName_lowercase.equals("selection")) {
                // With a single colon, selection is kept as a pseudo-class in group 5, so it does
                // not block further parts.
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 5);
            }
            else if (currentPseudoName_lowercase.equals("before")) {
                consume(CssToken.IDENT);
                return new PseudoElement(currentPseudoName, startToken);
            }
            else if (currentPseudoName_lowercase.equals("after")) {
                consume(CssToken.IDENT);
                return new PseudoElement(currentPseudoName, startToken);
            }
            else{
                // Unknown single-colon names are accepted and stored in group 0, not rejected.
                consume(CssToken.IDENT);
                return new PseudoClass(currentPseudoName, 0);
            }
        }
        else if (testKindSequence(new int[]{CssToken.COLON}, false)) {
            // With two colons, any IDENT name becomes a PseudoElement, known or not. The anchor is
            // the first COLON, captured in startToken.
            consume(CssToken.COLON);
            if (testKindSequence(new int[]{CssToken.IDENT}, false)) {
                currentPseudoName = (String)peek().getValue1();
                consume(CssToken.IDENT);
                return new PseudoElement(currentPseudoName, startToken);
            }
            throw new CssParsingException(
                CssParsingException.k_KNOWN_ERROR,
                peek(),
                CssParsingException.k_REL_POS_AT,
                "pseudo element name expected");
        }
        else if (testKindSequence(new int[]{CssToken.FUNCTION}, false)) {
            // The function name is lowercased once and passed on in that form, so ":NOT(" and
            // ":not(" build the same node name.
            String name_lowercase = ((String)peek().getValue1()).toLowerCase();
            if (name_lowercase.equals("not")) {
                consume(CssToken.FUNCTION);
                skipS();
                PseudoClassNegation pseudoClassNegation = null;
                
                SimpleSelector negationSimpleSelector = null;
                // Each of these five lookaheads leads to evaluateTypeselectorUniversal, which
                // repeats the same checks to pick its namespace form. Only one simple selector is
                // read, so ":not(a.b)" fails at the RBRACKET consume.
                if (testKindSequence(new int[]{CssToken.IDENT, CssToken.OR}, false)) {
                    negationSimpleSelector = evaluateTypeselectorUniversal();    
                }
                else if (testKindSequence(new int[]{CssToken.STAR, CssToken.OR}, false)) {
                    negationSimpleSelector = evaluateTypeselectorUniversal();    
                }
                else if (testKindSequence(new int[]{CssToken.OR}, false)) {
                    negationSimpleSelector = evaluateTypeselectorUniversal();    
                }
                else if (testKindSequence(new int[]{CssToken.IDENT}, false)) {
                    negationSimpleSelector = evaluateTypeselectorUniversal();    
                }
                else if (testKindSequence(new int[]{CssToken.STAR}, false)) {
                    negationSimpleSelector = evaluateTypeselectorUniversal();    
                }
                else if (testKind(new int[]{CssToken.HASH})) {
                    negationSimpleSelector = evaluateID();
                }
                else if (testKind(new int[]{CssToken.DOT})) {
                    negationSimpleSelector = evaluateClass();
                }
                else if (testKind(new int[]{CssToken.LSBRACKET})) {
                    negationSimpleSelector = evaluateAttribute();
                }
                else if (testKind(new int[]{CssToken.COLON})) {
                    // A pseudo-class argument is allowed, but a PseudoElement result throws,
                    // anchored at the pseudo-element's first COLON.
                    negationSimpleSelector = evaluatePseudo();
                    if (negationSimpleSelector instanceof PseudoElement) {
                        CssToken tempToken = ((PseudoElement)negationSimpleSelector).getFirstToken();
                        throw new CssParsingException(
                            CssParsingException.k_KNOWN_ERROR,
                            tempToken,
                            CssParsingException.k_REL_POS_AT,
                            "pseudo class \":not\" is not allowed as argument for pseudo class \":not\"");
                    }
                }
                else {
                    throw new CssParsingException(
                        CssParsingException.k_KNOWN_ERROR, 
                        peek(), 
                        CssParsingException.k_REL_POS_AT, 
                        "invalid argument for pseudo class ':not'");
                }
                
                // Spaces before the closing RBRACKET are allowed. Any other leftover token makes
                // consume throw.
                skipS();
                consume(CssToken.RBRACKET);
                
                pseudoClassNegation = new PseudoClassNegation(
                    name_lowercase, 
                    negationSimpleSelector);
                return pseudoClassNegation;
            }
            else if (name_lowercase.equals("lang")) {
                // Exactly one IDENT is required as the language, with optional S around it.
                consume(CssToken.FUNCTION);
                skipS();
                assertKind(CssToken.IDENT);
                String language = (String)peek().getValue1();
                consume(CssToken.IDENT);
                skipS();
                consume(CssToken.RBRACKET);
                return new PseudoClassLang(name_lowercase, language);
            }
            else if (name_lowercase.equals("nth-child") ||	    
                     name_lowercase.equals("nth-last-child") ||
                     name_lowercase.equals("nth-of-type") ||
                     name_lowercase.equals("nth-last-of-type")) {
                // The four nth names share this branch. The argument is kept as raw text in
                // PseudoClassStructural and is not checked here.
                consume(CssToken.FUNCTION);
                skipS();
                
                StringBuffer expression = new StringBuffer();
                // The value1 of every token up to the closing RBRACKET is joined with no separator and
                // stored unparsed.
                while(!testKind(new int[]{CssToken.RBRACKET})) {
                    // Each token's value1 is appended and the token is consumed whatever its kind.
                    // Only an RBRACKET ends the loop.
                    expression.append((String)peek().getValue1());
                    consume(peek().getKind());
                }
                
                skipS();
                consume(CssToken.RBRACKET);
                PseudoClassStructural pseudoClassStructural = 
                    new PseudoClassStructural(name_lowercase, expression.toString());
                return pseudoClassStructural;
            }
            else if (name_lowercase.equals("contains")) {
                // Unlike the catch-all branch below, a NUMBER is not accepted here.
                String content = null;
                consume(CssToken.FUNCTION);
                skipS();
                
                // :contains takes exactly one STRING or IDENT argument.
                assertKind(new int[]{CssToken.STRING, CssToken.IDENT});
                content = (String)peek().getValue1();
                consume(peek().getKind());
                
                skipS();
                consume(CssToken.RBRACKET);
                PseudoClassContent pseudoClassContent = 
                    new PseudoClassContent(name_lowercase,content);
                return pseudoClassContent;
            }
            else {
                // Any other function name is accepted as an unknown functional pseudo-class with a
                // single IDENT, STRING or NUMBER argument. That argument's value1 is kept as text.
                String argument = null;
                consume(CssToken.FUNCTION);
                skipS();
                
                // Any other functional pseudo-class takes exactly one IDENT, STRING or NUMBER argument.
                assertKind(new int[]{CssToken.IDENT, CssToken.STRING, CssToken.NUMBER});
                // assertKind has already limited the kind to the three cases, so the empty default
                // branch is never reached.
                switch(peek().getKind()) {
                    case CssToken.IDENT:
                        argument = (String)peek().getValue1();
                        consume(CssToken.IDENT);
                        break;
                    case CssToken.NUMBER:
                        argument = (String)peek().getValue1();
                        consume(CssToken.NUMBER);
                        break;
                    case CssToken.STRING:
                        argument = (String)peek().getValue1();
                        consume(CssToken.STRING);
                        break;
                    default:
                }
                // As with the other functional forms, one optional S is allowed before the closing
                // RBRACKET.
                skipS();
                consume(CssToken.RBRACKET);
                
                PseudoClassUnkownFunction pseudoClassUnkown = 
                    new PseudoClassUnkownFunction(name_lowercase, argument);
                return pseudoClassUnkown;
            }
        }
        // Reached when COLON is followed by none of IDENT, COLON or FUNCTION.
        throw new CssParsingException(
            CssParsingException.k_KNOWN_ERROR,
            peek(),
            CssParsingException.k_REL_POS_AT,
            "pseudo class expected");
    }

}
