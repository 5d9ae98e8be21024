/*
 * Supplies the table of syntax style keys to token maker class names: the built-in RSyntaxTextArea
 * styles plus the key text/upl for UplTokenMaker. AbstractTokenMakerFactory calls
 * initTokenMakerMap while the factory is being built, and each putMapping call stores one key with
 * a class name as a string, so a class is found by that name only when a text area asks for its
 * style, not when it is registered.
 */
package de.lanrovia.util.gui.editor.modes;

import de.lanrovia.util.gui.editor.syntax.scheme.UplTokenMaker;

import java.util.HashMap;
import java.util.Map;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

/**
 * A factory that returns token makers, registered in
 * {@link #initTokenMakerMap()}.
 *
 */
@SuppressWarnings("unchecked")
public class EditorTokenMakerFactory extends AbstractTokenMakerFactory implements SyntaxConstants
{


	/**
	 * based on AbstractTokenMakerFactory#initTokenMakerMap()
	 */
	@Override
    protected void initTokenMakerMap()
    {
        // Raw Map, hence the unchecked suppression on the class; each key is a different style
        // constant, so no put replaces an earlier entry and the order of the later loop does not
        // matter.
        Map map = new HashMap();
        // Prefix for the built-in token makers: pkg + "JavaTokenMaker" gives
        // org.fife.ui.rsyntaxtextarea.modes.JavaTokenMaker.
        String pkg = "org.fife.ui.rsyntaxtextarea.modes.";

        // SYNTAX_STYLE_NONE maps to the plain text token maker, the style used for text with no
        // highlighting.
        map.put(SYNTAX_STYLE_NONE, pkg + "PlainTextTokenMaker");
        map.put(SYNTAX_STYLE_ASSEMBLER_X86 , pkg + "AssemblerX86TokenMaker");
        map.put(SYNTAX_STYLE_BBCODE, pkg + "BBCodeTokenMaker");
        map.put(SYNTAX_STYLE_C, pkg + "CTokenMaker");
        map.put(SYNTAX_STYLE_CPLUSPLUS, pkg + "CPlusPlusTokenMaker");
        map.put(SYNTAX_STYLE_CSHARP, pkg + "CSharpTokenMaker");
        map.put(SYNTAX_STYLE_CSS, pkg + "CSSTokenMaker");
        map.put(SYNTAX_STYLE_DELPHI, pkg + "DelphiTokenMaker");
        map.put(SYNTAX_STYLE_FORTRAN, pkg + "FortranTokenMaker");
        map.put(SYNTAX_STYLE_GROOVY, pkg + "GroovyTokenMaker");
        map.put(SYNTAX_STYLE_HTML, pkg + "HTMLTokenMaker");
        map.put(SYNTAX_STYLE_JAVA, pkg + "JavaTokenMaker");
        map.put(SYNTAX_STYLE_JAVASCRIPT, pkg + "JavaScriptTokenMaker");
        map.put(SYNTAX_STYLE_JSP, pkg + "JSPTokenMaker");
        map.put(SYNTAX_STYLE_LISP, pkg + "LispTokenMaker");
        map.put(SYNTAX_STYLE_LUA, pkg + "LuaTokenMaker");
        map.put(SYNTAX_STYLE_MAKEFILE, pkg + "MakefileTokenMaker");
        map.put(SYNTAX_STYLE_PERL, pkg + "PerlTokenMaker");
        map.put(SYNTAX_STYLE_PHP, pkg + "PHPTokenMaker");
        map.put(SYNTAX_STYLE_PROPERTIES_FILE, pkg + "PropertiesFileTokenMaker");
        map.put(SYNTAX_STYLE_PYTHON, pkg + "PythonTokenMaker");
        map.put(SYNTAX_STYLE_RUBY, pkg + "RubyTokenMaker");
        map.put(SYNTAX_STYLE_SAS, pkg + "SASTokenMaker");
        map.put(SYNTAX_STYLE_SCALA, pkg + "ScalaTokenMaker");
        map.put(SYNTAX_STYLE_SQL, pkg + "SQLTokenMaker");
        map.put(SYNTAX_STYLE_TCL, pkg + "TclTokenMaker");
        map.put(SYNTAX_STYLE_UNIX_SHELL, pkg + "UnixShellTokenMaker");
        map.put(SYNTAX_STYLE_WINDOWS_BATCH, pkg + "WindowsBatchTokenMaker");
        map.put(SYNTAX_STYLE_XML, pkg + "XMLTokenMaker");
        // Package name, a dot and simple name give
        // de.lanrovia.util.gui.editor.syntax.scheme.UplTokenMaker, the fully qualified form needed
        // for loading by name; the literal key must equal the style string that UPLTextArea sets.
        map.put("text/upl", UplTokenMaker.class.getPackage().getName() + "." + UplTokenMaker.class.getSimpleName());
        // hand the entries to the factory
        for (Object key : map.keySet())
            putMapping((String) key, (String) map.get(key));
    }

}
