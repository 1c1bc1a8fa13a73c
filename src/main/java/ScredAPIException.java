/**
 * An exception raised when the result of a Scred API call
 * (an HTTP request) indicates failure in some way.
 */

public class ScredAPIException extends ScredException
{
    /**
     * Set from the server's "type" field, or "unauthorised" for a 401.
     */
    private String apiErrorCode;
    private int httpCode;
    
    /**
     * Constructor
     *
     * @param  httpCode     HTTP response code.
     * @param  apiErrorCode Scred API error code.
     * @param  message      Message to display to user.
     */
    
    public ScredAPIException(int httpCode, String apiErrorCode, String message)
    {
        super(message);
        this.apiErrorCode = apiErrorCode;
        this.httpCode = httpCode;
    }
    
    /**
     * Get HTTP response code.
     *
     * @return HTTP response code.
     */
    
    public int getHTTPCode()
    {
        return httpCode;
    }
    
    /**
     * Adds both codes after the user-facing message, for logging.
     */
    public String toString()
    {
        return getMessage()+ ", HTTP code: " +httpCode+ ", apiErrorCode: "
                  +apiErrorCode;
    }
}
