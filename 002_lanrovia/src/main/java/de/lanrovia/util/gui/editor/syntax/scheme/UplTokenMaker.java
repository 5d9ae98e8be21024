/*
 * Turns one line at a time into the linked token list RSyntaxTextArea paints, with a state machine
 * over the line's chars. startType picks a type from a token's first char, each state scans until
 * a char ends its token, and addToken turns names listed by getWordsToHighlight into keywords or
 * booleans. Only a block comment carries over to the next line.
 */
package de.lanrovia.util.gui.editor.syntax.scheme;

import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMaker;
import org.fife.ui.rsyntaxtextarea.RSyntaxUtilities;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMap;

/**
 * Splits UPL source lines into tokens for RSyntaxTextArea ("text/upl"): keywords, true/false,
 * strings in double or single quotes, numbers, block comments (which may span lines) and line
 * comments, #-directives (#namespace), $-variables, and names, which may hold '-' and ':'
 * (filter-attrs, uci:par).
 */
public class UplTokenMaker extends AbstractTokenMaker
{
	/*******************************************************************************************
	 * @see org.fife.ui.rsyntaxtextarea.AbstractTokenMaker#getWordsToHighlight()
	 ******************************************************************************************/
	@Override
	public TokenMap getWordsToHighlight()
	{
		// AbstractTokenMaker keeps this map as wordsToHighlight for addToken; for-each matches
		// only because the name scan keeps a '-' that stands before a letter.
		TokenMap tokenMap = new TokenMap();
		String[] keywords = { "if", "then", "else", "elseif", "do", "while", "for", "for-each", "in",
				"break", "continue", "switch", "case", "default", "goto", "return", "set", "parameter",
				"variable", "javaclass", "as", "try", "catch", "finally", "stop", "void", "mod", "div",
				"null", "instance", "of", "cast", "castable" };

		for (int i = 0; i < keywords.length; i++)
		{
			tokenMap.put(keywords[i], Token.RESERVED_WORD);
		}
		tokenMap.put("true", Token.LITERAL_BOOLEAN);
		tokenMap.put("false", Token.LITERAL_BOOLEAN);
		return tokenMap;
	}

	/*******************************************************************************************
	 * Names found in the keyword map are added as keywords.
	 ******************************************************************************************/
	@Override
	public void addToken(Segment segment, int start, int end, int tokenType, int startOffset)
	{
		if (tokenType == Token.IDENTIFIER)
		{
			// TokenMap.get gives -1 for a word not in the map, which then stays an identifier;
			// $-variables and #-directives keep their own types.
			int value = wordsToHighlight.get(segment, start, end);

			if (value != -1)
			{
				tokenType = value;
			}
		}
		super.addToken(segment, start, end, tokenType, startOffset);
	}

	/*******************************************************************************************
	 * @see org.fife.ui.rsyntaxtextarea.TokenMaker#getLineCommentStartAndEnd(int)
	 ******************************************************************************************/
	@Override
	public String[] getLineCommentStartAndEnd(int languageIndex)
	{
		return new String[] { "//", null };
	}

