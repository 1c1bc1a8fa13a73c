/*
 * Checks the client's classes directly, without the MIDlet: transaction input checks, storage and
 * read-back, YAML and key-value text, money arithmetic, currencies and the API connection. Before
 * each test the record store folder is wiped, an emulator with file record stores is started and
 * alice becomes the current person. Pools are built by writing the same record stores the sync
 * writes, then calling Pool.refreshPools. Input rules are checked through the exact
 * ScredFieldError messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Phone;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, through the classes themselves, with record stores in files. */
public class RulesTest {
    /**
     * A fixed time, so stored dates and the date read back compare exactly.
     */
    static final Date DATE = new Date(1234567890000L); // 2009-02-13
    Person alice;
    Person bob;
    Person carol;
    Currency nok;

    /**
     * Unlike Runnable, run may throw checked exceptions, so the constructors under test can be
     * passed to refused as lambdas.
     */
    interface Step {
        void run() throws Exception;
    }

    @Before
    public void start() throws Exception {
        // Phone.emulator with no arguments starts no MIDlet, but it sets up the file-backed record
        // stores that the RecordStore calls below need.
        Phone.wipe(new File(System.getProperty("user.home"), ".microemulator"));
        Phone.emulator();
        alice = Person.getPersonByName("alice");
        bob = Person.getPersonByName("bob");
        carol = Person.getPersonByName("carol");
        // The direct transaction checks below pass or fail according to whether alice, the current
        // person, is a party.
        Person.setCurrentPerson(alice);
        nok = new Currency("NOK", 100);
    }

