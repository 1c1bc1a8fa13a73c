/**
 * An non-specific exception raised as a result of some scred event, e.g.
 * something error occurs during API usage, but an error message is available
 * to display to the user.
 */

public class ScredException extends Exception
{
    /**
     * Constructor.
     *
     * @param  message  Message to display to user.
     */
    
    public ScredException(String message)
    {
        // The message is meant to be shown to the user through getMessage.
        super(message);
    }
}
