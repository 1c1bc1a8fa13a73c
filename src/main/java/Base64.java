/**
 * Encodes bytes as standard Base64 text, using the 64-character table with '+' and '/' and padding
 * with '='. encode walks the input three bytes at a time, packs them into a 24-bit int and emits
 * four table characters from its four 6-bit groups. A final group of two bytes gives three
 * characters plus '=', and a final single byte gives two characters plus "==". The buffer has room
 * for one more group than the full triples need, and only the written part becomes the String.
 */
public class Base64 {
        private static byte[] cvtTable = {
                'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P',
                'Q','R','S','T','U','V','W','X','Y','Z','a','b','c','d','e','f',
                'g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v',
                'w','x','y','z','0','1','2','3','4','5','6','7','8','9','+','/'
        };
        
        public static String encode (byte[] in) {
                byte[] out = new byte[ (in.length/3+1) *4];
                int orig=0;
                int coded=0;
                while (orig < in.length) 
                {
                        if (in.length-orig > 2) 
                        {
                                // Example: "Man" is 77, 97, 110, so sum is 0x4D616E and the
                                // indices are 19, 22, 5 and 46, which map to "TWFu". A negative
                                // first byte sign-extends above bit 23, and the masks drop those
                                // bits.
                                int sum = in[orig++]<<16;
                                sum |= 0xff00 & (in[orig++]<<8);
                                sum |= 0x00ff & in[orig++];
                                
                                out[coded++] = cvtTable[(sum & 0xfc0000)>>18];
                                out[coded++] = cvtTable[(sum & 0x03f000)>>12];
                                out[coded++] = cvtTable[(sum & 0x000fc0)>>6];
                                out[coded++] = cvtTable[(sum & 0x00003f)    ];
                        } 
                        else if (in.length-orig == 2) 
                        {
                                int s1 = in[orig++]<<16;
                                int s2 = (in[orig++]<<8)&0xff00;
                                int sum = s1 | s2;
                                                        
                                out[coded++] = cvtTable[(sum & 0xfc0000)>>18];
                                out[coded++] = cvtTable[(sum & 0x03f000)>>12];
                                out[coded++] = cvtTable[(sum & 0x000fc0)>>6];
                                out[coded++] = '=';
                        } 
                        else 
                        {
                                // With a single byte left, only the top 12 bits carry data: two
                                // characters and two '=' pads.
                                int sum = in[orig++]<<16;
                                out[coded++] = cvtTable[(sum & 0xfc0000)>>18];
                                out[coded++] = cvtTable[(sum & 0x03f000)>>12];
                                out[coded++] = '=';
                                out[coded++] = '=';
                        }
                }
                
                return new String(out, 0, coded);    
        }
}