    /**
     * Opens the store, creating it if absent, appends one record and closes it. Ids grow in the
     * order records are added, so members and currencies read back in the order given. The bytes
     * use the platform's default charset.
     */
    static void add(String store, String record) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.addRecord(record.getBytes(), 0, record.getBytes().length);
        rs.closeRecordStore();
    }

    /** A pool as MyDataSynchroniser stores it, with NOK as its currency. */
    static Pool pool(String name, String... members) throws Exception {
        // Members go one per record into pm-name, and the currency into pc-name as symbol, units
        // per whole, and the names of the whole and decimal parts. The refresh is needed before
        // getPoolByName can find the new pool.
        add("pools", name + "\u00a7NOK");
        for (String member : members) {
            add("pm-" + name, member);
        }
        add("pc-" + name, "NOK,100,krone,ore");
        Pool.refreshPools();
        return Pool.getPoolByName(name);
    }

    /**
     * fail throws AssertionError, which is not a ScredFieldError, so an accepted input surfaces as
     * a failure instead of being caught here.
     */
    static void refused(String message, Step step) throws Exception {
        try {
            step.run();
            fail("Accepted, where '" + message + "' was expected");
        } catch (ScredFieldError e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void poolTransactionChecks() throws Exception {
        Pool flat = pool("Flat 12", "alice", "bob");
        Person[] bobOnly = {bob};
        // Each case breaks one rule with the other arguments valid, so each message is tied to its
        // own rule.
        refused("User name 'carol' from 'Lent by' field is not a member of the pool 'Flat 12'.",
                () -> new PoolTransaction(flat, carol, bobOnly, "1", nok, DATE, "Dinner"));
        refused("No indebted people selected.",
                () -> new PoolTransaction(flat, alice, new Person[0], "1", nok, DATE, "Dinner"));
        // A lone indebted person equal to the lender is refused. Below, alice lending with alice
        // and bob indebted is accepted.
        refused("Cannot have only one indebted person if it matches the person lending.",
                () -> new PoolTransaction(flat, bob, bobOnly, "1", nok, DATE, "Dinner"));
        refused("Empty amount.", () -> new PoolTransaction(flat, alice, bobOnly, "", nok, DATE, "Dinner"));
        // A comma is not a decimal point, so 1,5 is not a number.
        refused("Amount was not a valid number",
                () -> new PoolTransaction(flat, alice, bobOnly, "1,5", nok, DATE, "Dinner"));
        refused("Two many decimal points in amount.",
                () -> new PoolTransaction(flat, alice, bobOnly, "1.2.3", nok, DATE, "Dinner"));
        // With 100 ore to the krone, a decimal part of 100 is out of range.
        refused("Decimal part '100' of amount is invalid for currency 'NOK'.",
                () -> new PoolTransaction(flat, alice, bobOnly, "1.100", nok, DATE, "Dinner"));
        refused("Empty description", () -> new PoolTransaction(flat, alice, bobOnly, "1.99", nok, DATE, ""));
        // Accepted: the creditor is looked up as Alice, the lender is among the indebted beside
        // another person, and the amount 12. has an empty decimal part.
        new PoolTransaction(flat, Person.getPersonByName("Alice"), new Person[] {alice, bob}, "12.", nok, DATE, "Dinner");
    }

    @Test
    public void directTransactionChecks() throws Exception {
        String[] bobOnly = {"bob"};
        refused("Empty creditor field", () -> new DirectTransaction("", bobOnly, "1", nok, DATE, "Taxi"));
        refused("Empty indebted field", () -> new DirectTransaction("alice", new String[] {""}, "1", nok, DATE, "Taxi"));
        refused("You must be either the creditor or indebted",
                () -> new DirectTransaction("carol", bobOnly, "1", nok, DATE, "Taxi"));
        refused("Empty amount", () -> new DirectTransaction("alice", bobOnly, "", nok, DATE, "Taxi"));
        // A minus sign makes the amount invalid here, though Money itself parses -3.50 further
        // down.
        refused("Amount was not a valid number", () -> new DirectTransaction("alice", bobOnly, "-1", nok, DATE, "Taxi"));
        refused("Two many decimal points in amount.",
                () -> new DirectTransaction("alice", bobOnly, "1..2", nok, DATE, "Taxi"));
        refused("Decimal part '100' of amount is invalid for currency 'NOK'.",
                () -> new DirectTransaction("alice", bobOnly, "1.100", nok, DATE, "Taxi"));
        refused("Empty description", () -> new DirectTransaction("alice", bobOnly, "1", nok, DATE, ""));
        // Bob may be creditor because alice, the current person, is the indebted one.
        new DirectTransaction("bob", new String[] {"alice"}, "3.5", nok, DATE, "Taxi");
    }

    @Test
    public void storedTransactionsReadBack() throws Exception {
        Pool flat = pool("Flat 12", "alice", "bob");
        PoolTransaction pt = new PoolTransaction(flat, alice, new Person[] {alice, bob}, "12.50", nok, DATE, "Dinner");
        pt.setDataError("Bad value");
        pt.store();
        DirectTransaction dt = new DirectTransaction("alice", new String[] {"bob"}, "7", nok, DATE, "Taxi ride");
        dt.synchronised(true);
        dt.setDataError("Unknown user 'zed'.");
        dt.store();
        // The second store of the same object leaves one record for it, as the count of two below
        // shows.
        dt.store();

        // Here the pool transaction comes back first and the direct one second, each with its
        // store id.
        Transaction[] all = Transaction.getStoredTransactions();
        assertEquals(2, all.length);
        PoolTransaction p = (PoolTransaction) all[0];
        assertEquals(pt.getStorageSerialisation(), p.getStorageSerialisation());
        assertEquals(pt.getStoreID(), p.getStoreID());
        DirectTransaction d = (DirectTransaction) all[1];
        // Every field of the direct transaction survives: the synced flag, the error text and the
        // exact time.
        assertEquals("alice bob 7 NOK Taxi ride true Unknown user 'zed'. " + DATE.getTime(),
                     d.getCreditor() + " " + d.getIndebted()[0] + " " + d.getAmount() + " " + d.getCurrency() + " "
                     + d.getDescription() + " " + d.isSynchronised() + " " + d.getDataError() + " " + d.getDate().getTime());
        // Deleting through the read-back object removes the stored record, since only one
        // transaction remains.
        d.delete();
        assertEquals(1, Transaction.getStoredTransactions().length);
    }

    @Test
    public void transactionOfLeftPool() throws Exception {
        PoolTransaction t = new PoolTransaction(pool("Ski trip", "alice", "dave"), alice,
                                                new Person[] {Person.getPersonByName("dave")}, "30", nok, DATE, "Lift");
        t.store();
        // Dropping the pools store and refreshing leaves the stored transaction naming a pool that
        // no longer exists.
        RecordStore.deleteRecordStore("pools");
        Pool.refreshPools();
        try {
            // The whole read then fails with PoolDoesNotExistException, which carries the pool
            // name, record id, description and synced flag of that transaction.
            Transaction.getStoredTransactions();
            fail();
        } catch (PoolDoesNotExistException e) {
            assertEquals("Ski trip", e.getPoolName());
            assertEquals(t.getStoreID(), e.getTransactionRecordID());
            assertEquals("Lift", e.getTransactionDescription());
            assertFalse(e.isTransactionSynced());
        }
    }

    @Test
    public void yaml() throws Exception {
        YamlObject sent = new PoolTransaction(pool("Flat 12", "alice", "bob"), alice, new Person[] {alice, bob},
                                              "12.50", nok, DATE, "Dinner").getYaml();
        // The YAML made for the server is parsed back with the client's own parser, giving one
        // object.
        YamlObject[] read = new YamlParser(sent.toString()).parse();
        assertEquals(1, read.length);
        assertEquals("12.50 NOK Dinner 2009-2-13", read[0].getField("value") + " " + read[0].getField("currency")
                     + " " + read[0].getField("description") + " " + read[0].getField("date"));
        Vector transfers = (Vector) read[0].children.get("transfers");
        String users = "";
        for (int i = 0; i < transfers.size(); i++) {
            YamlObject transfer = (YamlObject) transfers.elementAt(i);
            users += transfer.getField("user") + ":" + transfer.getField("type") + " ";
        }
        // Transfers hold one credit for the lender and one debit per indebted person, so alice,
        // being both, appears twice.
        assertEquals("alice:credit alice:debit bob:debit ", users);

        // Quoting keeps a colon inside a value and yields an empty string for '', and the leading
        // document marker is skipped.
        YamlObject[] list = new YamlParser("---\n- name: Flat 12\n  currency: NOK\n- name: 'Ski: trip'\n  currency: ''\n").parse();
        assertEquals(2, list.length);
        assertEquals("Ski: trip", list[1].getField("name"));
        assertEquals("", list[1].getField("currency"));
        // Empty input gives no objects rather than an error, while a list entry without a colon is
        // refused.
        assertEquals(0, new YamlParser("").parse().length);
        try {
            new YamlParser("- name\n").parse();
            fail();
        } catch (YamlException e) {
            assertEquals("Invalid Yaml data", e.getMessage());
        }
    }

    @Test
    public void keyValueList() throws Exception {
        KeyValueList list = new KeyValueList("creditor {alice} description {Taxi ride} amount {7}");
        // Values may hold spaces, quotes and dots, and they come back unchanged after toString and
        // a new parse.
        list.set("error", "Unknown user 'zed'.");
        KeyValueList back = new KeyValueList(list.toString());
        assertEquals("alice|Taxi ride|7|Unknown user 'zed'.", back.get("creditor") + "|" + back.get("description")
                     + "|" + back.get("amount") + "|" + back.get("error"));
        assertFalse(back.hasKey("indebted"));
        try {
            back.get("indebted");
            fail();
        } catch (MissingKeyException e) {
            assertEquals("Key value list does not contain key 'indebted'", e.getMessage());
        }
    }

    @Test
    public void moneyAndBalances() throws Exception {
        Currency eur = new Currency("EUR", 100);
        Money share = new Money("12.50", nok);
        // Worked: 1250 ore / 3 is 416 after truncation, so the share is 4.16, not 4.17.
        share.div(3);
        assertEquals("4.16", share.getValueString());
        MultiCurrencyBalance balance = new MultiCurrencyBalance();
        balance.addMoney(new Money("12.50", nok));
        balance.decreaseMoney(share);
        balance.decreaseMoney(new Money("7.05", eur));
        // Balances are kept per currency and never converted: NOK is 12.50 - 4.16 = 8.34, and EUR
        // holds only the debt of -7.05.
        Money[] totals = balance.getTotals();
        assertEquals(2, totals.length);
        // Keyed by symbol so the checks do not depend on the order getTotals returns.
        Hashtable bySymbol = new Hashtable();
        for (Money m : totals) {
            bySymbol.put(m.getCurrency().getSymbol(), m.getValueString());
        }
        assertEquals("8.34", bySymbol.get("NOK"));
        assertEquals("-7.05", bySymbol.get("EUR"));
        Money small = new Money("0", nok);
        // A result between zero and minus one keeps its sign: 0 - 16 ore prints as -0.16.
        small.decrease(new Money("0.16", nok));
        assertEquals("-0.16", small.getValueString());
        // getValue counts the smallest unit, and one decimal digit means tenths: 12.5 is 1250,
        // unlike the form's separate cent field, and -3.50 is -350.
        assertEquals(1250, new Money("12.5", nok).getValue());
        assertEquals(-350, new Money("-3.50", nok).getValue());
    }

    @Test
    public void resetCurrentPerson() throws Exception {
        assertEquals(alice, Person.getCurrentPerson());
        Person.resetCurrentPerson();
        try {
            // The current person is read from a record store that reset deletes, so the read fails
            // with RecordStoreNotFoundException.
            Person.getCurrentPerson();
            fail();
        } catch (RecordStoreNotFoundException e) {
            assertFalse(Person.isCurrentPersonSet());
        }
    }

    @Test
    public void currencies() throws Exception {
        // Records hold symbol, units per whole, full name, then the names of the whole and decimal
        // parts, added out of alphabetical order.
        add("currencies", "USD,100,US dollar,dollar,cent");
        add("currencies", "JPY,1,Japanese yen,yen,-");
        add("currencies", "AUD,100,Australian dollar,dollar,cent");
        Currency[] all = Currency.getCurrencies();
        for (int i = 1; i < all.length; i++) {
            // getCurrencies returns the currencies sorted strictly by symbol, whatever order they
            // were stored in.
            assertTrue(all[i - 1] + " before " + all[i], all[i - 1].getSymbol().compareTo(all[i].getSymbol()) < 0);
        }
        // JPY has 1 unit per whole, and its brief name is the record's fourth field.
        assertEquals(1, Currency.getBySymbol("JPY").pennyAmount());
        assertEquals("yen", Currency.getBySymbol("JPY").getBriefName());
        // A new Currency with the same symbol and units equals the stored one, even without the
        // names.
        assertEquals(new Currency("USD", 100), Currency.getBySymbol("USD"));
        // A record with too few fields makes the whole read fail.
        add("currencies", "XYZ");
        try {
            Currency.getCurrencies();
            fail();
        } catch (ScredException e) {
            assertEquals("Currency data corrupt", e.getMessage());
        }
    }

    @Test
    public void apiConnectionAnswers() throws Exception {
        ScredServer server = new ScredServer("stubs/scred-data.txt", 0);
        // The HTTP adapter the phone is started with through --impl is registered by hand, since
        // no MIDlet runs here.
        new MicroEmuHttpAdapter().registerImplementation(null);
        String url = "http://127.0.0.1:" + server.getPort() + "/api/0.9";
        try {
            // The connection authenticates with this value, and secret is alice's password in the
            // server data.
            alice.setPasswdHash("secret");
            ScredAPIConnection api = new ScredAPIConnection(url, alice);
            assertEquals("NOK", api.sendMsgGetYaml("profile")[0].getField("currency"));
            Hashtable params = new Hashtable();
            params.put("type", "automatic");
            try {
                api.sendMsg("submit_direct", params,
                            new DirectTransaction("alice", new String[] {"zed"}, "7", nok, DATE, "Taxi").getYaml());
                fail();
            } catch (ScredAPIException e) {
                assertEquals(400, e.getHTTPCode());
                assertEquals("Unknown user 'zed'.", e.getMessage());
            }
            try {
                // An unknown command answers 404, which surfaces as a plain ScredException, not a
                // ScredAPIException.
                api.sendMsg("nothing");
                fail();
            } catch (ScredException e) {
                assertFalse(e instanceof ScredAPIException);
                assertTrue(e.getMessage(), e.getMessage().startsWith("Scred server returned an error response. HTTP code: 404"));
            }
            alice.setPasswdHash("wrong");
            try {
                // A wrong password gives a ScredAPIException with code 401.
                new ScredAPIConnection(url, alice).sendMsg("profile");
                fail();
            } catch (ScredAPIException e) {
                assertEquals(401, e.getHTTPCode());
            }
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            server.stop();
        }
    }
}
