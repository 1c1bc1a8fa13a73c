/*
 * Drives the MIDlet through a Phone running in MicroEmulator against a ScredServer on a loopback
 * port, one test per menu job, and checks both the screens shown and the record stores left
 * behind. Each test gets a fresh server and a phone whose record stores are wiped, so no test sees
 * another's data. The helpers expect the Pool Transaction screen to be current when called. They
 * fire commands by label and then wait on screen titles, because the MIDlet answers on its own
 * threads. Tests that stop or replace the server reassign the field, so teardown stops whichever
 * server is current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static javax.microedition.lcdui.Phone.records;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Phone;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * One test for each job of the MIDlet, started where the user starts it, against the server
 * stand-in on a free loopback port.
 */
public class JobsTest {
    /**
     * Port 0 lets the server take a free port. apiUrl reads the real port back, so a test that
     * restarts the server must reuse that port or give the phone a new URL.
     */
    ScredServer server;
    Phone phone;

    @Before
    public void start() throws Exception {
        server = new ScredServer("stubs/scred-data.txt", 0);
        // The Phone constructor wipes MicroEmulator's record store folder before starting the
        // MIDlet, so every test begins at the login screen with nothing stored.
        phone = new Phone(apiUrl());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Built from the live port on each call, so after a test replaces the server it must call this
     * again to get the matching address.
     */
    String apiUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/api/0.9";
    }

    /**
     * Only fills the fields and fires OK. The caller waits for the screen that follows, which
     * differs on success, on a bad password and on a network failure.
     */
    void login(String user, String password) throws Exception {
        phone.type("Username:", user);
        phone.type("Password:", password);
        phone.command("OK");
    }

    /**
     * Waits for the login screen first because the MIDlet shows it asynchronously after start, and
     * ends on Pool Transaction with Flat 12 as the current pool.
     */
    void loginAlice() throws Exception {
        phone.waitFor("Scred Login");
        login("alice", "secret");
        phone.waitFor("Pool Transaction");
    }

    void changePool(String pool) throws Exception {
        phone.command("Change pool");
        phone.waitFor("Select Pool");
        phone.select(pool);
        phone.waitFor("Pool Transaction");
    }

    /**
     * Always stores 12 krone 50 ore, so the amount is 12.50 NOK while Flat 12 is current. The
     * Transaction Added alert must be gone before the form can be used again.
     */
    void storePoolTransaction(String description, String... indebted) throws Exception {
        phone.choose("Indebted:", indebted);
        phone.type("Amount (krone):", "12");
        phone.type("Amount (ore):", "50");
        phone.type("Description:", description);
        phone.command("Store");
        phone.waitFor("Transaction Added");
        phone.waitFor("Pool Transaction");
    }

    /**
     * Sets no creditor, so the form's default creditor is kept, and types only krone, giving 7
     * NOK. Going Back returns to Pool Transaction so callers can go on with the menu.
     */
    void storeDirect(String indebted, String description) throws Exception {
        phone.command("Direct Scred");
        phone.waitFor("Direct Scred");
        phone.type("Indebted:", indebted);
        phone.type("Amount (krone):", "7");
        phone.type("Description:", description);
        phone.command("Store");
        phone.waitFor("Transaction Added");
        phone.waitFor("Direct Scred");
        phone.command("Back");
        phone.waitFor("Pool Transaction");
    }

    /**
     * The alert text must match exactly. OK returns to the form with its entries kept, which later
     * steps rely on when they change only one field.
     */
    void badInput(String message) throws Exception {
        phone.waitFor("Bad Input Value");
        assertEquals(message, phone.text());
        phone.command("OK");
    }

