/*
 * Builds an LCDUI form that either lets the user enter a pool transaction (EDIT_MODE) or shows one
 * read-only, depending on the mode. In edit mode the indebted and currency choice groups depend on
 * the chosen pool. The form therefore reserves their slots by index, and rebuildForm replaces them
 * whenever the pool changes. The screen is its own command and item-state listener. Item changes
 * keep indebtedPpl and transactionCurrency in step with the choices, Back dismisses, and the
 * pool-change list is handled here. Other commands go to the caller's listener, which reads the
 * entered values back through the getters.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form for entering a new pool transaction (EDIT_MODE) or showing an existing one (any other mode).
 * It handles its own Back and pool-change commands and passes every other command to the listener
 * given.
 */
public class PoolTransactionScreen extends TransactionScreen implements
                                                    CommandListener,
                                                    ItemStateListener {

    Command changePoolCmd;
    Command cancelPoolChange;
    StringItem currentPoolItem;
    /**
     * Initial amount and description only; in edit mode the text fields hold the live values and
     * the getters read those instead.
     */
    String amount;
    String description;
    TextField amountWholeField;
    TextField amountDec;
    TextField descriptionField;
    TextField lentByField;
    ChoiceGroup currencyChoice;
    /**
     * Replaced by buildIndebtedChoice on every rebuild, so item-state events are compared against
     * the newest group held here.
     */
    ChoiceGroup indebted;
    Form transactionForm;
    CommandListener listener;
    Command backCmd;
    /**
     * The pools offered in the Change pool list; a selected list index maps straight into this
     * array.
     */
    Pool[] pools;
    Pool transactionPool;
    Person creditor;
    Person[] indebtedPpl;
    /**
     * Parallel to the indebted choice group: choice index i stands for poolMembers[i], which
     * itemStateChanged relies on.
     */
    Person[] poolMembers;
    /**
     * memberSelectionIdx and currencyIdx are form slots reserved in buildEditForm, so later
     * rebuilds can swap the choice groups in place with Form.set.
     */
    int memberSelectionIdx;
    int currencyIdx;
    /**
     * Null right after a pool change, which makes buildCurrencies fall back to the new pool's
     * default currency.
     */
    Currency transactionCurrency;
    /**
     * Parallel to currencyChoice: choice index i stands for currencies[i].
     */
    Currency[] currencies;
    PoolChangeListener poolChangeListener;
    PoolTransaction transaction;

    /**
     * Display a view of a pool transaction to add new information
     * to start from.
     */
    public PoolTransactionScreen(Display display, String title,
                                    Pool[] pools,
                                    Pool pool,
                                    Person lentBy,
                                    Currency defaultCurrency,
                                    CommandListener listener) {
        // A new transaction starts with no indebted people, an empty amount and description, and
        // EDIT_MODE.
        this(display,
             title,
             null,
             pools,
             pool,
             lentBy,
             new Person[0],
             "",
             defaultCurrency,
             "",
             EDIT_MODE,
             listener);
    }

    /**
     * Create a screen that allows editing or viewing a PoolTransaction.
     */
    public PoolTransactionScreen(Display display,
                                String title,
                                String errorMessage,
                                Pool[] pools,
                                Pool pool,
                                Person lentBy,
                                Person[] indebted,
                                String amount,
                                Currency defaultCurrency,
                                String description,
                                int mode,
                                CommandListener listener) {

        // All fields are assigned before either build method runs, because both read them to fill
        // in the form.
        super(display, mode);
        this.listener = listener;
        this.pools = pools;
        transactionPool = pool;
        this.creditor = lentBy;
        this.indebtedPpl = indebted;
        this.amount = amount;
        transactionCurrency = defaultCurrency;
        this.description = description;

        transactionForm = new Form(title);
        poolChangeListener = null;
        setDisplayable(transactionForm);

        // Error message
        if(errorMessage != null)
            transactionForm.append(errorMessage + "\n\n");

        // EDIT_MODE edits, any other mode views
        if(mode == EDIT_MODE)
            buildEditForm();
        else
            buildViewForm();

        // Back is created here but only appears once setDismissable(true) adds it; the constructor
        // never adds it itself.
        backCmd = new Command("Back", Command.BACK, 1);

        transactionForm.setItemStateListener(this);
        transactionForm.setCommandListener(this);
    }

    public PoolTransactionScreen(Display display, String title,
                                 Pool[] pools,
                                 PoolTransaction transaction,
                                 int mode, CommandListener listener) {
        // The transaction's stored data error is passed as the error message, which the form shows
        // above the fields when it is not null.
        this(display,
             title,
             transaction.getDataError(),
             pools,
             transaction.getPool(),
             transaction.getLentBy(),
             transaction.getIndebted(),
             transaction.getAmount(),
             transaction.getCurrency(),
             transaction.getDescription(),
             mode, listener);
    }

    /**
     * Read-only layout: every value is a StringItem followed by blank lines, and neither Change
     * pool nor Store is added, so the pool cannot be changed from this form.
     */
    public void buildViewForm() {

        currentPoolItem = new StringItem("Pool: ",
                transactionPool.toString() + "\n\n");
        transactionForm.append(currentPoolItem);

        // Creditor:
        StringItem creditorItem = new StringItem("Creditor: ",
                    creditor.getName() + "\n\n");
        transactionForm.append(creditorItem);

        // Indebted:
        String indebtedAsString = "";
        String separator = "";
        for(int i = 0; i < indebtedPpl.length; i++) {
            // Indebted people use Person's string form joined by ", ", so two people show as
            // "first, second".
            indebtedAsString += separator + indebtedPpl[i];
            separator = ", ";
        }
        StringItem indebtedItem = new StringItem("Indebted: ",
            indebtedAsString + "\n\n");
        transactionForm.append(indebtedItem);

        // Amount
        StringItem amountItem = new StringItem("Amount: ",
            amount + " " + transactionCurrency + "\n\n");
        transactionForm.append(amountItem);

        // Description
        StringItem descriptionItem = new StringItem("Description: ",
            description);
        transactionForm.append(descriptionItem);
    }

    /**
     * Adds or removes Back, whose BACK type makes commandAction call dismiss().
     */
    public void setDismissable(boolean dismissable) {
        if(dismissable)
            transactionForm.addCommand(backCmd);
        else
            transactionForm.removeCommand(backCmd);
    }

    /**
     * The indebted group and a "CURRENCIES" string appended here are placeholders. Their indexes
     * are kept, and rebuildForm at the end replaces them with groups built from the current pool.
     * The amount fields must exist by then because buildCurrencies relabels them.
     */
    public void buildEditForm() {

        // Pool
        currentPoolItem = new StringItem("Pool: ",
                transactionPool.toString());
        transactionForm.append(currentPoolItem);
        changePoolCmd = new Command("Change pool",
                Command.ITEM, 4);
        transactionForm.addCommand(changePoolCmd);

        // Creditor
        lentByField = new TextField("Creditor:",
                                    creditor.getName(),
                                    32,
                                    TextField.ANY);
        transactionForm.append(lentByField);

        // Indebted selections
        indebted = new ChoiceGroup("Indebted:", ChoiceGroup.MULTIPLE);
        memberSelectionIdx = transactionForm.append(indebted);

        // Amount
        // Format that into a whole number part and decimals
        String[] splitResult = Util.split(amount, ".");
        Debug.println("Split length: " + splitResult.length);
        String wholePart = (splitResult.length == 0) ? "" : splitResult[0];
        String decPart = (splitResult.length == 2) ? splitResult[1] : "";
        Debug.println("Build amount fields");
        // NUMERIC fields take no decimal point, which is why whole and sub-unit parts are entered
        // separately; the whole part holds at most 6 characters and the decimals at most 3.
        amountWholeField = new TextField("Amount (" +
                                         transactionCurrency.getBriefName() + "):",
                                          wholePart,
                                          6,
                                          TextField.NUMERIC);
        amountDec = new TextField("Amount (" +
                                  transactionCurrency.getSubName() + "):",
                                  decPart,
                                  3,
                                  TextField.NUMERIC);
        transactionForm.append(amountWholeField);
        transactionForm.append(amountDec);

        // Description
        descriptionField = new TextField("Description:",
                                       description,
                                       128,
                                       TextField.ANY);
        transactionForm.append(descriptionField);

        transactionForm.setItemStateListener(this);

        // currencies:
        currencyIdx = transactionForm.append("CURRENCIES");

        // Store is not handled by this class, so commandAction forwards it to the caller's
        // listener.
        transactionForm.addCommand(new Command("Store",
                    Command.OK, 1));

        rebuildForm();
    }

    /**
     * Set a listener interested in changes to the currently selected
     * pool.
     */
    public void setPoolListener(PoolChangeListener listener) {
        poolChangeListener = listener;
    }

    /**
     * Graphical work involved with selecting currencies.
     */
    private void buildCurrencies() {

        currencies = transactionPool.getCurrencies();
        currencyChoice = new ChoiceGroup(
                                    "Currency:",
                                    ChoiceGroup.EXCLUSIVE);
        Debug.println("Length of currencies: " + currencies.length);
        // Selects the currency equal to transactionCurrency, or the pool default when that is
        // null; if none matches, the EXCLUSIVE group keeps its first element selected, so the
        // pool's first currency is used.
        for(int i = 0; i < currencies.length; i++) {
            
            Debug.println("Handle currency: " + currencies[i]);
            currencyChoice.append(currencies[i].getSymbol(), null);
            if(transactionCurrency != null) {
                if(currencies[i].equals(transactionCurrency))
                    currencyChoice.setSelectedIndex(i, true);
            } else {
                if(currencies[i].equals(
                    transactionPool.getDefaultCurrency()))
                    currencyChoice.setSelectedIndex(i, true);
            }
        }
        // The chosen currency is written back and both amount labels follow it, showing its brief
        // and sub-unit names.
        int selectedIdx = currencyChoice.getSelectedIndex();
        transactionCurrency =
            currencies[selectedIdx];
        amountWholeField.setLabel("Amount (" +
                                  transactionCurrency.getBriefName() +
                                  "):");
        amountDec.setLabel("Amount (" +
                           transactionCurrency.getSubName() +
                           "):");
        // Replaces whatever sits in the reserved slot: first the "CURRENCIES" placeholder, later
        // the previous currency group.
        transactionForm.set(currencyIdx, currencyChoice);
        Debug.println("Finished currencies");
    }

    private void buildIndebtedChoice() {
        indebted = new ChoiceGroup("Indebted:",
            ChoiceGroup.MULTIPLE);
        // Used as a set: keys are the currently indebted people, the "" values carry nothing, and
        // lookups go through Person's hashCode and equals.
        Hashtable selected = new Hashtable();
        Debug.println("Number of indebted: " + indebtedPpl.length);
        for(int i = 0; i < indebtedPpl.length; i++) {
            selected.put(indebtedPpl[i], "");
        }
        poolMembers = transactionPool.getMembers();
        Debug.println("Number of pool members: " + poolMembers.length);
        // Each pool member becomes choice index i and is preselected if already indebted, so
        // anyone not in the current pool drops out of the selection.
        for(int i = 0; i < poolMembers.length; i++) {
            indebted.append(poolMembers[i].getName(), null);
            if(selected.containsKey(poolMembers[i])) {
                indebted.setSelectedIndex(i, true);
            }
        }

        // Swaps the new group into the reserved slot; the indebted field now points to it, so
        // itemStateChanged recognises its events.
        transactionForm.set(memberSelectionIdx, indebted);

        Debug.println("Indebted built");
    }

    public void itemStateChanged(Item item) {
        // Rebuilds indebtedPpl from scratch on each change: selected indexes map to poolMembers,
        // so ticking choices 0 and 2 gives the first and third members.
        if(item == indebted) {
            Vector indebtedVec = new Vector();
            for(int i = 0; i < indebted.size(); i++) {
                if(indebted.isSelected(i))
                    indebtedVec.addElement(poolMembers[i]);
            }
            indebtedPpl = new Person[indebtedVec.size()];
            Util.vectorToArray(indebtedVec, indebtedPpl);
        } else if(item == currencyChoice) {
            int selectedIdx = currencyChoice.getSelectedIndex();
            transactionCurrency = currencies[selectedIdx];
            amountWholeField.setLabel("Amount (" +
                                      transactionCurrency.getBriefName() +
                                      "):");
            amountDec.setLabel("Amount (" +
                               transactionCurrency.getSubName() +
                               "):");
        }
    }

    /**
     * The pool item text must match a pool's name exactly, because the Change pool list preselects
     * by comparing against it; the indebted group then needs transactionPool's members, and the
     * currency group needs the amount fields.
     */
    private void rebuildForm() {
        currentPoolItem.setText(transactionPool.toString());

        buildIndebtedChoice();
        buildCurrencies();
    }

    public Person[] getIndebted() {
        return indebtedPpl;
    }

    public Currency getCurrency() {
        return transactionCurrency;
    }

    public Form getForm() { return transactionForm; }

    public Pool getTransactionPool() {
        return transactionPool;
    }

    /**
     * The creditor is free text resolved by name on each call, so a bad name surfaces here as
     * PersonValueException rather than while editing.
     */
    public Person getLentBy() throws PersonValueException {
        return Person.getPersonByName(lentByField.getString());
    }

    /**
     * An empty whole part becomes "0". A single decimal digit is padded to "05", so whole "3" and
     * decimals "5" give "3.05".
     */
    public String getAmount() {
        String wholePart = amountWholeField.getString();
        String decPart = amountDec.getString();

        if(wholePart.length() == 0)
            wholePart = "0";

        Debug.println("Length of decimals: " + decPart.length());
        // Two or three decimal digits are kept as typed: whole "3" and decimals "50" give "3.50";
        // with no decimals the result is the whole part alone, such as "7".
        if(decPart.length() != 0) {
            if(decPart.length() == 1)
                decPart = "0" + decPart;
            Debug.println("Decimals: " + decPart);
            return wholePart + "." + decPart;
        }
        return wholePart;
    }

    /**
     * Empties both amount fields, which getAmount then reads back as "0".
     */
    public void clearAmount() {
        amountWholeField.setString("");
        amountDec.setString("");
    }

    public String getDescription() {
        return descriptionField.getString();
    }

    public void setDescription(String description) {
        descriptionField.setString(description);
    }

    /**
     * Back-type commands are checked first; Cancel on the pool list has CANCEL type, so it reaches
     * its own branch.
     */
    public void commandAction(Command cmd, Displayable d) {
        Display display = getDisplay();
        if(cmd.getCommandType() == Command.BACK)
            dismiss();
        else if(cmd == changePoolCmd) {
            // Choosing an entry in this implicit list fires List.SELECT_COMMAND back into this
            // method; the current pool is preselected by matching its name against the pool item
            // text.
            List chooseOne = new List("Select Pool", List.IMPLICIT);
            String currentStrVal = currentPoolItem.getText();
            for(int i = 0; i < pools.length; i++) {
                chooseOne.append(pools[i].toString(), null);
                if(pools[i].toString().equals(currentStrVal))
                    chooseOne.setSelectedIndex(i, true);
            }
            cancelPoolChange = new Command(
                "Cancel", Command.CANCEL, 1);
            chooseOne.addCommand(cancelPoolChange);
            chooseOne.setCommandListener(this);
            display.setCurrent(chooseOne);
        } else if(cmd == cancelPoolChange) {
            display.setCurrent(transactionForm);
        } else if (cmd == List.SELECT_COMMAND) {
            // d is the pool list here, and its selected index maps straight into pools.
            int selected = ((List)d).getSelectedIndex();
            transactionPool = pools[selected];
            if(poolChangeListener != null)
                poolChangeListener.poolChange(transactionPool);
            // Clearing the currency makes buildCurrencies pick the new pool's default instead of
            // keeping the old choice.
            transactionCurrency = null;

            rebuildForm();
            // The indebted are those of the new pool still selected.
            itemStateChanged(indebted);

            display.setCurrent(transactionForm);
        } else {
            // Every other command, such as Store, goes to the caller's listener with the
            // displayable it came from.
            listener.commandAction(cmd, d);
        }
    }
}
