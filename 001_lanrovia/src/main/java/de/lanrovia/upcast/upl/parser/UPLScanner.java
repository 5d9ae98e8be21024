package de.lanrovia.upcast.upl.parser;

import de.lanrovia.upcast.upl.core.Lexer;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.DefinedBreakpointManager;
import de.lanrovia.upcast.util.namespace.NamespaceManager;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedList;

import javax.xml.transform.URIResolver;

/**
 * Splits UPL source text into tokens with the lexer of upl.core ({@link Lexer}) and hands them on as
 * UPLSymbols, adding the kinds only this dialect has: the keywords 'final' and 'block', '?' and '::'.
 * The text is the one source "#direct_source#", based at baseUrl.
 */
public class UPLScanner {
	NamespaceManager namespaceManager = new NamespaceManager();
	String baseUrl = null;
	private Lexer lexer;
	/** tokens read ahead of the one handed on */
	private LinkedList<Token> pending = new LinkedList<Token>();
	private Context context = null;
	private URIResolver uriResolver = null;
	private DefinedBreakpointManager definedBreakpointManager = null;

	public UPLScanner(Reader in) {
		this.lexer = new Lexer(in);
	}

	public String getSource(int index) {
		return "#direct_source#";
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setbaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setUriResolver(URIResolver uriResolver) {
		this.uriResolver = uriResolver;
	}

	public void setDefinedBreakpointManager(DefinedBreakpointManager manager) {
		this.definedBreakpointManager = manager;
	}

	public DefinedBreakpointManager getDefinedBreakpointManager() {
		return definedBreakpointManager;
	}

	/**
	 * Reads the next token; at the end of the input an EOF token, on a character that starts no
	 * token (or an unterminated string or comment) an ERROR token whose text says why.
	 */
	public UPLSymbol yylex() throws IOException {
		Token t = pending.isEmpty() ? lexer.nextToken() : pending.removeFirst();
		int kind = t.getKind();
		String image = t.getImage();
		int end = t.getOffset() + image.length();
		if (kind == UPLSymbol.ENUMERATIONTOKEN && ahead(0).getKind() == UPLSymbol.MINUS && ahead(0).getOffset() == end
				&& ahead(1).getKind() == UPLSymbol.NUMBER && ahead(1).getOffset() == end + 1 && ahead(1).getImage().matches("[0-9]+")
				&& ahead(2).getKind() == UPLSymbol.MINUS && ahead(2).getOffset() == end + 1 + ahead(1).getImage().length()
				&& ahead(3).getKind() == UPLSymbol.FUNCTION && ahead(3).getOffset() == ahead(2).getOffset() + 1) {
			// the lexer ends a name before '-' and a digit: function names such as string-2-base64
			// are put together again
			image = image + "-" + ahead(1).getImage() + "-" + ahead(3).getImage();
			kind = UPLSymbol.FUNCTION;
			for (int i = 0; i < 4; i++) {
				pending.removeFirst();
			}
		} else if (kind == UPLSymbol.ENUMERATIONTOKEN && (image.equals("final") || image.equals("block"))) {
			kind = image.equals("final") ? UPLSymbol.FINAL : UPLSymbol.BLOCK;
		} else if (kind == UPLSymbol.ERROR && image.equals("?") && t.getText().startsWith("Unexpected")) {
			kind = UPLSymbol.QUESTIONMARK;
		} else if (kind == UPLSymbol.COLON) {
			if (ahead(0).getKind() == UPLSymbol.COLON && ahead(0).getOffset() == t.getOffset() + 1) {
				pending.removeFirst();
				kind = UPLSymbol.DOUBLECOLON;
				image = "::";
			}
		}
		if (kind == UPLSymbol.ERROR) {
			return new UPLSymbol(this, kind, t.getLine(), t.getColumn(), 0, 0, image, t.getText());
		}
		return new UPLSymbol(this, kind, t.getLine(), t.getColumn(), 0, 0, image);
	}

	private Token ahead(int i) throws IOException {
		while (pending.size() <= i) {
			pending.add(lexer.nextToken());
		}
		return pending.get(i);
	}
}
