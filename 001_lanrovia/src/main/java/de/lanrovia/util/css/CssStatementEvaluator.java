package de.lanrovia.util.css;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Evaluates one CssStatement at a time by moving a cursor over its token vector. Statements of one
 * stylesheet must be passed to the same instance in source order, because the allowed-statement
 * level and the namespace declarations build up across calls.
 */
public class CssStatementEvaluator {

    private static final int k_ALLOWED_STATEMENT_ANY      = 0;
    private static final int k_ALLOWED_STATEMENT_NS_OTHER = 1;
    private static final int k_ALLOWED_STATEMENT_OTHER    = 2;

    private int allowedCssStatements = k_ALLOWED_STATEMENT_ANY;
    
    private Vector tokenVector = null;
    
    private int tokenVectorLength = 0;
    private int currentTokenVectorPosition = -1;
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
     * by default S tokens (kind 144) are stored in the token vector
     * this is used to omit S token, e.g. in AtRules
     */
    private boolean doOmitSpace = false;
    
    private void setOmitSpace(boolean doOmit) {
        this.doOmitSpace = doOmit;
    }

    /**
     * Moves the cursor forward and returns the new current token. At the end it returns null and
     * also sets currentToken to null. With doOmitSpace, only a single S token (kind 144) is
     * stepped over, so a second S in a row is returned.
     */
    private CssToken nextToken() {
        if (currentTokenVectorPosition < tokenVectorLength - 1) {
            currentToken = (CssToken)tokenVector.elementAt(++currentTokenVectorPosition);
        }
        else {
            currentToken = null;
            return null;
        }
        
        if (doOmitSpace && currentToken.getKind() == 144) {
            if (currentTokenVectorPosition < tokenVectorLength - 1) {
                currentToken = (CssToken)tokenVector.elementAt(++currentTokenVectorPosition);
            }
            else {
                // At this point currentToken still holds the S token, unlike the end-of-vector
                // case above, so a later peek() will not try to advance again.
                return null;
            }
        }
        
        System.out.println("currentToken: " + currentToken.toString());
        return currentToken;
    }