    @Test
    public void firstLogin() throws Exception {
        phone.waitFor("Scred Login");
        // Kept so the server can be started again on the same port, since the phone still holds
        // the URL built from it.
        int port = server.getPort();
        server.stop();
        login("alice", "secret");
        phone.waitFor("Network Error");
        phone.command("OK");
        phone.waitFor("Scred Login");
        // After the Network Error the user is back at login, and a server on the old port makes
        // the same URL reachable again.
        server = new ScredServer("stubs/scred-data.txt", port);
        login("alice", "wrong");
        phone.waitFor("Invalid Login");
        assertTrue(phone.current() instanceof Alert);
        phone.command("OK");
        // A second screen titled Invalid Login follows the alert, and login types into its
        // Username and Password fields to retry.
        phone.waitFor("Invalid Login");
        login("alice", "secret");
        phone.waitFor("Pool Transaction");
        assertTrue(phone.text().startsWith("Pool: Flat 12\nCreditor:alice\nIndebted: [ ] alice [ ] bob [ ] carol\n"));
        // Pools are stored as name and currency joined by a section sign. Each pm- store holds a
        // pool's members, one per record. Each pc- store holds the pool's currencies as symbol,
        // units per whole, and the names of the whole and decimal parts.
        assertEquals(Arrays.asList("Flat 12\u00a7NOK", "Ski trip\u00a7EUR"), records("pools"));
        assertEquals(Arrays.asList("alice", "dave"), records("pm-Ski trip"));
        assertEquals(Arrays.asList("NOK,100,krone,ore", "EUR,100,euro,cent"), records("pc-Flat 12"));
        assertEquals(4, records("currencies").size());
        assertEquals(Arrays.asList("NOK"), records("pref-defCurrency"));
    }

    @Test
    public void startWithStoredUser() throws Exception {
        loginAlice();
        server.stop();
        // With the server stopped, the restart still reaches Pool Transaction, so a stored user
        // and stored pools let the MIDlet start without the network.
        phone = phone.restart(apiUrl());
        phone.waitFor("Pool Transaction");
        assertTrue(phone.text().startsWith("Pool: Flat 12\nCreditor:alice\n"));
        // A pool's members to fetch again, and the password changed on the server: log in anew.
        RecordStore.deleteRecordStore("pm-Flat 12");
        // The new server takes a new free port, so the restart below passes a fresh apiUrl. Index
        // 0 of a users entry is the password.
        server = new ScredServer("stubs/scred-data.txt", 0);
        server.users.get("alice")[0] = "newpw";
        phone = phone.restart(apiUrl());
        // The missing pool members make the MIDlet contact the server, which now refuses the
        // stored password. The screen is waited for by its exact title, Invalid login, which
        // differs from the Invalid Login alert.
        phone.waitFor("Invalid login");
        login("alice", "newpw");
        phone.waitFor("Pool Transaction");
    }

    @Test
    public void addPoolTransaction() throws Exception {
        loginAlice();
        // The checks run in this order: indebted, then amount, then description, so each Store
        // below fails on the next unfilled field.
        phone.choose("Currency:", "EUR");
        phone.command("Store");
        badInput("No indebted people selected.");
        phone.choose("Indebted:", "bob", "carol");
        phone.type("Amount (euro):", "12");
        // A three-digit decimal part is refused even though its value, 50, is below the 100 cents
        // of a euro.
        phone.type("Amount (cent):", "050");
        phone.command("Store");
        badInput("Decimal part '050' of amount is invalid for currency 'EUR'.");
        // In the separate cent field a single 5 counts as 05 cents, giving 12.05 in the stored
        // record below.
        phone.type("Amount (cent):", "5");
        phone.command("Store");
        badInput("Empty description");
        phone.type("Description:", "Dinner");
        phone.command("Store");
        phone.waitFor("Transaction Added");
        String stored = records("transactions").get(0);
        // A pool transaction record joins pool, creditor, comma-separated indebted, amount and
        // currency with section signs. Whatever lies between currency and description is not
        // compared.
        assertTrue(stored, stored.startsWith("Flat 12\u00a7alice\u00a7bob,carol\u00a712.05\u00a7EUR\u00a7"));
        assertTrue(stored, stored.endsWith("\u00a7Dinner\u00a7false\u00a7"));
        // Storing also writes the currency used into the pool's lc- store.
        assertEquals(Arrays.asList("EUR"), records("lc-Flat 12"));
    }

