import java.util.Random;

/**
 * Used to encrypt streams for the Scred API.
 * One ScredEncrypter instance should be used for sending each message.
 * An algorithm similar to the RC4 algorithm is used, with the initial vector
 * stored in an encoded header.
 */

public class ScredEncrypter
{
    // Size of the initial vector in bytes.
    public static final int INIT_VECTOR_SIZE = 63;
        
    private byte[] hash;
    private byte[] initVector;
    private Random rand;
    private int hashPos;
    private int initVectorPos;
    
    // Header is used by the server to understand how to decrypt the
    // message. It simply contains the initial vector and some random
    // numbers, both encoded with the XOR algorithm.
    private byte[] header;
    
    /**
     * Constructor.
     *
     * @param  hash  Hash of password to use for encryption/decryption.
     */
    
    public ScredEncrypter(byte[] hash)
    {
        // The array is kept, not copied. It must be non-empty, because index 0 is read when the
        // header is built.
        this.hash = hash;

	Debug.println("Build seed");

        long seed = 0;
        // Each byte is sign-extended, XORed in, then shifted left 4 bits. Bytes more than 16 from
        // the end are therefore shifted out of the 64-bit long.
        for (int i = 0; i < hash.length; i++)
            seed = (seed ^ hash[i]) << 4;
        
        long msSinceEpoch = System.currentTimeMillis(); 
        // Mixing in the current time makes each instance produce a different initial vector and
        // different digits.
        seed = seed ^ msSinceEpoch;
        
        // Both the initial vector and the header digits come from this single Random, so their
        // order of use fixes the values.
        rand = new Random(seed);
        hashPos = 0;
        
	Debug.println("Build init vector");

        this.initVector = buildInitVector();
        this.initVectorPos = 0;
        
        // Build header. It is at least as long as the initial vector. Add on
        // some random numbers which will each be a length of 4 with some
        // seperators.
        
        String randomNumbers = "";
        
        // Fixed number of segments of random digits, each led by a separator.
        
        final int NUM_SEGS = 2;
        final int SEG_LENGTH = 4;
        
        // Produces "#dddd#dddd", 10 characters, so the header is 63 + 10 = 73 bytes.
        for (int segsDone = 0; segsDone < NUM_SEGS; segsDone++)
        {
            randomNumbers += "#";
            for (int i = 0; i < SEG_LENGTH; i++)
                randomNumbers += Math.abs(rand.nextInt()) % 10;
        }
        
        Debug.println("Header numbers: " +randomNumbers);
        
        // Now allocate the header.
        header = new byte[this.initVector.length + randomNumbers.length()];
        int headerPos = 0;
        
        // And finally populate with the initial vector and random numbers, all
        // encrypted with XOR. random numbers lead with a separator char.
        
        Debug.print("Init vector encoding:");
        for (int i = 0; i < this.initVector.length; i++)
        {
            // Consumes hash bytes 0..62, cycling if the hash is shorter. hashPos is not reset
            // afterwards, so encrypt continues from there.
            header[headerPos] = (byte) ((this.initVector[i] & 0xff)
                                         ^ (this.hash[this.hashPos] & 0xff));
            Debug.print(" (" +initVector[i]+ " " +header[headerPos]+ ")");
            
            this.hashPos = (this.hashPos + 1) % this.hash.length;
            headerPos++;
        }
        
        Debug.println("");
        
        // The digits go through encrypt, moving both positions forward 10 bytes before any message
        // data is encrypted.
        byte[] encryptedRandomNumbers = encrypt(randomNumbers.getBytes());
        
        copyBytes(header, headerPos, encryptedRandomNumbers);
    }
    
    /**
     * Builds and returns the initial vector. This should be random data.
     *
     * @return Initial vector.
     */
    
    private byte[] buildInitVector()
    {
        byte[] initVector = new byte[INIT_VECTOR_SIZE];
        
        Debug.print("Init vector:");

        for (int i = 0; i < initVector.length; i++)
        {
            // Math.abs(Integer.MIN_VALUE) stays negative, but that value is a multiple of 256, so
            // the result is always 0..255.
            initVector[i] = (byte) (Math.abs(rand.nextInt()) % 256);
            
            Debug.print(" " +initVector[i]);

        }

        Debug.println("");

        return initVector;
    }
    
    /**
     * Encrypt some bytes.
     *
     * @param  data  Input data bytes to encrypt.
     * @return Encrypted data.
     */
    
    public byte[] encrypt(byte[] data)
    {
        byte[] out = new byte[data.length];
        // Use an algorithm similar to RC4 with XOR to do the encryption.
        for (int i = 0; i < data.length; i++)
        {
            // The hash and the 63-byte vector cycle independently. The combined pattern repeats
            // every lcm(hash length, 63) bytes.
            out[i] = (byte) (data[i] ^ hash[hashPos] ^ initVector[initVectorPos]);
            hashPos = (hashPos + 1) % hash.length;
            initVectorPos = (initVectorPos + 1) % initVector.length;
        }
        
        return out;
    }
    
    /**
     * Copy all the bytes from one array to another, starting at a given
     * position in the new array.
     *
     * @param  target    New array.
     * @param  position  Position in new array to start placing bytes.
     * @param  src       Source array.
     */
    
    private void copyBytes(byte[] target, int position, byte[] src)
    {
        for (int i = 0; i < src.length; i++)
        {
            target[position] = src[i];
            position++;
        }
    }
    
    /**
     * Get the header data generated.
     *
     * @return Header byte array.
     */
    
    public byte[] getHeader()
    {
        // Returns the internal array itself, so callers share it.
        return header;
    }
}
