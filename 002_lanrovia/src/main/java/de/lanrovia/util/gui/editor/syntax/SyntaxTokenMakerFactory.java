/*
 * Token maker factory that maps RSyntaxTextArea syntax-style keys to the fully qualified class
 * names of the tokenizers that highlight them. It registers the library's built-in modes plus the
 * "text/upl" style, which is served by UplTokenMaker. The library base class calls
 * initTokenMakerMap when the factory is created, so the map is ready before any lookup. All class
 * names except the UPL one are plain strings, so the compiler does not check them.
 */
package de.lanrovia.util.gui.editor.syntax;

import de.lanrovia.util.gui.editor.syntax.scheme.UplTokenMaker;

import java.util.HashMap;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

/**
 * SyntaxConstants is implemented, yet every constant below is still written with the interface
 * name in front.
 */
public class SyntaxTokenMakerFactory extends AbstractTokenMakerFactory implements SyntaxConstants
{

	/*******************************************************************************************
	 * initTokenMakerMap Method: initTokenMakerMap Description:
	 * This method maps the language keys returned by getTokenMakerKeys() to
	 * the names of classes that implement TokenMaker.
	 ******************************************************************************************/
	@Override
	protected void initTokenMakerMap()
	{
		// Entries are first collected in this local raw map and then handed to putMapping in one
		// loop. A repeated key would keep only the class name written last.
		HashMap map = new HashMap();
		// Every built-in tokenizer lives in this library package. Names are joined directly to it,
		// so the trailing dot is required.
		String pkg = "org.fife.ui.rsyntaxtextarea.modes.";

		// Maps the no-style key to the plain-text tokenizer.
		map.put(SyntaxConstants.SYNTAX_STYLE_NONE, pkg + "PlainTextTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_ASSEMBLER_X86, pkg + "AssemblerX86TokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_BBCODE, pkg + "BBCodeTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_C, pkg + "CTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_CPLUSPLUS, pkg + "CPlusPlusTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_CSHARP, pkg + "CSharpTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_CSS, pkg + "CSSTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_DELPHI, pkg + "DelphiTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_FORTRAN, pkg + "FortranTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_GROOVY, pkg + "GroovyTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_HTML, pkg + "HTMLTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_JAVA, pkg + "JavaTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT, pkg + "JavaScriptTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_JSP, pkg + "JSPTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_LISP, pkg + "LispTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_LUA, pkg + "LuaTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_MAKEFILE, pkg + "MakefileTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_PERL, pkg + "PerlTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_PHP, pkg + "PHPTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_PROPERTIES_FILE, pkg + "PropertiesFileTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_PYTHON, pkg + "PythonTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_RUBY, pkg + "RubyTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_SAS, pkg + "SASTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_SCALA, pkg + "ScalaTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_SQL, pkg + "SQLTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_TCL, pkg + "TclTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_UNIX_SHELL, pkg + "UnixShellTokenMaker");
		map.put(SyntaxConstants.SYNTAX_STYLE_WINDOWS_BATCH, pkg + "WindowsBatchTokenMaker");
		// Only the styles listed here and the UPL entry below resolve through this factory. A new
		// language needs both a key and a class name.
		map.put(SyntaxConstants.SYNTAX_STYLE_XML, pkg + "XMLTokenMaker");

		// ---------------------------------------------------------
		// enter UPL tokenmaker as syntax style
		// ---------------------------------------------------------
		map.put("text/upl",
				UplTokenMaker.class.getPackage().getName() + "." + UplTokenMaker.class.getSimpleName());

		// The UPL class name is built from UplTokenMaker.class, so moving or renaming that class
		// keeps the entry in step. The key must stay equal to the style string UplEditor sets.
		// hand the entries to the factory
		for (Object key : map.keySet())
			putMapping((String) key, (String) map.get(key));
	}
}
