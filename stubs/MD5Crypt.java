import static java.nio.charset.StandardCharsets.UTF_8;

import org.apache.commons.codec.digest.Md5Crypt;

/**
 * Stand-in for the MD5-crypt library the client was built with: the standard MD5-crypt,
 * handed on to commons-codec. Used by Person for the password hash and by the server
 * stand-in to decode requests.
 */
public class MD5Crypt {

    /**
     * The bytes of the crypt string: magic + salt + "$" + hash.
     */
    public static byte[] encrypt(String passwd, String salt, String magic) {
        return Md5Crypt.md5Crypt(passwd.getBytes(UTF_8), magic + salt, magic).getBytes(UTF_8);
    }
}
