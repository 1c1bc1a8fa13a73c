/*
 * Keeps one Person per lower-cased name in a static table and persists the logged-in person in the
 * record store "currentPerson". setCurrentPerson writes the name, password and hash records and
 * caches the object. getCurrentPerson returns that cache or rebuilds the person from the records,
 * using the hash or the password depending on ScredAPIConnection.useEncryption(). Equality and
 * hashing go by the lower-cased name.
 */
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/*
 * A Person is identified by its name.
 *
 * Persons are obtained through getPersonByName, which
 * keeps one instance per normalised name, so the person
 * state is tied to that shared object.
 */
public class Person {
    /**
     * Keyed by lower-cased name; each value is the single shared Person for that name, kept for
     * the life of the class.
     */
    private static Hashtable people = new Hashtable();
    /**
     * Cache of the stored current person; null makes the next getCurrentPerson read the store
     * again.
     */
    private static Person currentPerson = null;

    private String name;
    private String passwd;
    private byte[] passwdHash;

    /**
     * Check if current poolist store is set
     */
    public static boolean isCurrentPersonSet() throws RecordStoreException {
        RecordStore currentPersonRS;
        try {
            // Opened without creating it, so a missing store gives false instead of leaving an
            // empty store behind.
            currentPersonRS = RecordStore.openRecordStore("currentPerson",
                false);
        } catch (RecordStoreNotFoundException e) {
            return false;
        }
        try {
            // Name and password are the minimum getCurrentPerson needs, so a store with only one
            // record counts as unset.
            if (currentPersonRS.getNumRecords() >= 2) {
                return true;
            } else {
                return false;
            }
        } finally {
            currentPersonRS.closeRecordStore();
        }
    }

    /**
     * Get current poolist by looking in store for name and password
     */
    public static Person getCurrentPerson() throws
            RecordStoreException,
            ScredException {
        if (currentPerson != null) {
            return currentPerson;
        }
        String name;
        String passwd;
        RecordStore currentPersonRS = RecordStore.
                openRecordStore("currentPerson", false);
        try {
            if (currentPersonRS.getNumRecords() < 2) {
                Debug.println("Bad person store");
                throw new ScredException("Current person store corrupt");
            }
            Debug.println("Get person info from store");
            // Records 1, 2 and 3 hold name, password and hash, in the order setCurrentPerson adds
            // them to a freshly created store.
            byte[] nameRecord = currentPersonRS.getRecord(1);
            Debug.println("Got name record");
            name = new String(nameRecord);
            Debug.println("Name: " + name);
            byte[] passwdRecord = currentPersonRS.getRecord(2);
            // An empty password record, as setCurrentPerson writes for a person without one, comes
            // back from RMS as null, so it becomes an empty string here.
            if (passwdRecord == null) {
                passwd = "";
            } else {
                passwd = new String(passwdRecord);
            }
            Debug.println("Set up Person object");

            // This local shadows the static cache, which is only assigned once every check below
            // has passed.
            Person currentPerson;
            try {
                currentPerson = getPersonByName(name);
            } catch (PersonValueException e) {
                throw new ScredException("Invalid person name: empty");
            }

            if (ScredAPIConnection.useEncryption()) {
                // Exactly three records means a hash record exists; it is used as is, and no plain
                // password is set on the object here.
                if (currentPersonRS.getNumRecords() == 3) {
                    Debug.println("User's hashed password found.");
                    currentPerson.setPasswdHash(currentPersonRS.getRecord(3));
                } else {
                    if (passwd.length() == 0) {
                        throw new ScredException("No password or hashed " +
                        "password set for stored current user.");
                    }

                    currentPerson.setPasswd(passwd);
                }
            } else {
                if (passwd.length() == 0) {
                    throw new ScredException("No password set " +
                    "for stored current user.");
                }

                currentPerson.setPasswd(passwd);
            }
            Person.currentPerson = currentPerson;
            return currentPerson;
        } finally {
            currentPersonRS.closeRecordStore();
        }
    }

