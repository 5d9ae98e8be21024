/*
 * Adds no state or behaviour of its own: each constructor passes the style handler, the owner and
 * one extra argument (a debug flag, debug name, debug context stack or ancestor properties)
 * straight to StyleProperties.
 */
package de.lanrovia.upcast.util.style;

import java.util.Stack;

public class NamedStyle
  extends StyleProperties
{

    public NamedStyle(StyleHandler _styleHandler, StyleBase _owner, boolean _issueDebug)
    {
        super(_styleHandler, _owner, _issueDebug);
    }

    public NamedStyle(StyleHandler _styleHandler, StyleBase _owner, String _debugName)
    {
        super(_styleHandler, _owner, _debugName);
    }

    public NamedStyle(StyleHandler _styleHandler, StyleBase _owner, Stack _debugContext)
    {
        super(_styleHandler, _owner, _debugContext);
    }

    public NamedStyle(StyleHandler _styleHandler, StyleBase _owner, StyleProperties _ancestor)
    {
        super(_styleHandler, _owner, _ancestor);
    }
}
