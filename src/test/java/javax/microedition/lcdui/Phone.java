package javax.microedition.lcdui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: runs the MIDlet in MicroEmulator with no window, and
 * works its screens as a user would: commands are fired through the screen's own listener, as
 * its soft keys and menu do. In this package for Displayable's getCommands and getCommandListener.
 */
public class Phone {
    private final Common emulator;

    /** The MIDlet started on a phone with no record stores. */
    public Phone(String apiUrl) throws Exception {
        // wipe runs as an argument to this(...), before the other constructor; its boolean only
        // picks that constructor.
        this(apiUrl, wipe(new File(System.getProperty("user.home"), ".microemulator")));
    }

    private Phone(String apiUrl, boolean started) throws Exception {
        // A copy of the JAD with API-URL pointing at the test server, where the MIDlet reads its
        // URL.
        File jad = File.createTempFile("scred", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(Paths.get("ScredClient.jad")), UTF_8);
        Files.write(jad.toPath(), text.replaceAll("API-URL: .*", "API-URL: " + apiUrl).getBytes(UTF_8));
        // The HTTP adapter serves the MIDlet's connections; its classes come from the build
        // output.
        emulator = emulator("--impl", "MicroEmuHttpAdapter", "--appclasspath", "target/classes",
                            "--propertiesjad", jad.getPath(), "ScredClient");
        emulator.initMIDlet(true);
    }

    /** The MIDlet started anew on the same record stores, as a later start of the phone's. */
    public Phone restart(String apiUrl) throws Exception {
        // No wipe here, so the record stores of the last run stay.
        return new Phone(apiUrl, true);
    }

    /**
     * Deletes the files below the folder: MicroEmulator keeps its record stores in
     * user.home/.microemulator, which the build points into target.
     */
    public static boolean wipe(File folder) {
        // Only the folder's contents go; the folder itself stays.
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            wipe(files[i]);
            files[i].delete();
        }
        return false;
    }

    /**
     * A MicroEmulator with record stores in files, as the phone's start has them (its memory
     * stores do not count nested opens); with no more arguments, no MIDlet.
     */
    public static Common emulator(String... more) throws Exception {
        // Headless keeps its Common in a private field; reflection takes it so nothing opens a
        // window.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(new Headless());
        ArrayList<String> args = new ArrayList<String>(Arrays.asList("--quiet"));
        args.addAll(Arrays.asList(more));
        common.initParams(args, new DeviceEntry("Default device", null,
                                                "org/microemu/device/default/device.xml", true, false),
                          J2SEDevice.class);
        // Registered and initialised here so RecordStore calls reach this emulator even where no
        // MIDlet runs.
        MIDletBridge.setMicroEmulator(common);
        common.getRecordStoreManager().init(common);
        return common;
    }

    public Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Waits for the screen of that title and returns it. */
    public Displayable waitFor(String title) throws InterruptedException {
        Displayable d = null;
        // Polls every 20 ms for up to 10 seconds; the title must match exactly.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            d = current();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
        }
        fail("Expected '" + title + "', showing '" + (d == null ? null : d.getTitle()) + "': " + text());
        return null;
    }

    /** Fires the command of that label on the current screen; on an alert, waits for it to go. */
    public void command(String label) throws InterruptedException {
        Displayable d = current();
        for (Object o : d.getCommands()) {
            Command c = (Command) o;
            if (c.getLabel().equals(label)) {
                (d.getCommandListener() != null ? d.getCommandListener() : Alert.defaultListener).commandAction(c, d);
                // Waiting for the alert to go keeps the next waitFor from matching it where the
                // following screen has the same title.
                for (long end = System.currentTimeMillis() + 10000; d instanceof Alert && current() == d
                         && System.currentTimeMillis() < end; Thread.sleep(20)) {
                }
                return;
            }
        }
        fail("No command '" + label + "' on '" + d.getTitle() + "'");
    }

    /** Picks the entry of the current list, as fire does on it. */
    public void select(String entry) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            // Prefix match, so entries with a state suffix can be named by description; the first
            // match wins.
            if (list.getString(i).startsWith(entry)) {
                list.setSelectedIndex(i, true);
                // Firing SELECT_COMMAND is what an implicit list does on select.
                list.getCommandListener().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("No entry '" + entry + "' in " + text());
    }

    public Item item(String label) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        fail("No item '" + label + "' on '" + form.getTitle() + "'");
        return null;
    }

    public void type(String label, String text) {
        ((TextField) item(label)).setString(text);
    }

    /** Sets the choices of that group to the entries given and tells the form. */
    public void choose(String label, String... entries) {
        ChoiceGroup group = (ChoiceGroup) item(label);
        for (int i = 0; i < group.size(); i++) {
            // Entries not named are cleared, so the group ends with exactly those given.
            group.setSelectedIndex(i, Arrays.asList(entries).contains(group.getString(i)));
        }
        // Tells the form's item state listener, which hears nothing of a programmatic change.
        group.notifyStateChanged();
    }

    /** The text the current screen shows, one line an item or entry. */
    public String text() {
        Displayable d = current();
        StringBuilder out = new StringBuilder();
        if (d instanceof Alert) {
            out.append(((Alert) d).getString());
        } else if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                out.append(((List) d).getString(i)).append('\n');
            }
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                out.append(item.getLabel() == null ? "" : item.getLabel());
                if (item instanceof StringItem) {
                    out.append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    out.append(((TextField) item).getString());
                } else if (item instanceof ChoiceGroup) {
                    for (int k = 0; k < ((ChoiceGroup) item).size(); k++) {
                        // Each choice as " [x] " or " [ ] " then its text, all on the item's line.
                        out.append(((ChoiceGroup) item).isSelected(k) ? " [x] " : " [ ] ").append(((ChoiceGroup) item).getString(k));
                    }
                }
                out.append('\n');
            }
        }
        return out.toString();
    }

    /** The records of that store as text, in record id order; none where there is no store. */
    public static java.util.List<String> records(String store) throws Exception {
        java.util.List<String> out = new ArrayList<String>();
        RecordStore rs;
        try {
            // Opened with false, so reading never creates a store.
            rs = RecordStore.openRecordStore(store, false);
        } catch (RecordStoreNotFoundException e) {
            return out;
        }
        // Record ids start at 1; deleted ones are skipped, and a null record reads as "".
        for (int id = 1; id < rs.getNextRecordID(); id++) {
            try {
                byte[] data = rs.getRecord(id);
                out.add(data == null ? "" : new String(data, UTF_8));
            } catch (javax.microedition.rms.InvalidRecordIDException deleted) {
                // a deleted record
            }
        }
        rs.closeRecordStore();
        return out;
    }
}
