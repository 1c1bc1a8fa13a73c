/**
 * Builds a Basic credential: the Base64 of username, a colon and password.
 */
class BasicAuth {
    private BasicAuth() {}
    static String encode(String username, String password) {
        String combined = username + ":" + password;
        return Base64.encode(combined.getBytes());
    }
}