    @Test
    public void changePool() throws Exception {
        loginAlice();
        // Bob is chosen in Flat 12 and a pool change is cancelled first. After the real switch,
        // the new pool's form starts with nobody indebted, which the final Store proves.
        phone.choose("Indebted:", "bob");
        phone.command("Change pool");
        phone.waitFor("Select Pool");
        phone.command("Cancel");
        phone.waitFor("Pool Transaction");
        changePool("Ski trip");
        assertTrue(phone.text(), phone.text().startsWith("Pool: Ski trip\nCreditor:alice\nIndebted: [ ] alice [ ] dave\n"));
        // Ski trip has EUR as its only currency, and it comes preselected.
        assertTrue(phone.text(), phone.text().endsWith("Currency: [x] EUR\n"));
        // The chosen pool is written to the currentPool store.
        assertEquals(Arrays.asList("Ski trip"), records("currentPool"));
        phone.type("Amount (euro):", "30");
        phone.type("Description:", "Lift");
        phone.command("Store");
        badInput("No indebted people selected.");
    }

    @Test
    public void directScred() throws Exception {
        loginAlice();
        phone.command("Direct Scred");
        phone.waitFor("Direct Scred");
        phone.type("Indebted:", "bob");
        phone.type("Amount (krone):", "7");
        phone.command("Store");
        badInput("Empty description");
        phone.type("Description:", "Taxi");
        // The creditor is only checked at Store. The current user must be the creditor or among
        // the indebted, so carol as creditor with bob indebted is refused.
        phone.type("Creditor:", "carol");
        phone.command("Store");
        badInput("You must be either the creditor or indebted");
        phone.type("Creditor:", "alice");
        phone.command("Change currency");
        phone.waitFor("Select Currency");
        phone.select("EUR");
        phone.waitFor("Direct Scred");
        phone.command("Store");
        phone.waitFor("Transaction Added");
        // Direct transactions are stored as key {value} pairs, with synchronised false until a
        // sync succeeds.
        String stored = records("direct_transactions").get(0);
        for (String part : new String[] {"creditor {alice}", "indebted {bob}", "amount {7}", "currency {EUR}",
                                         "description {Taxi}", "synchronised {false}"}) {
            assertTrue(stored, stored.contains(part));
        }
    }

    /** Stores a pool transaction and a direct one the server refuses, and syncs them. */
    void syncTwo() throws Exception {
        storePoolTransaction("Dinner", "bob");
        // zed is not a user on the server, so this transaction is refused at sync while the pool
        // transaction is accepted.
        storeDirect("zed", "Taxi");
        phone.command("Sync transactions");
        phone.waitFor("Sync Complete");
        assertEquals("Transactions transferred: 1\n\nTransactions errors: 1\n\nA transaction had bad data. "
                     + "Select 'Edit transactions' to check it and fix problems.\n\n"
                     + "Delete successfully synced transactions from device?\n", phone.text());
    }

