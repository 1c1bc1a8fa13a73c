/**
 * Basic tokeniser. J2ML does not contain the string tokeniser provided by
 * J2SE.
 */

public class Tokeniser
{
    private String delimeter;   // Delimeter to split tokens with.
    private String data;        // String that tokens are drawn from.
    private int offset = 0;     // Offset in data string.
    
    /**
     * Constructor.
     *
     * @param data       String to wrap.
     * @param delimeter  Token delimeter.
     */
    
    public Tokeniser(String data, String delimeter)
    {
        this.data = data;
        this.delimeter = delimeter;
    }
    
    /**
     * Get the next token from the string. Returns null on reaching the end.
     *
     * @return Next token, or null if no more tokens.
     */
    
    public String next()
    {
        // Empty data gives null at once. Consecutive delimiters give empty tokens: "a,,b" gives
        // "a", "", "b". A trailing delimiter adds no empty final token.
        if (offset >= data.length())
            return null;
        
        int endPos = data.indexOf(delimeter, offset);
        
        // With no further delimiter, the rest of the string is the last token.
        if (endPos == -1)
            endPos = data.length();
        
        String tok = data.substring(offset, endPos);
        // Prepare to read the next token, starting at character after the
        // token split delimeter.
        offset = endPos + delimeter.length();
        
        return tok;
    }
}
