/**
 * An exception raised as a result of certain invalid user input.
 */

public class ScredFieldError extends ScredException
{
    /**
     * Constructor.
     *
     * @param  message  Message to display to user.
     */
    
    public ScredFieldError(String message)
    {
        // As a ScredException subclass, it is also caught by handlers for ScredException.
        super(message);
    }
}