    /**
     * Set current person by setting store values
     */
    public static void setCurrentPerson(Person p) throws
            RecordStoreException,
            PersonException {
        try {
            // Deleting first makes the new store number its records from 1, which the fixed IDs
            // read by getCurrentPerson rely on.
            RecordStore.deleteRecordStore("currentPerson");
        } catch (RecordStoreNotFoundException e) {
            //ok;
        }
        // Cleared before writing, so if a write fails the cache does not point at a person whose
        // records are incomplete.
        currentPerson = null;

        RecordStore currentPersonRS = RecordStore.openRecordStore("currentPerson", true);
        try {
            byte[] data = p.getName().getBytes();
            currentPersonRS.addRecord(data, 0, data.length);

            if (p.hasPasswd()) {
                data = p.getPasswd().getBytes();
            } else {
                // Empty placeholder records keep the password at ID 2 and the hash at ID 3 even
                // when a value is missing.
                data = "".getBytes();
            }
            currentPersonRS.addRecord(data, 0, data.length);

            if (p.hasPasswdHash()) {
                data = p.getPasswdHash();
            } else {
                data = "".getBytes();
            }
            currentPersonRS.addRecord(data, 0, data.length);

            currentPerson = p;
        } finally {
            currentPersonRS.closeRecordStore();
        }
    }

    /**
     * Reset the current person store
     */
    public static void resetCurrentPerson() throws RecordStoreException {
        // The cache is cleared before the delete, so it is dropped even when the store is missing
        // and the delete throws.
        currentPerson = null;
        RecordStore.deleteRecordStore("currentPerson");
    }

    /**
     * Get the Person for a name, creating it on first use.
     */
    public static Person getPersonByName(String name) throws PersonValueException {
        // Example: "Ann" and "ANN" both map to key "ann"; the first call creates a Person named
        // "Ann", and the second returns that same object with the first spelling.
        String normalisedName = getNormalisedName(name);
        if (normalisedName.length() == 0) {
            throw new PersonValueException("Invalid name");
        }
        if (people.containsKey(normalisedName)) {
            return (Person) people.get(normalisedName);
        } else {
            Person person = new Person(name);
            people.put(normalisedName, person);
            return person;
        }
    }

    public static String getNormalisedName(String name) {
        return name.toLowerCase();
    }

    private Person(String name) {
        this.name = name;
        passwd = null;
    }

    /**
     * @throws PersonException if no password
     */
    public String getPasswd() throws PersonException {
        if (passwd == null) {
            throw new PersonException("Person does not have password");
        }
        return passwd;
    }

    public boolean hasPasswd() {
        if (passwd == null) {
            return false;
        } else {
            return true;
        }
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
        setPasswdHash(passwd);
    }

    /**
     * @throws PersonException if no hashed password
     */
    public byte[] getPasswdHash() throws PersonException {
        if (passwdHash == null) {
            throw new PersonException("No hashed password");
        }
        return passwdHash;
    }

    public boolean hasPasswdHash() {
        if (passwdHash == null) {
            return false;
        } else {
            return true;
        }
    }

    public void setPasswdHash(String passwd) {
        //set consitent across sessions..
        String entropy = "sukinsuk";
        // The salt and "$1$" prefix are fixed, so passwd is the only input that varies between
        // calls.
        passwdHash = MD5Crypt.encrypt(passwd, entropy, "$1$");
        Debug.println("Password hash MD5Crypt computed");
    }

    /**
     * Stores the bytes without touching passwd, so a person loaded this way can have a hash but no
     * password.
     */
    public void setPasswdHash(byte[] passwdHash) {
        this.passwdHash = passwdHash;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public String getNormalisedName() {
        return getNormalisedName(name);
    }

    /**
     * Resolving the name through getPersonByName adds it to the shared table if it was unknown; an
     * empty name gives false instead of an exception.
     */
    public boolean equals(String name) {
        try {
            return name != null && equals(getPersonByName(name));
        } catch (PersonValueException e) {
            return false;
        }
    }

    public boolean equals(Object obj) {
        try {
            // A non-Person argument is rejected by catching the failed cast; null passes the cast
            // and is caught by the null check.
            Person person = (Person) obj;
            return person != null && getNormalisedName().equals(person.getNormalisedName());
        } catch (ClassCastException e) {
            return false;
        }
    }

    public int hashCode() {
        return getNormalisedName().hashCode();
    }
}