    @Test
    public void manageTransactions() throws Exception {
        loginAlice();
        syncTwo();
        // Keep leaves the synced Dinner on the device, which the list below needs.
        phone.command("Keep");
        phone.waitFor("Pool Transaction");
        phone.command("Manage transactions");
        phone.waitFor("Select Transaction");
        // Each entry shows its description, its kind and a sync status.
        assertEquals("Dinner (pool: Flat 12, synced)\nTaxi (Direct Scred, sync error)\n", phone.text());
        phone.select("Dinner");
        phone.waitFor("Transaction");
        assertEquals("Pool: Flat 12\n\n\nCreditor: alice\n\n\nIndebted: bob\n\n\nAmount: 12.50 NOK\n\n\n"
                     + "Description: Dinner\n", phone.text());
        phone.command("Back");
        phone.waitFor("Select Transaction");
        phone.select("Taxi");
        // A direct transaction opens in its edit form, headed by the stored error, while the pool
        // transaction above opens only a read-only view.
        phone.waitFor("Direct Scred");
        assertTrue(phone.text().startsWith("Transaction error: Unknown user 'zed'.\n"));
        phone.type("Indebted:", "");
        phone.command("Store");
        phone.waitFor("Bad Input Value");
        assertEquals("Empty indebted field", phone.text());
        phone.command("OK");
        phone.waitFor("Direct Scred");
        phone.type("Indebted:", "bob");
        phone.command("Store");
        // A successful store clears the error, so the list no longer marks Taxi.
        phone.waitFor("Transaction Stored");
        phone.command("OK");
        phone.waitFor("Select Transaction");
        assertEquals("Dinner (pool: Flat 12, synced)\nTaxi (Direct Scred)\n", phone.text());
        phone.select("Taxi");
        phone.waitFor("Direct Scred");
        phone.command("Back");
        phone.waitFor("Select Transaction");
        // select left Taxi as the list's selected entry, so after coming Back, Delete acts on it.
        phone.command("Delete");
        phone.waitFor("Delete Item?");
        phone.command("Ok");
        phone.waitFor("Select Transaction");
        assertEquals("Dinner (pool: Flat 12, synced)\n", phone.text());
    }

    @Test
    public void syncTransactions() throws Exception {
        loginAlice();
        phone.command("Sync transactions");
        // With nothing stored, sync shows an alert instead of contacting the server.
        phone.waitFor("No Transactions");
        phone.command("OK");
        phone.waitFor("Pool Transaction");
        syncTwo();
        // The server records only the accepted pool transaction, as text that includes its date.
        assertEquals(1, server.recorded.size());
        assertTrue(server.recorded.get(0), server.recorded.get(0).matches(
            "pool Flat 12: alice paid 12.50 NOK for 'Dinner' on \\d+-\\d+-\\d+; owes: bob"));
        // Delete removes only synced transactions. The pool store ends empty and the refused
        // direct transaction stays, carrying the server's error.
        phone.command("Delete");
        phone.waitFor("Removed Synced Transaction");
        assertEquals(0, records("transactions").size());
        String refused = records("direct_transactions").get(0);
        assertTrue(refused, refused.contains("error {Unknown user 'zed'.}"));
    }

    @Test
    public void totals() throws Exception {
        loginAlice();
        phone.command("Totals");
        phone.waitFor("Totals From Stored");
        assertEquals("No transactions stored.\n", phone.text());
        phone.command("OK");
        phone.waitFor("Pool Transaction");
        storePoolTransaction("Dinner", "alice", "bob", "carol");
        storeDirect("bob", "Taxi");
        phone.command("Totals");
        phone.waitFor("Totals From Stored");
        String totals = phone.text();
        // Worked: 12.50 NOK split three ways gives 1250/3 = 416 ore each. Alice gets 12.50 - 4.16
        // = 8.34, plus 7 from bob's direct debt, making 15.34. Bob owes 4.16 + 7 = 11.16 and carol
        // owes 4.16. The two ore lost to truncation stay in alice's credit.
        assertTrue(totals, totals.contains("alice:\n\nNOK: 15.34\n\n"));
        assertTrue(totals, totals.contains("bob:\n\nNOK: -11.16\n\n"));
        assertTrue(totals, totals.contains("carol:\n\nNOK: -4.16\n\n"));
    }

    @Test
    public void refreshPools() throws Exception {
        loginAlice();
        changePool("Ski trip");
        phone.choose("Indebted:", "dave");
        phone.type("Amount (euro):", "30");
        phone.type("Description:", "Lift");
        phone.command("Store");
        phone.waitFor("Transaction Added");
        phone.waitFor("Pool Transaction");
        // With alice removed from Ski trip on the server, the refresh drops that pool locally, and
        // the stored Lift transaction names a pool the phone no longer has.
        server.pools.get("Ski trip").members.remove("alice");
        phone.command("Refresh pools");
        phone.waitFor("Pool Transaction");
        assertEquals(Arrays.asList("Flat 12\u00a7NOK"), records("pools"));
        phone.command("Totals");
        // Totals meets that transaction and offers its deletion. Delete removes it from the
        // transactions store.
        phone.waitFor("Pool Does Not Exist");
        assertTrue(phone.text().contains("pool 'Ski trip'"));
        phone.command("Delete");
        phone.waitFor("Removed bad transaction");
        assertEquals(0, records("transactions").size());
    }

