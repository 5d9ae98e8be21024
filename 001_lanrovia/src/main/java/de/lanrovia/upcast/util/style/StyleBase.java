package de.lanrovia.upcast.util.style;

import de.lanrovia.upcast.core.UpcastDocument;

public class StyleBase
{
    /**
     * The parent of the base, null for a base without parent
     */
    private StyleBase owner = null;

    /**
     * Constructs a style base for the specified parent
     * @param _owner The parent of the style base
     */
    public StyleBase(StyleBase _owner)
    {
        owner = _owner;
    }

    /**
     * Constructs a style base without parent
     */
    public StyleBase()
    {
        owner = null;
    }

    /**
     * Returns the parent of this model
     * @return the parent
     */
    final public StyleBase getOwner()
    {
        return owner;
    }

    /**
     * Sets the parent of this model
     * @param _owner The base which will be the parent
     */
    final public void setOwner(StyleBase _owner)
    {
        owner = _owner;
    }

    /**
     * Returns the style handler which encapsulates this base, taken from the owner
     * @return the style handler
     */
    public StyleHandler getStyleHandler()
    {
        // Resolved through the owner, so a base needs a non-null owner for this lookup to succeed.
        return getOwner().getStyleHandler();
    }

    /**
     * Returns the upcast document base for this style base
     * @return The upcast doc model
     */
    public UpcastDocument getDocument()
    {
        return getStyleHandler().getDocument();
    }

    public void issueError(String _msg)
    {
        // Plain-text errors always go out under message id -155; use the int overload to choose
        // another id.
        getStyleHandler().getLogger().message(-155, _msg);
    }

    /**
     * Errors, warnings and plain messages with a numeric id all reach the same logger call, so the
     * id alone distinguishes them.
     */
    public void issueError(int _msg, Object[] _params)
    {
        getStyleHandler().getLogger().message(_msg, _params);
    }

    public void issueWarning(String _msg)
    {
        // Plain-text warnings always go out under message id -156.
        getStyleHandler().getLogger().message(-156, _msg);
    }

    public void issueWarning(int _msg, Object[] _params)
    {
        getStyleHandler().getLogger().message(_msg, _params);
    }

    public void issueMessage(int _msg, Object[] _params)
    {
        getStyleHandler().getLogger().message(_msg, _params);
    }

    public void issueInfo(String _message)
    {
        getStyleHandler().getLogger().info(_message);
    }

    public void issueDebug(int _ptDebugOption, String _message)
    {
        // The logger's debug flag alone decides whether the message is written.
        if (getStyleHandler().getLogger().isDebugEnabled())
        {
            getStyleHandler().getLogger().debug(_message);
        }
    }

}