	/*******************************************************************************************
	 * @see org.fife.ui.rsyntaxtextarea.TokenMaker#getTokenList(Segment, int, int)
	 ******************************************************************************************/
	@Override
	public Token getTokenList(Segment text, int startTokenType, int startOffset)
	{
		resetTokenList();

		char[] array = text.array;
		int offset = text.offset;
		int end = offset + text.count;
		// Turns an array index into a document offset: with offset 100 and startOffset 5000 this
		// is 4900, so index 103 lies at 5003.
		int newStartOffset = startOffset - offset;
		int currentTokenStart = offset;
		// only a block comment continues from the line before
		int currentTokenType = startTokenType == Token.COMMENT_MULTILINE ? Token.COMMENT_MULTILINE : Token.NULL;

		for (int i = offset; i < end; i++)
		{
			char c = array[i];
			char next = i + 1 < end ? array[i + 1] : 0;

			switch (currentTokenType)
			{
				case Token.NULL:
					currentTokenStart = i;
					currentTokenType = startType(c, next);
					if (currentTokenType == Token.COMMENT_MULTILINE)
					{
						i++; // the '*' of "/*"
					}
					else if (currentTokenType == Token.SEPARATOR || currentTokenType == Token.OPERATOR)
					{
						// Separators and operators are one char each, so "==" becomes two operator
						// tokens.
						addToken(text, i, i, currentTokenType, newStartOffset + i);
						currentTokenType = Token.NULL;
					}
					break;

				case Token.WHITESPACE:
					if (!RSyntaxUtilities.isWhitespace(c))
					{
						addToken(text, currentTokenStart, i - 1, Token.WHITESPACE, newStartOffset + currentTokenStart);
						currentTokenType = Token.NULL;
						// Stepping back lets state NULL read the ending char again and start the
						// next token with it.
						i--;
					}
					break;

				case Token.IDENTIFIER:
				case Token.VARIABLE:
				case Token.PREPROCESSOR:
					// filter-attrs stays one name, while a-1 splits into a, the operator '-' and
					// the number 1.
					if (!(RSyntaxUtilities.isLetterOrDigit(c) || c == '_' || c == ':'
							|| (c == '-' && RSyntaxUtilities.isLetter(next))))
					{
						addToken(text, currentTokenStart, i - 1, currentTokenType, newStartOffset + currentTokenStart);
						currentTokenType = Token.NULL;
						i--;
					}
					break;

				case Token.LITERAL_NUMBER_DECIMAL_INT:
					// Only digits and dots continue a number, so 1.2.3 is one token; signs,
					// exponents and hex letters end it.
					if (!(RSyntaxUtilities.isDigit(c) || c == '.'))
					{
						addToken(text, currentTokenStart, i - 1, currentTokenType, newStartOffset + currentTokenStart);
						currentTokenType = Token.NULL;
						i--;
					}
					break;

				case Token.LITERAL_STRING_DOUBLE_QUOTE:
				case Token.LITERAL_CHAR:
					if (c == '\\')
					{
						// A backslash skips the char after it, so an escaped quote does not end
						// the string.
						i++;
					}
					else if (c == (currentTokenType == Token.LITERAL_CHAR ? '\'' : '"'))
					{
						// The end index is inclusive, so the closing quote belongs to the token; a
						// string still open at the line end does not carry over.
						addToken(text, currentTokenStart, i, currentTokenType, newStartOffset + currentTokenStart);
						currentTokenType = Token.NULL;
					}
					break;

				case Token.COMMENT_MULTILINE:
					if (c == '*' && next == '/')
					{
						i++;
						addToken(text, currentTokenStart, i, currentTokenType, newStartOffset + currentTokenStart);
						currentTokenType = Token.NULL;
					}
					break;

				default: // Token.COMMENT_EOL runs to the end of the line
					break;
			}
		}

		if (currentTokenType == Token.NULL)
		{
			// The null token marks a line that ends with no open token, so the next line starts in
			// state NULL.
			addNullToken();
		}
		else if (currentTokenType == Token.COMMENT_MULTILINE)
		{
			// no null token: the next line starts inside the comment
			addToken(text, currentTokenStart, end - 1, currentTokenType, newStartOffset + currentTokenStart);
		}
		else
		{
			// An open name, number, string or line comment ends with the line.
			addToken(text, currentTokenStart, end - 1, currentTokenType, newStartOffset + currentTokenStart);
			addNullToken();
		}
		return firstToken;
	}

	/*******************************************************************************************
	 * @return the type of the token that starts with c (followed by next)
	 ******************************************************************************************/
	private static int startType(char c, char next)
	{
		// Whitespace is checked first; a '/' not followed by '*' or '/', a '-' and any other
		// unlisted char fall through to OPERATOR.
		if (RSyntaxUtilities.isWhitespace(c))
			return Token.WHITESPACE;
		if (RSyntaxUtilities.isLetter(c) || c == '_')
			return Token.IDENTIFIER;
		if (RSyntaxUtilities.isDigit(c))
			return Token.LITERAL_NUMBER_DECIMAL_INT;
		if (c == '"')
			return Token.LITERAL_STRING_DOUBLE_QUOTE;
		if (c == '\'')
			return Token.LITERAL_CHAR;
		if (c == '$')
			return Token.VARIABLE;
		if (c == '#')
			return Token.PREPROCESSOR;
		if (c == '/' && next == '*')
			return Token.COMMENT_MULTILINE;
		if (c == '/' && next == '/')
			return Token.COMMENT_EOL;
		if ("()[]{},;".indexOf(c) >= 0)
			return Token.SEPARATOR;
		return Token.OPERATOR;
	}
}
