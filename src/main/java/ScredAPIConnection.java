import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * This class manages a connection to the Scred server via HTTP, encrypts and
 * decrypts the data and decodes YAML responses. It can be used to send a
 * message to the server or send a message and receive YAML data back.
 */

public class ScredAPIConnection
{
    // Location of API on server, relative to base URL.
    public static final String API_LOCATION = "/api";
    // Whether to use encryption for API calls.
    private static final boolean useEncryption = true;
    
    /**
     * Joined to method names with a "/" in sendMsg.
     */
    private String baseURL;             // HTTP address of server and API.
    /**
     * Built once in the constructor and sent as the Basic credential on every request.
     */
    private String authString;          // Auth string for HTTP Authorisation header.
    /**
     * Each request builds a new ScredEncrypter from this hash.
     */
    private byte[] passwdHash;          // Hash for encryption.
    Person currentPerson;               // Current Scred person.
    
    /**
     * Whether encryption is used for API calls.
     *
     * @return Whether encryption is used.
     */
    
    public static boolean useEncryption()
    {
        return useEncryption;
    }
    
    /**
     * Construct an API connection object which can be used to perform
     * API calls.
     *
     * @param  baseURL  Base of HTTP address for where server API is
     *                  located, e.g. <code>https://server.example/</code>.
     * @param  currentPerson  Current user in Scred.
     */
    
    public ScredAPIConnection(String baseURL, Person currentPerson) throws PersonException
    {
        this.baseURL = baseURL;
        // XXX incorporate normalised field?
        this.authString = BasicAuth.encode(currentPerson.getNormalisedName(), "");
        this.currentPerson = currentPerson;
        this.passwdHash = currentPerson.getPasswdHash();
        
        Debug.println("Auth string: " +this.authString);
    }
    
    /**
     * Send a message to the Scred API and parse its response, which should be
     * returned on success as YAML data.
     * This method is a short-hand of
     * <code>sendMsg(methodName, null, null)</code>.
     * 
     * @param  methodName  API method name.
     * @return Parsed YAML objects.
     */
    
    public YamlObject[] sendMsgGetYaml(String methodName)
        throws ScredException, IOException, YamlException
    {
        // No parameters and no body are sent, so this request is never a POST.
        String yamlData = sendMsg(methodName, null, null); 
        Debug.println("YAML data returned: " +yamlData);
        YamlParser yamlParser = new YamlParser(yamlData);
        return yamlParser.parse();
    }
    
    /**
     * Send a message to the Scred API and and retrieve its response.
     * 
     * @param  methodName  API method.
     * @return Full server response.
     */
    
    public String sendMsg(String methodName) throws ScredException, IOException
    {
        return sendMsg(methodName, null, null);
    }
    
    /**
     * Send a message to the Scred API and and retrieve its response.
     * 
     * @param  methodName  API method.
     * @param  parameters  Parameters to include in the message.
     * @param  yamlObject  YAML object to POST content of message as.
     * @return Full server response.
     */
    