    /**
     * get the tokens from start token up to end token (including both)
     */
    public Vector getTokenVector(CssToken startToken, CssToken endToken) {
        Vector tokens = new Vector();
        boolean isRunning = true;
        boolean isFirstTokenReached = false;
        for (int i = 0; isRunning && i < tokenVectorLength; i++) {
            CssToken tempToken = (CssToken)tokenVector.get(i);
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
        // Skips at most one S token; a run of S tokens needs repeated calls.
        boolean result = false;
        if (currentToken.getKind() == 144) {
            nextToken();
            result = true;
        }
        return result;
    }

    /**
     * Compares against currentToken directly, so a current token must already exist (peek() has
     * been called). On a mismatch the error carries the expected kind.
     */
    private void consume(int tokenKind) throws CssParsingException {
        if (currentToken.getKind() == tokenKind) {
            nextToken();
        }
        else {
            throw new CssParsingException(
                4,
                peek(),
                tokenKind);
        }
    }
    
    /**
     * Consumes tokens up to and including the first one of the given kinds. Openers 117 and 125
     * are skipped through their 139, 126 through its 140, and 128 through its 142, recursively. As
     * a result, a terminator kind inside a nested group does not end the scan. Kind 112 stops the
     * scan without consuming anything.
     */
    private void consumeIncludingNext(int[] tokenKind) throws CssParsingException {
        while(!testKind(tokenKind)) {
            switch(peek().getKind()) {
                case 112:
                    return;
                case 117:
                case 125:
                    consume(peek().getKind());
                    consumeIncludingNext(new int[]{139});
                    break;
                case 126:
                    consume(peek().getKind());
                    consumeIncludingNext(new int[]{140});
                    break;
                case 128:
                    consume(peek().getKind());
                    consumeIncludingNext(new int[]{142});
                    break;
                default:
                    consume(peek().getKind());
            }
        }
        consume(peek().getKind());
    }

    /**
     * Same skipping as consumeIncludingNext, but the terminator is left as the current token.
     * Declaration recovery relies on this so that the loop can still see the 145 or 140.
     */
    private void consumeExcludingNext(int[] tokenKind) throws CssParsingException {
        while(!testKind(tokenKind)) {
            switch(peek().getKind()) {
                case 112:
                    return;
                case 117:
                case 125:
                    consume(peek().getKind());
                    consumeIncludingNext(new int[]{139});
                    break;
                case 126:
                    consume(peek().getKind());
                    consumeIncludingNext(new int[]{140});
                    break;
                case 128:
                    consume(peek().getKind());
                    consumeIncludingNext(new int[]{142});
                    break;
                default:
                    consume(peek().getKind());
            }
        }
    }

    /**
     * Advances only when there is no current token yet; this is how the first token after a reset
     * is loaded. Returns null once the vector is exhausted.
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
        // Reads the vector at the cursor index, not currentToken. Precondition: peek() has run
        // since evaluate() reset the cursor to -1. Once the end is reached, currentToken is null
        // but this still sees the last token.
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
        int offset = 0;
        
        for (int i = 0; i < kinds.length; i++) {
            if (currentTokenVectorPosition + offset >= tokenVectorLength) {
                return false;
            }
            
            CssToken tempCurrentToken = (CssToken)tokenVector.elementAt(
                                            currentTokenVectorPosition + offset); 
                                                         
            if (omitSpace && tempCurrentToken.getKind() == 144) {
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

    private void assertKind(int kind) throws CssParsingException {
        if (peek().getKind() != kind) {
            throw new CssParsingException(
                4,
                peek(),
                kind);
        }
    }
    
    private void assertKind(int[] kinds) throws CssParsingException {
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == peek().getKind()) {
                return;
            }
        }
        throw new CssParsingException(
            4,
            peek(),
            kinds);
    }    
    
    
    public CssStyleSheet evaluateStylesheet(Vector cssStatements) {
        Vector atRules = null;
        Vector ruleSets = null;
        Vector stylesheet = new Vector();
        
        Enumeration e = cssStatements.elements();
        while(e.hasMoreElements()) {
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
         
        Statement result = null;;
        try {
            // The first token decides the statement type: 500 leads to an at-rule and 510 to a
            // ruleset. Any other kind yields null, which evaluateStylesheet drops.
            switch (peek().getKind()) {
                case 500:
                    result = evaluateAtRule(); 
                    break;
                case 510:
                    result = evaluateRuleset();
                    break;
                default:
                    System.out.println("error in evaluate");
            }
        }
        catch (CssParsingException e) {
            // Most evaluators turn parse errors into error statements themselves. An exception
            // that still reaches this point makes the statement null.
            e.printStackTrace();
        }
        return result;
    }
       
    private Statement evaluateAtRule() 
        throws CssParsingException {
        
        AtRule result = null;
        
        //check if complete
        if (((CssToken)tokenVector.lastElement()).getKind() != 501 &&
            ((CssToken)tokenVector.lastElement()).getKind() != 502) {
            CssParsingException error = new CssParsingException(
                5, 
                (CssToken)tokenVector.elementAt(1),
                1,  
                "incomplete at rule");
            //discard level: statement, (at rule, ruleset...) -> 1
            return new AtRule(error, getTokenVector(1, tokenVectorLength - 2));
        }
        
        consume(500);
        switch (peek().getKind()) {
            case 104:
                // evaluateCHARSET and evaluateIMPORT return nothing, so result stays null here.
                evaluateCHARSET();
                break;
            case 122:
                evaluateIMPORT();
                break;
            case 131:
                result = evaluateNAMESPACE();
                break;
            case 135:
                result = evaluatePAGE();
                break;
            case 129:
                result = evaluateMEDIARULE();
                break;
            default:
                CssParsingException error = new CssParsingException(
                    5, 
                    (CssToken)tokenVector.elementAt(1),
                    1,  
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
            assertKind(104);
            if (peek().getLine() != 1 || peek().getColumn() != 1) {
                throw new CssParsingException(
                    5, 
                    peek(),
                    1,
                    "charset only at (1,1)");
            }
            consume(104);
            assertKind(148);
            charsetEncoding = (String)peek().getValue1();
            consume(148);
            // The terminating 145 is asserted but not consumed; nothing reads further in this
            // statement.
            assertKind(145);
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
            assertKind(122);
            // @import is rejected once any @namespace or ruleset has been evaluated on this
            // instance. @charset and @import themselves do not raise the level.
            if (allowedCssStatements > k_ALLOWED_STATEMENT_ANY) {
                throw new CssParsingException(
                    5, 
                    peek(),
                    1,
                    "@IMPORT not allowed here");
            }
            consume(122);
            
            switch (peek().getKind()) {
                // The URI may come as a 148 or a 154 token. Both carry the text in value1.
                case 148:
                    uri = (String)peek().getValue1();
                    consume(148);
                    break;
                case 154:
                    uri = (String)peek().getValue1();
                    consume(154);
                    break;
                default:
                    throw new CssParsingException(4,
                    peek(),
                    new int[]{148, 154});
            }
            
            // After the URI comes either an immediate 145, or a list of 121 tokens separated by
            // 106 and ended by 145. A 106 must be followed by another 121. The final 145 is left
            // unconsumed.
            switch (peek().getKind()) {
                case 121:
                    //media list: first element
                    mediaType.add((String)peek().getValue1());
                    consume(121);
                    
                    //media list: other elements (possibly none)
                    boolean isMediaListRunning = true;
                    while(isMediaListRunning) {
                        switch (peek().getKind()) {
                            case 106:
                                consume(106);
                                assertKind(121);
                                mediaType.add((String)peek().getValue1());
                                consume(121);
                                break;
                            case 145:
                                isMediaListRunning = false;
                                break;
                            default:
                                throw new CssParsingException(4,
                                    peek(),
                                    new int[]{145, 106});
                        }
                    }
                    break;
                case 145:
                    //empty
                    break;
                default:
                    throw new CssParsingException(4,
                        peek(),
                        new int[]{145, 121});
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
            assertKind(131);
            if (allowedCssStatements > k_ALLOWED_STATEMENT_NS_OTHER) {
                //the statements @namespace my occure only at the beginning
                //of the style sheet (excluding other at-rules and excluding BOM, space, comments);
                throw new CssParsingException(
                    5, 
                    peek(),
                    1,
                    "@NAMESPACE not allowed here");
            }
            consume(131);
            
            // A single 121 right after the keyword is read as the prefix. Without it the rule sets
            // the default namespace.
            if (testKindSequence(new int[]{121}, false)) {
                prefix = (String)peek().getValue1();
                consume(121);
            }
            
            switch (peek().getKind()) {
                case 148:
                    namespace = (String)peek().getValue1();
                    consume(148);
                    break;
                case 154:
                    namespace = (String)peek().getValue1();
                    consume(154);
                    break;
                default:
                    throw new CssParsingException(4,
                        peek(),
                        new int[]{148, 154});
            }
            
            // Unlike @charset and @import, the terminating 145 is consumed here.
            consume(145);
        }
        catch (CssParsingException e) {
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
                defaultNamespaceName = namespace;
            }
            allowedCssStatements = k_ALLOWED_STATEMENT_NS_OTHER;
            return new Namespace(prefix, namespace);
        }
        else {
            //discard level: statement, (at rule, ruleset...) -> 1
            return new Namespace(error, getTokenVector(1, tokenVectorLength - 2));
        }
    }
    
    /**
     * The tokens of the rule are not read; an empty PageRule is always returned.
     */
    private PageRule evaluatePAGE() {
        return new PageRule();
    }
    
    /**
     * Expects 129, then a non-empty list of 121 media names separated by 106, then 126, then a
     * body of rulesets. isExpectingMedia is true after the keyword and after each comma. A 106 or
     * 126 in that state, as in an empty list, throws "media expected".
     */
    private MediaRule evaluateMEDIARULE() {
        MediaRule result = null;
        Vector mediaType = new Vector();
        Vector ruleSets = new Vector();
        
        try {
            assertKind(129);
            consume(129);
            skipS();
            
            //media list: first element
            boolean isExpectingMedia = true;
            boolean isMediaListRunning = true;
            while(isMediaListRunning) {
                switch (peek().getKind()) {
                    case 106:
                        if (!isExpectingMedia) {
                            consume(106);
                        }
                        else {
                            throw new CssParsingException(
                                5, 
                                peek(),
                                1, 
                                "media expected");
                        }
                        isExpectingMedia = true;
                        skipS();
                        break;
                    case 126:
                        if (!isExpectingMedia) {
                            isMediaListRunning = false;
                        }
                        else {
                            throw new CssParsingException(
                                    5, 
                                    peek(),
                                    1, 
                                    "media expected");
                        }
                        break;
                    default:
                        if (!isExpectingMedia) {
                            throw new CssParsingException(4,
                                peek(),
                                new int[]{126, 106});
                        }
                        assertKind(121);
                        mediaType.add((String)peek().getValue1());
                        consume(121);
                        skipS();
                        isExpectingMedia = false;
                        break;
                }
            }
            
            // After the list, the current token is the 126 that ended it.
            consume(126);
            skipS();
            
            //extract "ruleset body" (sequence of rulesets) from media rule, discarding the last token
            CssTokenManagerB tokenManager = new CssTokenManagerB();
            tokenManager.manage(tokenVector, currentTokenVectorPosition, tokenVectorLength - 2);
            CssStatementAnalyzer statementAnalyzer = new CssStatementAnalyzer(tokenManager);
            Vector errors = new Vector();
            CssStatement cssStatement = null;
            // This is a fresh instance, so inside the media body the level starts at 0 and
            // doOmitSpace is false. The default namespace and the prefixes are handed over.
            CssStatementEvaluator evaluator = new CssStatementEvaluator();
            evaluator.defaultNamespaceName = defaultNamespaceName;
            evaluator.namespacePrefixes = namespacePrefixes;
            while ((cssStatement = statementAnalyzer.analyzeOneStatement()) != null) {
                if (cssStatement.getFirstToken().getKind() == 510) {
                    ruleSets.add((RuleSet)evaluator.evaluate(cssStatement));
                } else {
                    // A single statement in the body that is not a ruleset turns the whole media
                    // rule into an error MediaRule.
                    throw new CssParsingException(
                            5,
                            cssStatement.getToken(1),
                            1,
                            "only RULESETs allowed in media rule");
                }
            }
            
            return new MediaRule(mediaType, ruleSets);
        }
        catch (CssParsingException e) {
            return new MediaRule(e, getTokenVector(1, tokenVectorLength - 2));
        }
    }
    
    
    /**
     * A ruleset is complete only when its last token is 511. The grammar is: 510 marker, then a
     * selector group ended by 126, then declarations ended by 140.
     */
    private RuleSet evaluateRuleset() {
        SelectorGroup selectors = null;
        DeclarationSequence declarations = null;
        
        //check if complete
        if (((CssToken)tokenVector.lastElement()).getKind() != 511) {
            CssParsingException error = new CssParsingException(
                5, 
                (CssToken)tokenVector.elementAt(1),
                1, 
                "incomplete ruleset");
            //discard level: statement, (at rule, ruleset...) -> 1
            return new RuleSet(error, getTokenVector(1, tokenVectorLength - 2));
        }
        
        try {
            consume(510);

            selectors = evaluateSelectorsGroup(); //requires currentToken        
            consume(126);
            
            declarations = evaluateDeclarationSequence();
            
            consume(140);
        } 
        catch (CssParsingException e) {
            //discard level: statement, (at rule, ruleset...) -> 1
            return new RuleSet(e, getTokenVector(1, tokenVectorLength - 2));
        }
        
        // Only a ruleset that parsed without error raises the level to 2; an error RuleSet returns
        // earlier and leaves it unchanged.
        allowedCssStatements = k_ALLOWED_STATEMENT_OTHER;
        return new RuleSet(selectors, declarations);
    }
    
    /**
     * Loops until a 140, which is not consumed here (evaluateRuleset does that). A 145 separates
     * declarations, and a new declaration is only parsed after one. If a declaration fails, its
     * tokens are skipped up to the next 145 or 140 and kept as an error Declaration covering
     * startToken through that terminator. Brackets are skipped whole during this, so a 145 inside
     * parentheses does not end the recovery.
     */
    private DeclarationSequence evaluateDeclarationSequence() 
        throws CssParsingException {
        
        boolean isDeclSeqRunning = true;
        Vector declarations = new Vector();
        Declaration declaration = null;
        CssToken startToken = null;
        CssToken endToken = null;
        boolean isExpectingDeclaration = true;
        
        while (isDeclSeqRunning) {
            switch (peek().getKind()) {
                case 140:
                    isDeclSeqRunning = false;
                    break;
                case 145:
                    consume(145);
                    isExpectingDeclaration = true;
                    break;
                default:
                    startToken = peek();
                    try {
                        if (isExpectingDeclaration) {
                            isExpectingDeclaration = false;
                            declaration = evaluateDeclaration();
                            // An empty declaration, such as two 145 in a row, yields null and is
                            // not stored.
                            if (declaration != null) {
                                declarations.add(declaration);
                            }
                        }
                        else {
                            throw new CssParsingException(
                                CssParsingException.k_KNOWN_ERROR,
                                peek(),
                                CssParsingException.k_REL_POS_AT,
                                "declaration expected");
                        }
                    }
                    catch (CssParsingException e) {
                        consumeExcludingNext(new int[]{145, 140});
                        endToken = peek();
                        declarations.add(
                            new Declaration(e, getTokenVector(startToken, endToken)));
                    }
            }
        }
        return new DeclarationSequence(declarations);
    }
    
    /**
     * Grammar: property name 121, then 105, then an expression, then an optional 123 flag. Returns
     * null when a 145 or 140 comes first. Any other start throws through assertKind.
     */
    private Declaration evaluateDeclaration()
        throws CssParsingException {
        
        //pure content
        String property = null;
        Expression valueExpr = null;
        boolean isImportant = false;
        
        Declaration declaration = null;
        skipS();

        switch (peek().getKind()) {
            case 121:
                assertKind(121);
                property = (String)peek().getValue1();
                consume(121);
                skipS();
                consume(105);
                skipS();
                valueExpr = evaluateExpr();
                skipS();
                if (testKind(new int[] {123})) {
                    isImportant = true;
                    consume(123);
                    skipS();
                }
                declaration = new Declaration(property, valueExpr, isImportant);
                break;
            case 145:
            case 140:
                declaration = null;
                break;
            default:
                //declaration must start with property name
                assertKind(121);
        }
        return declaration;
    }
    
    /**
     * At least one term is required. Terms are joined by 106 (stored as Comma), 146 (stored as
     * Slash) or plain adjacency. For example, the kinds term,term,106,term give [term, term,
     * Comma, term]. The stop kinds 139, 145, 140, 123 and 142 end the expression without being
     * consumed. Any other kind is parsed as another term.
     */
    private Expression evaluateExpr() 
        throws CssParsingException {
        
        boolean isExpressionRunning = true;
        Vector terms = new Vector();
        CssToken startToken = null;
        
        terms.add(evaluateTerm());
        
        while (isExpressionRunning) {
            switch (peek().getKind()) {
                case 106:
                    terms.add(new Comma());
                    consume(106);
                    skipS();
                    terms.add(evaluateTerm());
                    break;
                case 146:
                    terms.add(new Slash());
                    consume(146);
                    skipS();
                    terms.add(evaluateTerm());
                    break;
                case 139:
                case 145:
                case 140:
                case 123:
                case 142:
                    isExpressionRunning = false;
                    break;
                default:
                    terms.add(evaluateTerm());
            }
        }
        return new Expression(terms);
    }
    
    /**
     * An optional leading 137 is consumed and ignored, while 130 sets isMinus. Strings,
     * identifiers, URIs, hashes and unicode ranges reject a minus. Trailing S is skipped before
     * returning.
     */
    private Term evaluateTerm()
        throws CssParsingException {
        
        //optional unary operator
        boolean isMinus = false;
        
        if (testKind(new int[] {137, 130})) {
            switch(peek().getKind()) {
                case 137:
                    consume(137);
                    break;
                case 130:
                    consume(130);
                    isMinus = true;
                    break;
            }
        }
        
        Term term = null;
        assertKind(
            new int[]{133, 136, 127, 109, 111, 114, 100, 151, 116, 117, 125, 128, 148, 121, 154, 119, 153});

        switch (peek().getKind()) {
            case 109:
                term = new Dimension(isMinus, (String)peek().getValue1(), (String)peek().getValue2());
                consume(109);
                break;
            case 136:
                term = new Percentage(isMinus, (String)peek().getValue1());
                consume(136);
                break;
            case 127:
                term = new Length(isMinus, (String)peek().getValue1(), (String)peek().getValue2());
                consume(127);
                break;
            case 111:
                term = new Ems(isMinus, (String)peek().getValue1());
                consume(111);
                break;
            case 114:
                term = new Exs(isMinus, (String)peek().getValue1());
                consume(114);
                break;
            case 100:
                term = new Angle(isMinus, (String)peek().getValue1(), (String)peek().getValue2());
                consume(100);
                break;
            case 151:
                term = new Time(isMinus, (String)peek().getValue1(), (String)peek().getValue2());
                consume(151);
                break;
            case 116:
                term = new Freq(isMinus, (String)peek().getValue1(), (String)peek().getValue2());
                consume(116);
                break;
            case 117:
                String function = (String)peek().getValue1();
                consume(117);
                skipS();
                
                Expression argument = null;
                // An empty argument list gives a null argument, not an empty Expression.
                if (testKind(new int[] {139})) {
                    argument = null;
                }
                else {
                    argument = evaluateExpr();
                }
                consume(139);
                term = new Function(isMinus, function, argument);
                skipS();
                break;
            case 133:
                term = new Number(isMinus, (String)peek().getValue1());
                consume(133);
                break;
            case 148:
                if (isMinus) {
                    throw new CssParsingException(
                        5, 
                        peek(),
                        1,
                        "string may not preceeded by unary minus");
                }
                term = new Str((String)peek().getValue1());
                consume(148);
                break;
            case 121:
                if (isMinus) {
                    throw new CssParsingException(
                        5, 
                        peek(), 
                        1, 
                        "ident may not preceeded by unary minus");
                }
                // "inherit" is matched case-insensitively and becomes an Inherit term instead of
                // an Ident.
                if (((String)(peek().getValue1())).equalsIgnoreCase("inherit")) {
                    term = new Inherit();
                }
                else {
                    term = new Ident((String)peek().getValue1());
                }
                consume(121);
                break;
            case 154:
                if (isMinus) {
                    throw new CssParsingException(
                        5, 
                        peek(), 
                        1, 
                        "uri may not preceeded by unary minus");
                }
                term = new Uri((String)peek().getValue1());
                consume(154);
                break;
            case 119:
                if (isMinus) {
                    throw new CssParsingException(
                        5, 
                        peek(),
                        1,
                        "hash may not preceeded by unary minus");
                }
                term = new Hash((String)peek().getValue1());
                consume(119);
                break;
            case 153:
                if (isMinus) {
                    throw new CssParsingException(
                        5, 
                        peek(),
                        1,
                        "unicoderange may not preceeded by unary minus");
                }
                term = new Unicoderange((String)peek().getValue1(), (String)peek().getValue2());
                consume(153);
                break;
            case 128:
                consume(128);
                skipS();
                
                Expression squareBracedArgument = null;
                if (testKind(new int[] {142})) {
                    squareBracedArgument = null;
                }
                else {
                    squareBracedArgument = evaluateExpr();
                }
                
                consume(142);
                term = new SubSbracketExpression(isMinus, squareBracedArgument);
                skipS();
                break;
            case 125:
                consume(125);
                skipS();
                
                Expression bracedArgument = null;
                if (testKind(new int[] {139})) {
                    bracedArgument = null;
                }
                else {
                    bracedArgument = evaluateExpr();
                }
                
                consume(139);
                term = new SubBracketExpression(isMinus, bracedArgument);
                skipS();
                break;
        }
        
        skipS();
        return term;
    }
    
    /**
     * Selectors are separated by 106. The 126 that ends the group is left for evaluateRuleset to
     * consume.
     */
    private SelectorGroup evaluateSelectorsGroup()
        throws CssParsingException {
        
        boolean isGroupRunning = true;
        Vector selectors = new Vector();
        
        selectors.add(evaluateSelector());
        
        while (isGroupRunning) {
            switch(peek().getKind()) {
                case 106:
                    consume(106);
                    selectors.add(evaluateSelector());
                    break;
                case 126:
                    isGroupRunning = false;
                    break;
                default:
            }    
        }
        
        return new SelectorGroup(selectors);
    }
    
    /**
     * The first sequence gets kind 1. A sequence after S (descendant) gets kind 2, and sequences
     * after 118, 137 and 150 get kinds 3, 4 and 5. Once a sequence holds a pseudo-element, any
     * further sequence throws, anchored at that pseudo-element's first token.
     */
    private Selector evaluateSelector()
        throws CssParsingException {
        
        boolean isSelectorRunning = true;
        Vector sequences = new Vector();
        SimpleSelectorSequence sequence = null;
        
        //skip any leading spaces
        skipS();
        
        //first simpleselectorsequence
        sequence = evaluateSimpleSelectorSequence();
        sequence.setKind(1);
        sequences.add(sequence);
        
        CssToken postToken = null;
        while (isSelectorRunning) {
            // The error is built on every pass with the current postToken, but it is only thrown
            // when postToken is non-null.
            CssParsingException e = new CssParsingException(
                5, 
                postToken, 
                1,
                "pseudo element only at end of the last simpleSelectorSequence allowed");
            switch(peek().getKind()) {
                case 106:
                case 126:
                    isSelectorRunning = false;
                    break;
                case 144:
                    consume(144);
                    
                    //descendant?
                    if (!testKind(new int[]{118, 137, 150, 106, 126})) {
                        if (postToken != null) {
                            throw e;
                        }
                        sequence = evaluateSimpleSelectorSequence();
                        sequence.setKind(2);
                        sequences.add(sequence);
                    }
                    break;
                case 118:
                    consume(118);
                    skipS();
                    if (postToken != null) {
                        throw e;
                    }
                    sequence = evaluateSimpleSelectorSequence();
                    sequence.setKind(3);
                    sequences.add(sequence);
                    break;
                case 137:
                    consume(137);
                    skipS();
                    if (postToken != null) {
                        throw e;
                    }
                    sequence = evaluateSimpleSelectorSequence();
                    sequence.setKind(4);
                    sequences.add(sequence);
                    break;
                case 150:
                    consume(150);
                    skipS();
                    if (postToken != null) {
                        throw e;
                    }
                    sequence = evaluateSimpleSelectorSequence();
                    sequence.setKind(5);
                    sequences.add(sequence);
                    break;
                default:
                    throw new CssParsingException(
                        5, 
                        peek(), 
                        1, 
                        "what to say? evaluateSelector: invalid selector");
            }
            
            //after each simple selector sequence: check if it's not possible to apply
            //another sequence because a pseudo element appeared
            if (sequence.getPseudoelement() != null) {
                postToken = sequence.getPseudoelement().getFirstToken();
            }
        }
        return new Selector(sequences); 
    }
    
    /**
     * Starts with a type or universal selector, possibly the implicit kind 1, followed by any
     * number of 119, 110, 105 or 128. The sequence ends, without consuming, at 106, 118, 126, 137,
     * 144 or 150.
     */
    private SimpleSelectorSequence evaluateSimpleSelectorSequence()
        throws CssParsingException {
            
        Vector simpleSelectors = new Vector();
        PseudoElement pseudoElement = null;
        CssToken pseudoElementFirstToken = null; 
        
        SimpleSelector simpleSelector = null;

        boolean isSimpleSelectorSequenceRunning = true;
        boolean isSelectorValid = false;
        
        simpleSelector = evaluateTypeselectorUniversal();
        simpleSelectors.add(simpleSelector);
        if (simpleSelector instanceof UniversalSelector) {
            // Kind 1 is the implicit universal selector created when no type, prefix or * was
            // written. On its own it does not make a valid sequence.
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
            // After a pseudo-element, any further simple selector in the same sequence is
            // rejected.
            if (testKind(new int[]{105, 110, 128, 119}) && pseudoElementFirstToken != null) {
                    throw new CssParsingException(
                            5, 
                            pseudoElementFirstToken, 
                            1, 
                            "pseudo element only at end of simpleSelectorSequence allowed");
            }
            
            switch(peek().getKind()) {
                case 106:
                case 118:
                case 126:
                case 137:
                case 144:
                case 150:
                    isSimpleSelectorSequenceRunning = false;
                    break;
                case 119:
                    simpleSelector = evaluateID();
                    simpleSelectors.add(simpleSelector);
                    isSelectorValid = true;
                    break;
                case 110:
                    simpleSelector = evaluateClass();
                    simpleSelectors.add(simpleSelector);
                    isSelectorValid = true;
                    break;
                case 105:
                    simpleSelector = evaluatePseudo();
                    simpleSelectors.add(simpleSelector);
                    if (simpleSelector instanceof PseudoElement) {
                        pseudoElement = (PseudoElement)simpleSelector;
                        pseudoElementFirstToken = pseudoElement.getFirstToken();
                    }
                    isSelectorValid = true;
                    break;
                case 128:
                    simpleSelector = evaluateAttribute();
                    simpleSelectors.add(simpleSelector);
                    isSelectorValid = true;
                    break;
                default:
                    throw new CssParsingException(
                        4, 
                        peek());
            }
        }

        // Throws when the sequence consists of nothing but the implicit universal selector, for
        // example when a combinator comes right away.
        if (isSelectorValid == false) {
            throw new CssParsingException(
                5, 
                peek(), 
                2, 
                "simple selector sequence expected");
        }
        return new SimpleSelectorSequence(simpleSelectors, pseudoElement);
    }
    
    /**
     * Namespace forms: 121 134 is a declared prefix (an undeclared one throws), 147 134 is the
     * wildcard, a bare 134 means no namespace. Without any of these, the prefix is "*" when no
     * default namespace exists, else "" together with the default namespace name. Then 121 gives a
     * TypeSelector and 147 gives a UniversalSelector. Universal kinds are 2 for prefix "*", 3 for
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
        if (testKindSequence(new int[]{121, 134}, false)) {
            isNamespaceNameExplicit = true;
            currentNameSpacePrefix = (String)peek().getValue1();
            
            // Prefixes are resolved at evaluation time, so the @namespace rule must have been
            // evaluated before the selector that uses it.
            currentNamespaceName = (String)namespacePrefixes.get(currentNameSpacePrefix);
            if (currentNamespaceName == null) {
                throw new CssParsingException(
                    5, 
                    peek(), 
                    1, 
                    "The namespace prefix \"" + currentNameSpacePrefix + "\" was not declared");
            }
                           
            consume(121);
            consume(134);
        }
        //NamespaceWildcard
        else if (testKindSequence(new int[]{147, 134}, false)) {
            isNamespaceNameExplicit = true;
            currentNameSpacePrefix = "*";
            consume(147);
            consume(134);
        }
        //no namespace 
        else if (testKindSequence(new int[]{134}, false)) {
            isNamespaceNameExplicit = true;
            currentNameSpacePrefix = null;
            isNoNamespace = true;
            consume(134);
        }
        else {
            isNamespaceNameExplicit = false;
            if (defaultNamespaceName == null) {
                currentNameSpacePrefix = "*";
            }
            else {
                currentNameSpacePrefix = "";
            }
            currentNamespaceName = defaultNamespaceName;
        }
                
        if (testKindSequence(new int[]{121}, false)) {
            currentName = (String)peek().getValue1();
            consume(121);
            simpleSelector = new TypeSelector(
                                currentName, 
                                isNamespaceNameExplicit,
                                isNoNamespace,
                                currentNameSpacePrefix,
                                currentNamespaceName);            
        }
        // universal selector with optional namespace
        else if (testKindSequence(new int[]{147}, false)) {
            consume(147);   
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
            // An explicit namespace part must be followed by a name or *. Only the implicit case
            // may omit both.
            if (isNamespaceNameExplicit) {
                throw new CssParsingException(
                    4, 
                    peek(),
                    new int[]{121, 147});
            }
            else {    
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
        
        consume(110);
        assertKind(121);
        currentIdent = (String)peek().getValue1();
        consume(121);
        simpleSelector = new ClassSelector(currentIdent);
        return simpleSelector;
    }

    /**
     * A plain attribute name with no prefix is treated as no namespace (isNoNamespace true).
     * Element names in that case take the default namespace instead.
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
        
        consume(128);
        skipS();

        // The three-token lookahead ensures the 134 belongs to a prefix followed by a name before
        // anything is consumed.
        if (testKindSequence(new int[]{121, 134, 121}, false)) {
            isNamespaceNameExplicit = true;
            currentNamespacePrefix = (String)peek().getValue1();
            
            currentNamespaceName = (String)namespacePrefixes.get(currentNamespacePrefix);
            if (currentNamespaceName == null) {
                throw new CssParsingException(
                    5, 
                    peek(), 
                    1, 
                    "The namespace prefix \"" + currentNamespacePrefix + "\" was not declared");
            }
                           
            consume(121);
            consume(134);
            currentIdent = (String)peek().getValue1();
            consume(121);
        }
        //NamespaceWildcard
        else if (testKindSequence(new int[]{147, 134, 121}, false)) {
            isNamespaceNameExplicit = true;
            currentNamespacePrefix = "*";
            consume(147);
            consume(134);
            currentIdent = (String)peek().getValue1();
            consume(121);
        }
        //no namespace 
        else if (testKindSequence(new int[]{134, 121}, false)) {
            isNamespaceNameExplicit = true;
            isNoNamespace = true;
            currentNamespacePrefix = null;
            consume(134);
            currentIdent = (String)peek().getValue1();
            consume(121);
        }
        else if (testKindSequence(new int[]{121}, false)) {
            isNamespaceNameExplicit = false;
            isNoNamespace = true;
            currentNamespacePrefix = null;
            currentIdent = (String)peek().getValue1();
            consume(121);
        }
        else {
            throw new CssParsingException(
                4,
                peek(),
                121);
        }
        
        skipS();
        
        //optional match operator and value
        if(testKind(new int[] {138, 143, 149, 113, 124, 108})) {
            switch (peek().getKind()) {
                case 108:
                    matchKind = 6;
                    consume(108);
                    break;
                case 113:
                    matchKind = 4;
                    consume(113);
                    break;
                case 124:
                    matchKind = 5;
                    consume(124);
                    break;
                case 138:
                    matchKind = 1;
                    consume(138);
                    break;
                case 143:
                    matchKind = 2;
                    consume(143);
                    break;
                case 149:
                    matchKind = 3;
                    consume(149);
                    break;
            }
            skipS();
            
            // The match value may be a 148 or a 121; both keep value1 as written.
            assertKind(new int[]{148, 121});
            switch (peek().getKind()) {
                case 148:
                    matchValue = (String)peek().getValue1();
                    consume(148);
                    break;
                case 121:
                    matchValue = (String)peek().getValue1();
                    consume(121);
                    break;
            }
        }
        skipS();
        consume(142);
        return new AttributeSelector(
            currentIdent, 
            isNamespaceNameExplicit, 
            currentNamespacePrefix, 
            currentNamespaceName, 
            isNoNamespace,
            matchKind,
            matchValue);
    }
    
    private SimpleSelector evaluateID()
        throws CssParsingException {
            
        SimpleSelector simpleSelector = null;
        String currentHash = null;
        
        assertKind(119);
        currentHash = (String)peek().getValue1();
        consume(119);
        simpleSelector = new IdSelector(currentHash);
        
        return simpleSelector;
    }
    
    /**
     * leads to a Pseudoclass or a PseudoElement if the current pseudo element is 
     * identifyed in the switch statement
     */
    private SimpleSelector evaluatePseudo()
        throws CssParsingException {
            
        String currentPseudoName = null;
        // Captured before consuming 105 so that a PseudoElement's first token, used to anchor
        // later errors, is the 105 itself.
        CssToken startToken = peek();
        
        consume(105);
        if (testKindSequence(new int[]{121}, false)) {
            currentPseudoName = (String)peek().getValue1();
            String currentPseudoName_lowercase = currentPseudoName.toLowerCase();

            if (currentPseudoName_lowercase.equals("link")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 2);
            }
            else if (currentPseudoName_lowercase.equals("visited")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 2);
            }
            else if (currentPseudoName_lowercase.equals("hover")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 2);
            }
            else if (currentPseudoName_lowercase.equals("active")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 2);
            }
            else if (currentPseudoName_lowercase.equals("focus")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 2);
            }
            else if (currentPseudoName_lowercase.equals("target")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 3);
            }
            else if (currentPseudoName_lowercase.equals("enabled")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 5);
            }
            else if (currentPseudoName_lowercase.equals("disabled")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 5);
            }
            else if (currentPseudoName_lowercase.equals("checked")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 5);
            }
            else if (currentPseudoName_lowercase.equals("indeterminate")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 5);
            }
            // structural pseuso classes
            else if (currentPseudoName_lowercase.equals("root")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 6);
            }
            else if (currentPseudoName_lowercase.equals("first-child")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 6);
            }
            else if (currentPseudoName_lowercase.equals("last-child")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 6);
            }
            else if (currentPseudoName_lowercase.equals("first-of-type")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 6);
            }
            else if (currentPseudoName_lowercase.equals("last-of-type")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 6);
            }
            else if (currentPseudoName_lowercase.equals("only-child")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 6);
            }
            else if (currentPseudoName_lowercase.equals("only-of-type")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 6);
            }
            else if (currentPseudoName_lowercase.equals("empty")) {
                consume(121);
                return new PseudoClass(currentPseudoName, 6);
            }
            // Pseudo Elements
            else if (currentPseudoName_lowercase.equals("first-line")) {
                consume(121);
                return new PseudoElement(currentPseudoName, startToken);
            }
            else if (currentPseudoName_lowercase.equals("first-letter")) {
                consume(121);
                return new PseudoElement(currentPseudoName, startToken);
            }
            else if (currentPseudoName_lowercase.equals("selection")) {
                // "selection" is classed as a PseudoClass with group 5, not as a PseudoElement.
                consume(121);
                return new PseudoClass(currentPseudoName, 5);
            }
            else if (currentPseudoName_lowercase.equals("before")) {
                consume(121);
                return new PseudoElement(currentPseudoName, startToken);
            }
            else if (currentPseudoName_lowercase.equals("after")) {
                consume(121);
                return new PseudoElement(currentPseudoName, startToken);
            }
            else{
                consume(121);
                return new PseudoClass(currentPseudoName, 0);
            }
        }
        else if (testKindSequence(new int[]{105}, false)) {
            consume(105);
            if (testKindSequence(new int[]{121}, false)) {
                currentPseudoName = (String)peek().getValue1();
                consume(121);
                return new PseudoElement(currentPseudoName, startToken);
            }
            throw new CssParsingException(
                5,
                peek(),
                1,
                "pseudo element name expected");
        }
        else if (testKindSequence(new int[]{117}, false)) {
            String name_lowercase = ((String)peek().getValue1()).toLowerCase();
            if (name_lowercase.equals("not")) {
                consume(117);
                skipS();
                PseudoClassNegation pseudoClassNegation = null;
                
                SimpleSelector negationSimpleSelector = null;
                // Every form that evaluateTypeselectorUniversal can start with is routed to it.
                // Other simple selectors go to their own evaluators.
                if (testKindSequence(new int[]{121, 134}, false)) {
                    negationSimpleSelector = evaluateTypeselectorUniversal();    
                }
                else if (testKindSequence(new int[]{147, 134}, false)) {
                    negationSimpleSelector = evaluateTypeselectorUniversal();    
                }
                else if (testKindSequence(new int[]{134}, false)) {
                    negationSimpleSelector = evaluateTypeselectorUniversal();    
                }
                else if (testKindSequence(new int[]{121}, false)) {
                    negationSimpleSelector = evaluateTypeselectorUniversal();    
                }
                else if (testKindSequence(new int[]{147}, false)) {
                    negationSimpleSelector = evaluateTypeselectorUniversal();    
                }
                else if (testKind(new int[]{119})) {
                    negationSimpleSelector = evaluateID();
                }
                else if (testKind(new int[]{110})) {
                    negationSimpleSelector = evaluateClass();
                }
                else if (testKind(new int[]{128})) {
                    negationSimpleSelector = evaluateAttribute();
                }
                else if (testKind(new int[]{105})) {
                    negationSimpleSelector = evaluatePseudo();
                    // A pseudo-element as the argument of :not is rejected, anchored at its first
                    // token.
                    if (negationSimpleSelector instanceof PseudoElement) {
                        CssToken tempToken = ((PseudoElement)negationSimpleSelector).getFirstToken();
                        throw new CssParsingException(
                            5,
                            tempToken,
                            1,
                            "pseudo class \":not\" is not allowed as argument for pseudo class \":not\"");
                    }
                }
                else {
                    throw new CssParsingException(
                        5, 
                        peek(), 
                        1, 
                        "invalid argument for pseudo class ':not'");
                }
                
                skipS();
                consume(139);
                
                pseudoClassNegation = new PseudoClassNegation(
                    name_lowercase, 
                    negationSimpleSelector);
                return pseudoClassNegation;
            }
            else if (name_lowercase.equals("lang")) {
                consume(117);
                skipS();
                assertKind(121);
                String language = (String)peek().getValue1();
                consume(121);
                skipS();
                consume(139);
                return new PseudoClassLang(name_lowercase, language);
            }
            else if (name_lowercase.equals("nth-child") ||	    
                     name_lowercase.equals("nth-last-child") ||
                     name_lowercase.equals("nth-of-type") ||
                     name_lowercase.equals("nth-last-of-type")) {
                consume(117);
                skipS();
                
                StringBuffer expression = new StringBuffer();
                // The value1 of every token up to the closing 139 is joined with no separator and
                // stored unparsed.
                while(!testKind(new int[]{139})) {
                    expression.append((String)peek().getValue1());
                    consume(peek().getKind());
                }
                
                skipS();
                consume(139);
                PseudoClassStructural pseudoClassStructural = 
                    new PseudoClassStructural(name_lowercase, expression.toString());
                return pseudoClassStructural;
            }
            else if (name_lowercase.equals("contains")) {
                String content = null;
                consume(117);
                skipS();
                
                // :contains takes exactly one 148 or 121 argument.
                assertKind(new int[]{148, 121});
                content = (String)peek().getValue1();
                consume(peek().getKind());
                
                skipS();
                consume(139);
                PseudoClassContent pseudoClassContent = 
                    new PseudoClassContent(name_lowercase,content);
                return pseudoClassContent;
            }
            else {
                String argument = null;
                consume(117);
                skipS();
                
                // Any other functional pseudo-class takes exactly one 121, 148 or 133 argument.
                assertKind(new int[]{121, 148, 133});
                switch(peek().getKind()) {
                    case 121:
                        argument = (String)peek().getValue1();
                        consume(121);
                        break;
                    case 133:
                        argument = (String)peek().getValue1();
                        consume(133);
                        break;
                    case 148:
                        argument = (String)peek().getValue1();
                        consume(148);
                        break;
                    default:
                }
                skipS();
                consume(139);
                
                PseudoClassUnkownFunction pseudoClassUnkown = 
                    new PseudoClassUnkownFunction(name_lowercase, argument);
                return pseudoClassUnkown;
            }
        }
        // Reached when 105 is followed by none of 121, 105 or 117.
        throw new CssParsingException(
            5,
            peek(),
            1,
            "pseudo class expected");
    }

}
