/*
 * Reads an exact number of bytes from a stream, looping over partial reads until the buffer is
 * full and throwing IOException if the stream ends first.
 */
import java.io.IOException;
import java.io.InputStream;

public class BlockReader {
    private InputStream input;
    
    public BlockReader(InputStream input) {
        this.input = input;
    }
    
    public byte[] read(int byteAmount) throws IOException {
        int readAmount = 0;
        
        byte readData[] = new byte[byteAmount];
        
        while (readAmount < byteAmount) {
            // read may return fewer bytes than asked for, so the offset advances by each result.
            int currentAmount = input.read(readData, readAmount, byteAmount - readAmount);
            
            if (currentAmount == -1) {
                throw new IOException("Unable to read requested amount of bytes, EOF reached.");
            }
            
            readAmount += currentAmount;
        }

        return readData;
    }
    
}
