import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Scred server, which can't be had: a small working replacement of the API the
 * client calls (../shared/API.md), over the data file given at start.
 * Usage: ScredServer [port] [data file]; listens on 127.0.0.1 under /api/0.9/.
 */
public class ScredServer {

    static class Pool {
        String currency;
        List<String> members = new ArrayList<String>();
        Map<String, Boolean> currencies = new LinkedHashMap<String, Boolean>();
    }

    Map<String, String[]> users = new LinkedHashMap<String, String[]>(); // name -> password, currency
    Map<String, String[]> currencies = new LinkedHashMap<String, String[]>(); // symbol -> fraction, unit, subunit, name
    Map<String, Pool> pools = new LinkedHashMap<String, Pool>();
    /** One line for each accepted transaction, in the order received. */
    public final List<String> recorded = new ArrayList<String>();
    HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String data = args.length > 1 ? args[1] : "stubs/scred-data.txt";
        ScredServer s = new ScredServer(data, port);
        System.out.println("Scred server stand-in on http://127.0.0.1:" + s.getPort() + "/api/0.9");
    }

    public ScredServer(String dataFile, int port) throws IOException {
        readData(dataFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/0.9/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void readData(String file) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8));
        Pool pool = null;
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ", 6);
            if (w[0].equals("user")) {
                users.put(w[1].toLowerCase(), new String[] {w[2], w[3]});
            } else if (w[0].equals("currency")) {
                currencies.put(w[1], new String[] {w[2], w[3], w[4], w[5]});
            } else if (w[0].equals("pool")) {
                pool = new Pool();
                pool.currency = w[1];
                pools.put(line.trim().split(" ", 3)[2], pool);
            } else if (w[0].equals("member")) {
                pool.members.add(w[1].toLowerCase());
            } else if (w[0].equals("active") || w[0].equals("inactive")) {
                pool.currencies.put(w[1], w[0].equals("active"));
            }
        }
        in.close();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring("/api/0.9/".length());
        Decrypter decrypter = authorise(ex);
        if (decrypter == null) {
            reply(ex, 401, yaml("type", "unauthorised", "as_string", "Invalid login."));
            return;
        }
        String user = decrypter.user;
        Pool pool = null;
        String poolName = null;
        int slash = method.indexOf('/');
        if (slash != -1) {
            poolName = method.substring(slash + 1);
            pool = pools.get(poolName);
            method = method.substring(0, slash + 1);
            // A pool that is not the user's is unknown to it, but a submission to it is refused.
            if (pool == null || (!method.equals("submit/") && !pool.members.contains(user))) {
                reply(ex, 404, yaml("type", "not_found", "as_string", "No such method."));
                return;
            }
        }
        StringBuilder out = new StringBuilder();
        if (method.equals("currencies_all")) {
            for (Map.Entry<String, String[]> c : currencies.entrySet()) {
                out.append(yaml("symbol", c.getKey(), "fraction", c.getValue()[0], "name", c.getValue()[3],
                                "unit_name", c.getValue()[1], "subunit_name", c.getValue()[2]));
            }
        } else if (method.equals("profile")) {
            out.append(yaml("currency", users.get(user)[1]));
        } else if (method.equals("pools")) {
            for (Map.Entry<String, Pool> p : pools.entrySet()) {
                if (p.getValue().members.contains(user)) {
                    out.append(yaml("name", p.getKey(), "currency", p.getValue().currency));
                }
            }
        } else if (method.equals("members/")) {
            for (String m : pool.members) {
                out.append(yaml("user", m));
            }
        } else if (method.equals("currencies/")) {
            for (Map.Entry<String, Boolean> c : pool.currencies.entrySet()) {
                String[] cd = currencies.get(c.getKey());
                out.append(yaml("symbol", c.getKey(), "fraction", cd[0], "unit_name", cd[1],
                                "subunit_name", cd[2], "active", String.valueOf(c.getValue())));
            }
        } else if ((method.equals("submit/") || method.equals("submit_direct"))
                   && ex.getRequestMethod().equals("POST")) {
            YamlObject t;
            try {
                t = new YamlParser(new String(decrypted(ex, decrypter), UTF_8)).parse()[0];
            } catch (YamlException e) {
                reply(ex, 400, yaml("type", "bad_request", "as_string", "Unreadable transaction."));
                return;
            }
            String refusal = pool != null ? checkPool(user, pool, t) : checkDirect(user, t);
            if (refusal != null) {
                String[] r = refusal.split(":", 2);
                reply(ex, 400, yaml("type", r[0], "as_string", r[1]));
                return;
            }
            record(pool != null ? "pool " + poolName : "direct", t);
        } else {
            reply(ex, 404, yaml("type", "not_found", "as_string", "No such method."));
            return;
        }
        reply(ex, 200, out.toString());
    }

    /** The refusal as "type:message", or null when the pool transaction is accepted. */
    private String checkPool(String user, Pool pool, YamlObject t) {
        if (!pool.members.contains(user)) {
            return "not_member:You are not a member of this pool.";
        }
        for (YamlObject tr : transfers(t)) {
            if (!pool.members.contains(tr.getField("user").toLowerCase())) {
                return "not_member:User '" + tr.getField("user") + "' is not a member of this pool.";
            }
        }
        if (!Boolean.TRUE.equals(pool.currencies.get(t.getField("currency")))) {
            return "currency_inactive:Currency '" + t.getField("currency") + "' is not active in this pool.";
        }
        return checkValue(t);
    }

    /** The refusal as "type:message", or null when the direct transaction is accepted. */
    private String checkDirect(String user, YamlObject t) {
        boolean involved = false;
        for (YamlObject tr : transfers(t)) {
            String name = tr.getField("user").toLowerCase();
            if (!users.containsKey(name)) {
                return "unknown_user:Unknown user '" + tr.getField("user") + "'.";
            }
            involved |= name.equals(user);
        }
        if (!involved) {
            return "not_involved:You must be either the creditor or indebted.";
        }
        if (!currencies.containsKey(t.getField("currency"))) {
            return "unknown_currency:Unknown currency '" + t.getField("currency") + "'.";
        }
        return checkValue(t);
    }

    private String checkValue(YamlObject t) {
        String value = t.getField("value");
        int fraction = Integer.parseInt(currencies.get(t.getField("currency"))[0]);
        if (value == null || !value.matches("[0-9]+(\\.[0-9]+)?")
            || (value.contains(".") && Integer.parseInt(value.substring(value.indexOf('.') + 1)) >= fraction)) {
            return "bad_value:Value '" + value + "' is not a valid amount of " + t.getField("currency") + ".";
        }
        return null;
    }

    private void record(String where, YamlObject t) {
        String paid = "?";
        String owes = "";
        for (YamlObject tr : transfers(t)) {
            if ("credit".equals(tr.getField("type"))) {
                paid = tr.getField("user");
            } else {
                owes += (owes.length() == 0 ? "" : ", ") + tr.getField("user");
            }
        }
        String line = where + ": " + paid + " paid " + t.getField("value") + " " + t.getField("currency")
            + " for '" + t.getField("description") + "' on " + t.getField("date") + "; owes: " + owes;
        synchronized (recorded) {
            recorded.add(line);
        }
        System.out.println(line);
        System.out.flush();
    }

    @SuppressWarnings("unchecked")
    private static List<YamlObject> transfers(YamlObject t) {
        Object list = t.children.get("transfers");
        return list == null ? new ArrayList<YamlObject>() : (List<YamlObject>) list;
    }

    /**
     * The decrypter of the user of the Basic header, if x-scred-header decodes with that user's
     * hash to "#dddd#dddd"; else null. It goes on from there for the body.
     */
    private Decrypter authorise(HttpExchange ex) {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String name = new String(java.util.Base64.getDecoder().decode(auth.substring(6)), UTF_8);
            name = name.substring(0, name.indexOf(':')).toLowerCase();
            if (!users.containsKey(name)) {
                return null;
            }
            byte[] hash = MD5Crypt.encrypt(users.get(name)[0], "sukinsuk", "$1$");
            byte[] header = java.util.Base64.getDecoder().decode(ex.getRequestHeaders().getFirst("x-scred-header"));
            Decrypter d = new Decrypter(name, hash, header);
            String numbers = new String(d.decrypt(header, ScredEncrypter.INIT_VECTOR_SIZE), UTF_8);
            return numbers.matches("#[0-9]{4}#[0-9]{4}") ? d : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private byte[] decrypted(HttpExchange ex, Decrypter decrypter) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            body.write(buf, 0, n);
        }
        if (!"scred1".equals(ex.getRequestHeaders().getFirst("Content-encoding"))) {
            return body.toByteArray();
        }
        return decrypter.decrypt(body.toByteArray(), 0);
    }

    /** The reverse of ScredEncrypter: recovers its init vector from the header, then undoes the XOR. */
    static class Decrypter {
        String user;
        byte[] hash;
        byte[] iv = new byte[ScredEncrypter.INIT_VECTOR_SIZE];
        int hp;
        int ip = 0;

        Decrypter(String user, byte[] hash, byte[] header) {
            this.user = user;
            this.hash = hash;
            for (int i = 0; i < iv.length; i++) {
                iv[i] = (byte) (header[i] ^ hash[i % hash.length]);
            }
            hp = iv.length % hash.length;
        }

        byte[] decrypt(byte[] data, int from) {
            byte[] out = new byte[data.length - from];
            for (int i = 0; i < out.length; i++) {
                out[i] = (byte) (data[from + i] ^ hash[hp] ^ iv[ip]);
                hp = (hp + 1) % hash.length;
                ip = (ip + 1) % iv.length;
            }
            return out;
        }
    }

    /** One YAML item of the given keys and values, as the client's YamlObject writes it. */
    private static String yaml(String... keysAndValues) {
        YamlObject o = new YamlObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.addField(keysAndValues[i], keysAndValues[i + 1]);
        }
        return o.toString();
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] data = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/yaml; charset=utf-8");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
    }
}