    public String sendMsg(String methodName, Hashtable parameters, YamlObject yamlObject)
        throws ScredException, IOException
    {
        Debug.println("sendMsg called");
        
        // A "/" is always inserted between baseURL and the method name.
        String url = baseURL +"/" +methodName;
        
        // Add parameters.
        if (parameters != null)
        {
            // The first parameter is led by "?" and every later one by "&". For example, {a=1,
            // b=2} adds "?a=1&b=2" or "?b=2&a=1", because Hashtable enumeration order is not
            // fixed. An empty table adds nothing.
            String firstSeparator = "?";
            for (Enumeration e = parameters.keys(); e.hasMoreElements(); )
            {
                // Keys and values must be Strings, or the casts throw ClassCastException. They are
                // joined raw; the whole URL is encoded afterwards.
                String param = (String) e.nextElement();
                String value = (String)parameters.get(param);
                
                url += firstSeparator +param+ "=" +value;
                firstSeparator = "&";
            }
        }
        
        // Encode URL, e.g. percent-encode spaces.
        url = UrlEncoder.encode(url);
        
        Debug.println("Sending to URL: " +url);
        
        // This is opened outside the try. If open fails there is nothing for the finally block to
        // close.
        HttpConnection httpConnection = (HttpConnection) Connector.open(url);
        
        try
        {
            // Try to open streams with UTF-8 encoding.
            String charsetName = "utf-8";
            // Set false only when the platform rejects the "UTF8" encoding name. Every later
            // byte/String conversion then uses the platform default instead.
            boolean supportsUTF8 = true;
            try
            {
                // Check to see if this will trigger unsupported encoding error 
                // unless we support it. Option to set in configure file to
                // override check? don't know if this is really necessary.
                charsetName.getBytes("UTF8");
            }
            catch (UnsupportedEncodingException e)
            {
                // Fall back to the default - works for basic character range
                // only.
                charsetName = "ISO-8859-1";
                supportsUTF8 = false;
            }
            
            Debug.println("Support UTF8? " +supportsUTF8);
    
            // HTTP headers.
            httpConnection.setRequestProperty("Accept", "text/yaml; charset="
                                             +charsetName);
            httpConnection.setRequestProperty("Authorization", "Basic " +authString);
            // Identify the client and its version.
            httpConnection.setRequestProperty("User-Agent", "Scred-MIDP1-client/"
                                             +ScredClient.getVersion());
            
            
            // Set up encrypter to use.
            ScredEncrypter encrypter = new ScredEncrypter(passwdHash);
            
            if (Debug.isDebugging())
            {
                byte[] header = encrypter.getHeader();
                Debug.print("Encryption header values:");
                for (int i = 0; i < header.length; i++)
                    Debug.print(" " +header[i]);
                Debug.println("");
            }
            
            // Sent on every request, even without a body. The header carries the encoded initial
            // vector the server needs to decrypt.
            httpConnection.setRequestProperty("x-scred-header",
                                              Base64.encode(encrypter.getHeader()));
            
            // Without a YAML object the request keeps the HttpConnection default method, GET.
            if (yamlObject != null)
            {
                Debug.println("Send YAML data with request");
                
                String yamlString = yamlObject.toString();
                
                // Use UTF-8 encoding for string -> byte[] conversions when supported.
                byte[] requestData;
                if (supportsUTF8)
                    requestData = yamlString.getBytes("UTF8");
                else
                    requestData = yamlString.getBytes();
                                              
                // The method and headers must be set before any stream is opened, because after
                // that the connection leaves its setup state.
                httpConnection.setRequestMethod(HttpConnection.POST);
                httpConnection.setRequestProperty("Content-type", "text/yaml; charset="
                                                 +charsetName);
        
                // The body is written only here, encrypted, with Content-encoding "scred1" to mark
                // it.
                if (useEncryption)
                {
                    httpConnection.setRequestProperty("Content-encoding", "scred1");
                    // The encrypter's position has already moved past the header's random digits,
                    // so the body continues the same key stream.
                    byte[] encrypted = encrypter.encrypt(requestData);
                    OutputStream os = httpConnection.openOutputStream();
                    os.write(encrypted);
                    os.flush();
                    os.close();
                }
            }
            
            Debug.println("Get response");
            
            // Open up connection to server.
            InputStream inputStream = httpConnection.openInputStream();
            String responseData;
    
            // getLength returns -1 when the server gives no content length.
            if (httpConnection.getLength() != -1)
            {
                // If the content length is available, read the content
                // in chunks rather than relying on EOF.
                
                BlockReader blockReader = new BlockReader(inputStream);
                
                // Reads exactly the advertised number of bytes. The long length is cast to int.
                byte[] data = blockReader.read((int) httpConnection.getLength());
                
                // We need to close the input stream as soon as we are done
                // with it.
                inputStream.close();
    
                if (supportsUTF8)
                    responseData = new String(data, "UTF8");
                else
                    responseData = new String(data);
            }
            else
            {
                // If the length is not available it must be read by looking
                // for an EOF character.
    
                InputStreamReader streamReader;
                if (supportsUTF8)
                    streamReader = new InputStreamReader(inputStream, "UTF8");
                else
                    streamReader = new InputStreamReader(inputStream);
    
                StringBuffer responseBuffer = new StringBuffer();
                int ch;
                // Reads one character at a time until the reader returns -1 at end of stream.
                while ((ch = streamReader.read()) != -1)
                    responseBuffer.append((char) ch);
    
                responseData = responseBuffer.toString();
            }
    
            // We need to close the input stream as soon as we are done with it.
            inputStream.close();
            
            // Check that server response was successful.
            int responseCode = httpConnection.getResponseCode();
            Debug.println("Got response code: " +responseCode);
            // Any code other than 200 is treated as a failure, including other 2xx codes.
            if (responseCode != HttpConnection.HTTP_OK)
            {
                Debug.println("Response data: " +responseData);
                
                // A 401 is reported with API error code "unauthorised" so callers can tell a
                // credentials failure apart.
                if (responseCode == HttpConnection.HTTP_UNAUTHORIZED)
                {
                    // This situation needs specific treatment.
                    throw new ScredAPIException(responseCode, "unauthorised",
                                             "Authentication credentials wrong.");
                }
                else if (responseCode == HttpConnection.HTTP_BAD_REQUEST)
                {
                    // See if Scred API returned a YAML response with error
                    // details.
                    try
                    {
                        YamlParser yamlParser = new YamlParser(responseData);
                        YamlObject[] responseMsgs = yamlParser.parse();
                                
                        if (responseMsgs.length == 0)
                            throw new ScredException(
                                    "Scred server returned bad response: no YAML objects for error 400.");
                        
                        // Only the first YAML object is used. Its "type" and "as_string" fields
                        // become the error code and the message.
                        YamlObject responseMsg = responseMsgs[0];
                        String apiErrorCode = responseMsg.getField("type");
                        String message = responseMsg.getField("as_string");
                        
                        // ScredAPIException is not a YamlException, so it passes through the catch
                        // below unchanged.
                        throw new ScredAPIException(responseCode, apiErrorCode, message);
                    }
                    catch (YamlException e2)
                    {
                        // Server responded with some data that could not be
                        // parsed.
                        throw new ScredException("Scred server returned a bad response.");
                    }
                }
                else
                {
                    throw new ScredException("Scred server returned an error response. HTTP code: "
                                            +responseCode+ ", data: " +responseData);
                }
            }
            
            return responseData;
        }
        finally
        {
            // Runs on success and on every exception, including the API exceptions thrown above.
            httpConnection.close();
        }
    }
}
