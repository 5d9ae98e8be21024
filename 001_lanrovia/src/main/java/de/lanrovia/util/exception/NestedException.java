package de.lanrovia.util.exception;

/**
 * Base of the product's exceptions that carry a nested cause. It is unchecked: the callers throw it
 * without declaring it.
 */
public class NestedException extends RuntimeException
{
    public NestedException()
    {
        super();
    }

    public NestedException( String message )
    {
        super( message );
    }

    public NestedException( Throwable cause )
    {
        super( cause );
    }
}