    @Test
    public void deleteTransactions() throws Exception {
        loginAlice();
        storePoolTransaction("Dinner", "bob");
        storeDirect("bob", "Taxi");
        phone.command("Delete transactions");
        phone.waitFor("Empty Transactions?");
        phone.command("Cancel");
        phone.waitFor("Pool Transaction");
        assertEquals(1, records("transactions").size());
        phone.command("Delete transactions");
        phone.waitFor("Empty Transactions?");
        phone.command("Ok");
        phone.waitFor("Pool Transaction");
        // Confirming removes both stores outright rather than only emptying them.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("transactions"));
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("direct_transactions"));
    }

    @Test
    public void updatePassword() throws Exception {
        loginAlice();
        // The password is changed on the server only, so the old one typed below is refused.
        server.users.get("alice")[0] = "newpw";
        phone.command("Update password");
        phone.waitFor("Update password");
        assertTrue(phone.text().contains("Username: alice\n"));
        phone.type("Password:", "secret");
        phone.command("OK");
        // As at first login, the alert is followed by a login screen with the same title, where
        // the new password is typed.
        phone.waitFor("Invalid Login");
        phone.command("OK");
        phone.waitFor("Invalid Login");
        login("alice", "newpw");
        phone.waitFor("Pool Transaction");
        // The third record of currentPerson holds the MD5Crypt hash of the password with the salt
        // and prefix given here, not the plain text.
        assertEquals(new String(MD5Crypt.encrypt("newpw", "sukinsuk", "$1$")), records("currentPerson").get(2));
    }

    @Test
    public void changeUser() throws Exception {
        loginAlice();
        storePoolTransaction("Dinner", "bob");
        phone.command("Change user");
        phone.waitFor("Scred Login");
        phone.command("Cancel");
        phone.waitFor("Pool Transaction");
        phone.command("Change user");
        phone.waitFor("Scred Login");
        // A users entry is the password, then the default currency. Erin has no pools, so her
        // login ends on No Pools.
        server.users.put("erin", new String[] {"erinpw", "EUR"});
        login("erin", "erinpw");
        phone.waitFor("No Pools");
        // The new user replaces alice in currentPerson, her stored transactions are dropped, and
        // the default currency comes from erin's entry.
        assertEquals(Arrays.asList("erin"), records("currentPerson").subList(0, 1));
        assertEquals(0, records("transactions").size());
        assertEquals(Arrays.asList("EUR"), records("pref-defCurrency"));
    }

    @Test
    public void about() throws Exception {
        loginAlice();
        phone.command("About Scred");
        phone.waitFor("About Scred");
        assertTrue(phone.text(), phone.text().startsWith("The Scred j2me mobile client is at version 1.0.0."));
    }

    @Test
    public void resetData() throws Exception {
        loginAlice();
        phone.command("Reset data");
        phone.waitFor("Reset?");
        phone.command("Cancel");
        phone.waitFor("Pool Transaction");
        phone.command("Reset data");
        phone.waitFor("Reset?");
        phone.command("Ok");
        phone.waitFor("Launcher");
        // RecordStore.listRecordStores returns null when no store exists, so null means every
        // store was deleted.
        assertEquals(null, RecordStore.listRecordStores());
    }

    @Test
    public void exit() throws Exception {
        loginAlice();
        phone.command("Exit");
        phone.waitFor("Launcher");
        // Exit keeps the logged-in user in currentPerson, which is what lets a later start skip
        // login, as startWithStoredUser checks.
        assertEquals(Arrays.asList("alice"), records("currentPerson").subList(0, 1));
    }
}
