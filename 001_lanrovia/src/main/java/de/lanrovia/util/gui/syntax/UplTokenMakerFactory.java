/*
 * Builds the same style-key to token maker class name table as the factory in the editor modes
 * package: every built-in RSyntaxTextArea style under org.fife.ui.rsyntaxtextarea.modes plus
 * text/upl for UplTokenMaker.
 */
package de.lanrovia.util.gui.syntax;

import de.lanrovia.util.gui.editor.syntax.scheme.UplTokenMaker;

import java.util.HashMap;
import java.util.Map;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

/**
 * AbstractTokenMakerFactory runs initTokenMakerMap while an instance is constructed, so every
 * mapping exists as soon as the factory does; a text area consults it only if it is the factory
 * the area uses.
 */
public class UplTokenMakerFactory extends AbstractTokenMakerFactory implements SyntaxConstants
{
    @Override
    protected void initTokenMakerMap()
    {
        // Raw Map filled first and copied into the factory afterwards; the keys are distinct style
        // constants, so copy order has no effect.
        Map map = new HashMap();
        String pkg = "org.fife.ui.rsyntaxtextarea.modes.";

        // Class names are stored as strings; pkg + "PlainTextTokenMaker" gives
        // org.fife.ui.rsyntaxtextarea.modes.PlainTextTokenMaker.
        map.put(SYNTAX_STYLE_NONE,		pkg + "PlainTextTokenMaker");
        map.put(SYNTAX_STYLE_ASSEMBLER_X86 , pkg + "AssemblerX86TokenMaker");
        map.put(SYNTAX_STYLE_BBCODE,		pkg + "BBCodeTokenMaker");
        map.put(SYNTAX_STYLE_C,			pkg + "CTokenMaker");
        map.put(SYNTAX_STYLE_CPLUSPLUS,	pkg + "CPlusPlusTokenMaker");
        map.put(SYNTAX_STYLE_CSHARP,		pkg + "CSharpTokenMaker");
        map.put(SYNTAX_STYLE_CSS,		pkg + "CSSTokenMaker");
        map.put(SYNTAX_STYLE_DELPHI,		pkg + "DelphiTokenMaker");
        map.put(SYNTAX_STYLE_FORTRAN,	pkg + "FortranTokenMaker");
        map.put(SYNTAX_STYLE_GROOVY,		pkg + "GroovyTokenMaker");
        map.put(SYNTAX_STYLE_HTML,		pkg + "HTMLTokenMaker");
        map.put(SYNTAX_STYLE_JAVA,		pkg + "JavaTokenMaker");
        map.put(SYNTAX_STYLE_JAVASCRIPT,	pkg + "JavaScriptTokenMaker");
        map.put(SYNTAX_STYLE_JSP,		pkg + "JSPTokenMaker");
        map.put(SYNTAX_STYLE_LISP,		pkg + "LispTokenMaker");
        map.put(SYNTAX_STYLE_LUA,		pkg + "LuaTokenMaker");
        map.put(SYNTAX_STYLE_MAKEFILE,	pkg + "MakefileTokenMaker");
        map.put(SYNTAX_STYLE_PERL,		pkg + "PerlTokenMaker");
        map.put(SYNTAX_STYLE_PHP,		pkg + "PHPTokenMaker");
        map.put(SYNTAX_STYLE_PROPERTIES_FILE,	pkg + "PropertiesFileTokenMaker");
        map.put(SYNTAX_STYLE_PYTHON,		pkg + "PythonTokenMaker");
        map.put(SYNTAX_STYLE_RUBY,		pkg + "RubyTokenMaker");
        map.put(SYNTAX_STYLE_SAS,		pkg + "SASTokenMaker");
        map.put(SYNTAX_STYLE_SCALA,		pkg + "ScalaTokenMaker");
        map.put(SYNTAX_STYLE_SQL,		pkg + "SQLTokenMaker");
        map.put(SYNTAX_STYLE_TCL,		pkg + "TclTokenMaker");
        map.put(SYNTAX_STYLE_UNIX_SHELL,	pkg + "UnixShellTokenMaker");
        map.put(SYNTAX_STYLE_WINDOWS_BATCH,	pkg + "WindowsBatchTokenMaker");
        map.put(SYNTAX_STYLE_XML, pkg + "XMLTokenMaker");
        // The class name comes from the class literal, giving
        // de.lanrovia.util.gui.editor.syntax.scheme.UplTokenMaker; the key text/upl is what
        // UPLTextArea passes to setSyntaxEditingStyle.
        map.put("text/upl", UplTokenMaker.class.getPackage().getName() + "." + UplTokenMaker.class.getSimpleName());

        // hand the entries to the factory
        for (Object key : map.keySet())
            putMapping((String) key, (String) map.get(key));
    }
}
