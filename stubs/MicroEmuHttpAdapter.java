import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the phone's http connection, loaded by MicroEmulator's --impl. A MIDP phone hands
 * the body of a 4xx or 5xx reply to the MIDlet; MicroEmulator's own connection throws an
 * IOException there. This one returns the error body, so ScredAPIConnection can read it and
 * check the response code (401, 400) as it does on a phone.
 */
public class MicroEmuHttpAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("http", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return new ErrorBodyConnection().openConnection(name, mode, timeouts);
            }
        });
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    static class ErrorBodyConnection extends org.microemu.cldc.http.Connection {
        public InputStream openInputStream() throws IOException {
            try {
                return super.openInputStream();
            } catch (IOException e) {
                InputStream errorBody = ((HttpURLConnection) cn).getErrorStream();
                // With no error body (no reply, or nothing sent), the IOException goes on, as in
                // MicroEmulator.
                if (errorBody == null) {
                    throw e;
                }
                return errorBody;
            }
        }
    }
}
