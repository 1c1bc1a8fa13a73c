/*
 * Acts as the MIDlet entry point and ties login, pool refresh, transaction entry and transaction
 * upload together through listener callbacks on this one object. The constructor picks the API
 * host from application properties and prepares a status screen. startApp writes the
 * storage-format record, then either shows a login screen or builds the connection and the main
 * screen. Login, the refresh command and a 500 reply start a MyDataSynchroniser whose outcome
 * arrives in myDataSyncComplete or myDataSyncException. Uploads report to transactionSyncComplete,
 * and dialog choices come back through dialogAction, with most paths returning to the shared
 * mainScr.
 */
import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ScredClient extends MIDlet implements CommandListener,
                                                   DialogListener,
                                                   LoginListener,
                                                   MyDataSyncListener,
                                                   FatalErrorCleaner,
                                                   TransactionSyncListener,
						   PoolChangeListener,
						   ScreenListener {
    /**
     * Set once from the MIDlet-Version property in the constructor; static so other classes can
     * read it through getVersion without holding this MIDlet.
     */
    private static String version;

    private Display display;  // The current display.
    private static Display midletDisplay; // The main display. We'll need this to share "display == Display.getDisplay(this)" with other classes
    private Displayable mainScr;    // The Main screen.

    private Command exitCommand;
    private Command okCommand;
    private Command totalCommand;
    private Command emptyCommand;
    private Command syncCommand;
    private Command myDataSyncCommand;
    private Command changePoolCmd;
    private Command resetCommand;
    private Command changeUserCommand;
    private Command editTransactionsCmd;
    private Command aboutCmd;
    private Command changePasswdCmd;
    private Command directCmd;

    private TextField lentBy;
    private TextField amount;
    private TextField description;

    private Currency[] currencies;
    private ProgressScreen syncProgressScreen;
    private Pool[] pools;

    private StringItem currentPoolItem;

    /**
     * Stays null until startApp finds a stored person or login succeeds; the commands that use it
     * are only attached by setupMainScreen, which runs after it is set.
     */
    private ScredAPIConnection apiConnection = null;
    private String apiHost;

    /**
     * Guards startApp so the platform calling it again after a pause does not redo initialisation;
     * it is cleared only when startApp gets through without an exception.
     */
    private boolean starting;
    private StatusScreen statusScreen;
    /**
     * Null when the user has no pools, because setupMainScreen then builds a NoPoolScreen instead.
     */
    PoolTransactionScreen poolTransactionScreen;
    /**
     * Kept so screenFinished can tell by identity whether a callback came from the direct-entry
     * screen; a new one is built each time directCmd is chosen.
     */
    DirectScreen directScreen;

    public static void setVersion(String version) {
	ScredClient.version = version;
    }

    public static String getVersion() {
	return version;
    }
    /**
     * Concatenated as text with the minor number into the storageVersion record, so 1 and 1 are
     * stored as the two bytes of "11".
     */
    private static final int STORE_FORMAT_MAJOR = 1;
    private static final int STORE_FORMAT_MINOR = 1;


    public static Display getDisplay() {
	return midletDisplay;
    }

    public ScredClient() {
	// Only the exact value "true" enables debug mode and the staging host; any other value or a
	// missing property gives the production host.
	String debug = this.getAppProperty("Debug");
	if (debug != null && debug.equals("true")) {
	    Debug.setDebug(true);
	    apiHost = "http://staging.service.example/api/0.9";
	} else {
	    Debug.setDebug(false);
	    apiHost = "http://www.service.example/api/0.9";
	}
	// API-URL, when present, replaces whichever host the Debug property picked.
	String apiURL = this.getAppProperty("API-URL");
	if (apiURL != null) {
	    apiHost = apiURL;
	}
	Debug.println("Debugging: " + debug);
    	setVersion(this.getAppProperty("MIDlet-Version"));

	display = Display.getDisplay(this);

	// Copied to a static so getDisplay can hand the same Display to classes that have no MIDlet
	// reference.
	midletDisplay = display;


	starting = true;
	// Built before startApp so the login, sync and 500-recovery paths can all show progress on it.
	statusScreen = new StatusScreen(display);
	statusScreen.setStatus("Loading");
    }

    protected void startApp() {
	if (!starting) {
	    return;
	}

	try {
	    // Record the storage format version, major and minor ("11")
	    RecordStore store = RecordStore.openRecordStore("storageVersion", true);
	    try {
		byte[] id = ("" + STORE_FORMAT_MAJOR + STORE_FORMAT_MINOR).getBytes();
		// A new store's first record gets ID 1, so later starts overwrite record 1 in place
		// instead of appending another copy.
		if (store.getNumRecords() == 0) {
		    store.addRecord(id, 0, id.length);
		} else {
		    store.setRecord(1, id, 0, id.length);
		}
	    } finally {
		// Closed in finally so a failed write does not leave the store open.
		store.closeRecordStore();
	    }

	    Debug.println("Check if a current person has been set?");

	    // With no stored person the main screen cannot be built, since the connection needs the
	    // person's credentials.
	    if (!Person.isCurrentPersonSet()) {
		LoginScreen loginScreen = new LoginScreen("Scred Login", display,
						      null, this, true, true);
		loginScreen.setCurrent();
	    } else {
		Debug.println("Main screen");
		
		Person p = Person.getCurrentPerson();
		Debug.println("Create connection");
		apiConnection = new ScredAPIConnection(apiHost, p);
		// Pool receives the connection before setupMainScreen asks it for the pool list.
		Pool.setAPIConnection(apiConnection);
		
		setupMainScreen();
	    }

	    // Skipped when any exception below is thrown, so starting stays true and a later startApp
	    // call tries again.
	    starting = false;
	} catch (RecordStoreException rse) {
		new FatalErrorScreen(display, "Error when reading or writing to application store. Possible corrupted data:\n\n" +
				     rse, this);
	} catch (PersonException pe) {
	    new FatalErrorScreen(display, "Error when handling person data:\n\n" + pe,
				 this);
	} catch (ScredAPIException e) {
	    System.err.println("API error: " + e);
	    // A 401 discards the stored person and asks for credentials again rather than ending the
	    // app.
	    if (e.getHTTPCode() == 401) {
		Debug.println("Not authorised. Try new login.");
		try {
		    Person.resetCurrentPerson();
		    LoginScreen loginScreen = new LoginScreen("Invalid login", display,
							      null, this, true, false);
		    loginScreen.setCurrent();
		} catch (RecordStoreException rse) {
		    new FatalErrorScreen(display, "Error when destroying an application store after" +
					 "authorisation error:\n\n" + e, this, false);

		}
	    } else if (e.getHTTPCode() == 500) {
		// A 500 is answered by refreshing the pool data; on success myDataSyncComplete calls
		// setupMainScreen again.
		try {
		    statusScreen.setCurrent();
		    MyDataSynchroniser mdSync = new MyDataSynchroniser(apiConnection,
								       statusScreen,
								       this);
		    mdSync.start();
		} catch (Exception e2) {
		    new FatalErrorScreen(display, "Unable to sync pools after a 500 code from server\n\n" + e,
					 this);
		}
	    } else {
		// Any other HTTP code is treated as fatal.
		new FatalErrorScreen(display, e.toString(),
				     this);
	    }
	} catch (ScredException se) {
	    new FatalErrorScreen(display, "Fatal Scred error:\n\n" + se, this);
	}
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // PoolChangeListener methods
    public void poolChange(Pool p) {
	// Persists the chosen pool as the current one; a store failure goes to the fatal screen with
	// reset set to true.
	try {
	    Pool.setCurrentPool(p);
	} catch (RecordStoreException rse) {
	    new FatalErrorScreen(display, "Record store error: " + rse, this, true);
	}
    }

    /**
     * Builds the main screen from the pool list and makes it current. With pools, the currency is
     * picked in order: the pool's last used currency, else its default, else its first currency.
     * For example, a pool with no last currency and default EUR starts on EUR. Commands are
     * recreated on every call, and commandAction compares against these fields by identity.
     */
    private void setupMainScreen() throws ScredException {
	ScredScreen startScr = null;
	try {
	    pools = Pool.getPools(apiConnection);
	    // An empty pool list gives a screen that carries only the menu commands.
	    if (pools.length == 0) {
		startScr = new NoPoolScreen(display, this);
	    } else {
		Debug.println("Get current pool");
		Pool p = Pool.getCurrentPool(apiConnection);
		Debug.println("Get default currency");

		Currency defCurr = null;

		if (p.hasLastCurrency()) {
		    defCurr = p.getLastCurrency();

		    Debug.println("Use last stored currency (" + defCurr + ") for pool");
		} else if (p.getDefaultCurrency() != null) {
		    Debug.println("Use pool default currency");
		    defCurr = p.getDefaultCurrency();
		} else {
		    // Pick the first currency in the pool
		    defCurr = p.getCurrencies()[0];
		}
		
		poolTransactionScreen = new PoolTransactionScreen(display, "Pool Transaction", pools, p,
								  Person.getCurrentPerson(),
								  defCurr,
								  this);
		poolTransactionScreen.setPoolListener(this);
		    
		startScr = poolTransactionScreen;
	    }

	    // In MIDP a lower priority number marks a more important command, so Direct Scred (2)
	    // ranks above Reset data (50).
	    directCmd = new Command("Direct Scred", Command.SCREEN, 2);
	    editTransactionsCmd = new Command("Manage transactions", Command.SCREEN, 5);
	    syncCommand = new Command("Sync transactions", Command.SCREEN, 7);
	    totalCommand = new Command("Totals", Command.SCREEN, 9);
	    exitCommand = new Command("Exit", Command.EXIT, 10);
	    myDataSyncCommand = new Command("Refresh pools", Command.SCREEN, 13);
	    emptyCommand = new Command("Delete transactions", Command.SCREEN, 18);
	    changePasswdCmd = new Command("Update password", Command.SCREEN, 19);
	    changeUserCommand = new Command("Change user", Command.SCREEN, 20);
	    aboutCmd = new Command("About Scred", Command.HELP, 30);
	    resetCommand = new Command("Reset data", Command.SCREEN, 50);
	    
	    startScr.addCommand(exitCommand);
	    startScr.addCommand(totalCommand);
	    startScr.addCommand(syncCommand);
	    startScr.addCommand(editTransactionsCmd);
	    startScr.addCommand(emptyCommand);
	    startScr.addCommand(directCmd);
	    startScr.addCommand(myDataSyncCommand);
	    startScr.addCommand(changePasswdCmd);
	    startScr.addCommand(changeUserCommand);
	    startScr.addCommand(aboutCmd);
	    startScr.addCommand(resetCommand);
	    
	    // Stored because most handlers and alerts return to this displayable when they finish.
	    mainScr = startScr.getDisplayable();
	    display.setCurrent(mainScr);
	} catch (PoolDoesNotExistException pdnee) {
	    // Store and data-corruption errors pass true as the last argument, while the network and
	    // YAML cases below pass false.
	    new FatalErrorScreen(display, "Pool does not exist: " + pdnee,
				 this, true);
	} catch (PoolCorruptError pe) {
	    new FatalErrorScreen(display, "Data corruption error: " + pe,
				 this, true);
	} catch (RecordStoreException rse) {
	    new FatalErrorScreen(display, "Record store error: " + rse,
				 this, true);
	} catch (IOException ioe) {
	    new FatalErrorScreen(display, "Network error: " + ioe,
				 this, false);
	} catch (YamlException ye) {
	    new FatalErrorScreen(display, "Malformed YAML from server: " + ye,
				 this, false);
	} catch (ScredAPIException e) {
	    // Left to the caller, which handles 401 and 500 without resetting the data.
	    throw e;
	} catch (Exception e) {
	    new FatalErrorScreen(display, "Fatal application error: " + e,
				 this, true);
	}
    }

    /**
     * Reports an upload result and offers to delete what was sent. A RecordStoreException ends in
     * the fatal screen; otherwise a message is built. For example, 3 sent, 1 error and no
     * exception give "Transactions transferred: 3", "Transactions errors: 1", the bad-data hint,
     * and then a Delete/Keep question. A 401 instead clears the person and returns early to a
     * login screen, so no dialog appears.
     */
    public void transactionSyncComplete(int nTransactions,
					Transaction[] syncedTransactions,
					int nTransactionErrors, Exception e) {
	
	if (e != null && e instanceof RecordStoreException) {
	    new FatalErrorScreen(display, "Unable to read transaction information from record store: " +
				 e, this);
	} else {
	    // Any other exception is read only after the record-store check above.
	    String message = "Transactions transferred: " + nTransactions + "\n\n";
	    if (nTransactionErrors != 0) {
		message += "Transactions errors: " + nTransactionErrors + "\n\n";
	    }
	    if (e != null) { // There was an error of some kind
		message += "Synchronisation failed:\n";
		if (e instanceof IOException) {
		    message += "Network error. Try again later or check phone connection settings.";
		} else if (e instanceof ScredAPIException &&
			   ((ScredAPIException)e).getHTTPCode() == 401) {
		    try {
			Person.resetCurrentPerson();
			LoginScreen loginScreen = new LoginScreen("Invalid login", display,
								  null, this, true, false);
			loginScreen.setCurrent();
			return;
		    } catch (RecordStoreException rse) {
			new FatalErrorScreen(display, "Error when destroying an application store after" +
					     "authorisation error:\n\n" + e, this, false);
		    }
		} else {
		    // Unknown error
		    message += "Failure reason:\n" + e.getMessage();
		}
	    } else {
		// Bad-data hints appear only when the sync itself raised no exception.
		if (nTransactionErrors == 1) {
		    message += "A transaction had bad data. " +
			"Select 'Edit transactions' to check it and fix problems.";
		} else if (nTransactionErrors > 0) {
		    message += "Some transactions had bad data. " +
			"Select 'Edit transactions' to check them and fix problems.";
		}
	    }

	    DialogOption[] dOptions;
	    // The delete question is asked only when something was sent; otherwise there is just an OK
	    // option.
	    if (nTransactions > 0) {
		message += "\n\nDelete successfully synced transactions from device?";
		dOptions = new DialogOption [] {
		    new DialogOption("Delete", Command.OK),
			new DialogOption("Keep", Command.CANCEL)
			};
	    } else {
		dOptions = new DialogOption [] {
		    new DialogOption("OK", Command.OK)
		};
	    }

	    // The ID "xferSyncComplete" and the synced array let dialogAction find and delete exactly
	    // these transactions when OK is chosen.
	    new Dialog(display, this, "xferSyncComplete",
		       "Sync Complete", message, dOptions, syncedTransactions);
	}
    }

    /**
     * Deletes every record store when reset is true, then ends the MIDlet.
     */
    public void fatalErrorCleanup(boolean reset) {
	if (reset) {
	    resetData();
	}
	destroyApp(true);
	notifyDestroyed();
    }

    /**
     * Handles a failed pool refresh. A 401 clears the person, where a missing store is ignored,
     * and shows an alert followed by the login screen. A network error shows an alert that waits
     * for dismissal and then restores the screen the status screen replaced. Every other error is
     * fatal.
     */
    public void myDataSyncException(Exception e) {
	if (e instanceof ScredAPIException) {
	    if (((ScredAPIException)e).getHTTPCode() == 401) {
		try {
		    try {
			Person.resetCurrentPerson();
		    } catch (RecordStoreNotFoundException rsnfe) {
			// This error can be ignored
		    }
		    LoginScreen loginScreen = new LoginScreen("Invalid Login", display,
							      null, this, true, false);
		    Alert alert = new Alert("Invalid Login", "Username or password was incorrect. Please try again.",
					    null, AlertType.ERROR);
		    // The two-argument setCurrent shows the alert first and moves to the login screen once
		    // it is dismissed.
		    display.setCurrent(alert, loginScreen.getScreen());
		} catch (RecordStoreException rse) {
		    new FatalErrorScreen(display, "Unable to destroy current person RecordStore after unauthorisation error:\n\n" + rse, this);
		}
	    } else {
		new FatalErrorScreen(display, e.toString(),
				     this);
	    }
	} else if (e instanceof IOException) {
	    // Restore previous screen
	    Displayable prevScreen = statusScreen.getOldDisplayable();
	    Alert alert = new Alert("Network Error", "A networking error occurred while trying to " +
				    "refresh the pool information. The error was:\n\n" + e,
				    null, AlertType.ERROR);
	    alert.setTimeout(Alert.FOREVER);
	    display.setCurrent(alert, prevScreen);
	} else {
	    new FatalErrorScreen(display, "My Data sync error: " + e.toString(),
				 this);
	}
	
    }

    /**
     * Rebuilds the main screen from the freshly fetched pools; it is called after login, after a
     * 500 recovery and after the refresh command.
     */
    public void myDataSyncComplete() {
	try {
	    setupMainScreen();
	} catch (ScredException se) {
	    new FatalErrorScreen(display, "Internal Scred error when setting up main screen\n\n" + se,
				 this);
	}
    }

    // ScreenListener method
    public void screenFinished(ScredScreen scrScreen, Command cmd) {
	try {
	    if (scrScreen == directScreen && cmd.getCommandType() == Command.OK) {
		DirectScreen ds = (DirectScreen)scrScreen;

		DirectTransaction dt = new DirectTransaction(ds.getCreditor(), ds.getIndebted(), ds.getAmount(),
							     ds.getCurrency(), new Date(System.currentTimeMillis()),
							     directScreen.getDescription());
		dt.store();
		
		// Only description and amount are cleared, so the parties and currency stay selected for
		// the next entry.
		ds.setDescription(""); // Resetting description field
		ds.clearAmount();
		
		Alert confirmAlert = new Alert("Transaction Added", "The debt was successfully registered.",
					       null, AlertType.CONFIRMATION);
		confirmAlert.setTimeout(1500); // ms
		// With no next displayable, the alert times out after 1.5 seconds back to the current
		// direct screen, so entry can continue.
		display.setCurrent(confirmAlert);
	    } else {
		// Go back to initial screen
		display.setCurrent(mainScr);
	    }
	} catch (ScredFieldError sfe) {
	    Alert alert = new Alert("Bad Input Value", sfe.getMessage(),
				    null, AlertType.ERROR);
	    alert.setTimeout(Alert.FOREVER);
	    display.setCurrent(alert);
	} catch (RecordStoreException rse) {
	    new FatalErrorScreen(display, "Error storing transaction: " +
				 rse, this);
	} catch (ScredException se) {
	    new FatalErrorScreen(display, "Internal Scred error: " +	se,
				 this);
	}
    }
    /**
     * Any error a screen reports is handled as fatal.
     */
    public void screenError(ScredScreen scrScreen, Exception e) {
	new FatalErrorScreen(display, "Internal Scred error: " + e,
			     this);
    }

    /**
     * A null username ends the MIDlet. Otherwise the password is set as a hash or as plain text,
     * depending on whether the connection uses encryption. All data is optionally wiped, the
     * person is saved as current, and the pool data is refreshed.
     */
    public void login(String username, String passwd, boolean reset) {
	if (username == null) {
	    destroyApp(false);
	    notifyDestroyed();
	} else {
	    try {
		statusScreen.setCurrent();
		Person p = Person.getPersonByName(username);
		if (ScredAPIConnection.useEncryption()) {
		    p.setPasswdHash(passwd);
		} else {
		    p.setPasswd(passwd);
		}
		// The wipe runs before setCurrentPerson, because resetData deletes every record store and
		// would otherwise remove the newly saved person.
		if (reset) {
		    resetData();
		}
		Person.setCurrentPerson(p);
		// The connection is rebuilt so later requests use the new credentials.
		apiConnection = new ScredAPIConnection(apiHost, p); // Need to re-initialise with username and password information

		statusScreen.setCurrent();
		MyDataSynchroniser mdSync = new MyDataSynchroniser(apiConnection,
								   statusScreen,
								   this);
		mdSync.start();
	    } catch (RecordStoreException rse) {
		new FatalErrorScreen(display, "Error when reading or writing to application store. Possible corrupted data:\n\n" +
				     rse, this);
	    } catch (PersonException pe) {
		new FatalErrorScreen(display, "Error when reading or writing to application store. Possible corrupted data:\n\n" +
				     pe, this);
	    }
	}
    }
    
    /**
     * Dispatches menu commands. Any command of type OK is taken as a new pool transaction from
     * poolTransactionScreen; the other commands are matched by identity against the fields set in
     * setupMainScreen. Input and pool errors become alerts that return to mainScr, store and API
     * errors become fatal screens, and a 401 only clears the stored person.
     */
    public void commandAction(Command c, Displayable d) {
	String commandText;
	// Holds the OK and Cancel labels for the reset and empty-transactions confirmation dialogs.
	String[] resetAlts = new String[2];

	try {
	    if (c.getCommandType() == Command.OK) {
		Debug.println("New transaction");
		Pool p = poolTransactionScreen.getTransactionPool();
		PoolTransaction transaction =
		    new PoolTransaction(p,
					poolTransactionScreen.getLentBy(),
					poolTransactionScreen.getIndebted(),
					poolTransactionScreen.getAmount(),
					poolTransactionScreen.getCurrency(),
					new Date(System.currentTimeMillis()),
					poolTransactionScreen.getDescription());
		Debug.println("Store transaction");
		transaction.store();

		// Remembered on the pool so the next setupMainScreen preselects this currency.
		p.setLastCurrency(poolTransactionScreen.getCurrency());

		// Description and amount are cleared after saving so the next debt starts with blank
		// fields.
		poolTransactionScreen.setDescription(""); // Resetting description field
		poolTransactionScreen.clearAmount();

		Alert confirmAlert = new Alert("Transaction Added", "The debt was successfully registered.",
					       null, AlertType.CONFIRMATION);
		confirmAlert.setTimeout(1500); // ms
		display.setCurrent(confirmAlert);
	    } else if (c == exitCommand) {
		destroyApp(false);
		notifyDestroyed();
	    } else if (c == directCmd) {
		// Starts from the currency in Preferences, not the pool's currency.
		directScreen = new DirectScreen(display, null, Preferences.getDefaultCurrency(),
						"", ScredScreen.ADD_MODE, this);
		display.setCurrent(directScreen.getDisplayable());
	    } else if (c == changeUserCommand) {
		Debug.println("Current display: " + display.getCurrent());
		LoginScreen loginScreen =
		    new LoginScreen("Scred Login",
				    "Changing user will reset all currently stored " +
				    "data. Select 'Cancel' if in doubt.", display,
				    display.getCurrent(), this, false, true);
		loginScreen.setCurrent();
	    } else if (c == changePasswdCmd) {
		LoginScreen loginScreen =
		    new LoginScreen("Update password", "For when your service.example password " +
				    "has changed.", display, display.getCurrent(), this, false, false);
		// The username is fixed to the current person, so only the password can change.
		loginScreen.setStaticUsername(Person.getCurrentPerson().getName());
		loginScreen.setCurrent();
	    } else if (c == aboutCmd) {
		String debug = Debug.isDebugging() ? " (debug)" : "";
		Alert alert =
		    new Alert("About Scred", "The Scred j2me mobile client is at version " + getVersion() + debug +
			      ". Scred is a tool for managing money in groups. See " +
			      "http://www.service.example/ for more info.", null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	    } else if (c == resetCommand) {
		resetAlts[0] = "Ok";
		resetAlts[1] = "Cancel";
		// dialogAction recognises this dialog by its title "Reset?", so the title text must stay
		// identical.
		new Dialog(display, this, "Reset?", "This action will remove all recorded data, including " +
			   "all transactions, and cannot be undone. Application will exit after reset. Are " +
			   "you sure?", resetAlts);
	    } else if (c == myDataSyncCommand) {
		statusScreen.setCurrent();
		MyDataSynchroniser mdSync = new MyDataSynchroniser(apiConnection,
								   statusScreen,
								   this);
		mdSync.start();
	    } else if (c == editTransactionsCmd) {
		new ListTransactionsScreen(display, apiConnection, pools, mainScr, this);
	    } else if (c == syncCommand) {
		// With nothing stored, an info alert returns to mainScr. Otherwise the progress screen is
		// sized to the transaction count, and the synchroniser reports back through
		// transactionSyncComplete.
		Transaction[] transactions = Transaction.getStoredTransactions();
		
		if (transactions.length == 0) {
		    Alert alert =
			new Alert("No Transactions", "There were no transactions stored to synchronise" +
				  " with server.", null, AlertType.INFO);
		    display.setCurrent(alert, mainScr);
		} else {
		    ProgressScreen progressScreen =
			new ProgressScreen(display, "Synchronise", "Scred is " +
					   "synchronising transactions to server", transactions.length);
		    
		    progressScreen.show();
		    
		    TransactionSynchroniser syncher = new
			TransactionSynchroniser(apiConnection, transactions, progressScreen,
						this);
		    syncher.start();
		}
	    } else if (c == emptyCommand) {
		// This title is what dialogAction matches to empty the transaction stores.
		commandText = "Empty Transactions?";
		resetAlts[0] = "Ok";
		resetAlts[1] = "Cancel";
		
		new Dialog(display, this, commandText, "This action will remove all transactions from " +
			   "device and they cannot be returned (synchronised transactions will still " +
			   "exist at http://www.service.example/). Are you sure?", resetAlts);
	    } else if (c == totalCommand) {
		new TotalsScreen(Transaction.getStoredTransactions(), display, mainScr);
	    }
	} catch (PoolDoesNotExistException pdnee) {
	    // When the exception carries the record ID of the transaction that named the missing pool,
	    // the user can delete that record through the "poolDisappeared" dialog. The exception
	    // itself is passed along as the dialog's data.
	    if (pdnee.hasTransactionRecordID()) {
		String synced = "";
		DialogOption[] dOptions = new DialogOption [] {
		    new DialogOption("Delete", Command.OK),
			new DialogOption("Cancel", Command.CANCEL)
			};
		if (pdnee.isTransactionSynced()) {
		    synced = " (This transaction has been synced to the server, so no data will be lost)";
		}
		new Dialog(display, this, "poolDisappeared", "Pool Does Not Exist",
			   "The application tried to access pool data for pool '" + pdnee.getPoolName() + "' which you are " +
			   "no longer a member of.\n\nTransaction description: " + pdnee.getTransactionDescription() + 
			   "\n\nDelete the transaction " + "with that data?" + synced, dOptions, pdnee);
	    } else {
		Alert alert =
		    new Alert("Pool Does Not Exist", "The application tried to access pool data " +
			      "from pool '" + pdnee.getPoolName() + "' of which you are not a member. " +
			      "Try exiting or resetting the application. ",
			      null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, mainScr);
	    }
	} catch (PersonValueException pve) {
	    Alert alert = new Alert("Bad Input Value", pve.getMessage(),
				    null, AlertType.ERROR);
	    alert.setTimeout(Alert.FOREVER);
	    display.setCurrent(alert, mainScr);
	} catch (ScredFieldError sfe) {
	    Alert alert = new Alert("Bad Input Value", sfe.getMessage(),
				    null, AlertType.ERROR);
	    alert.setTimeout(Alert.FOREVER);
	    display.setCurrent(alert, mainScr);
	} catch (RecordStoreException rse) {
	    new FatalErrorScreen(display, "Error when reading or writing to application store. Possible corrupted data:\n\n" +
				 rse, this);
	} catch (ScredAPIException e) {
	    System.err.println("API error: " + e);
	    // On 401 only the stored person is cleared; no login screen is shown from here.
	    if (e.getHTTPCode() == 401) {
		try {
		    Person.resetCurrentPerson();
		} catch (RecordStoreException rse) {
		    new FatalErrorScreen(display, "Error when reading or writing to application store. Possible corrupted data:\n\n" +
					 e, this);
		}
	    } else {
		new FatalErrorScreen(display, "Scred API error:\n\n" +
				     e, this);
	    }
	} catch (ScredException se) {
	    new FatalErrorScreen(display, "Internal Scred error:\n\n" + se,
				 this);
	} catch (IOException ioe) {
	    new FatalErrorScreen(display, "Network error:\n\n" + ioe,
				 this);
	} catch (YamlException ye) {
	    new FatalErrorScreen(display, "Malformed YAML in API:\n\n" + ye,
				 this);
        }
    }

    /**
     * Deletes every record store of the suite, including the person, pools, transactions and
     * storageVersion. A failure is only logged and stops the loop at that store.
     */
    public void resetData() {
	try {
	    String[] rs = RecordStore.listRecordStores();
	    for (int i=0; i<rs.length; i++) {
		RecordStore.deleteRecordStore(rs[i]);
	    }
	} catch (RecordStoreException e) {
	    Debug.println("FATAL ERROR: " + e);
	}
    }

    /**
     * Wipes all stored data and exits without asking for confirmation.
     */
    public void resetAndExit() {
	resetData();
	destroyApp(true);
	notifyDestroyed();
    }

    /**
     * Acts only on OK-type commands. Dialogs are told apart by title ("Empty Transactions?",
     * "Reset?") or by ID ("xferSyncComplete", "poolDisappeared"). Branches that show their own
     * result return early; every other case, including Cancel and an empty synced array, falls
     * through to mainScr.
     */
    public void dialogAction(Dialog dialog, Command c) {
	try {
	    if (c.getCommandType() == Command.OK) {
		if (dialog.getTitle().equals("Empty Transactions?")) {
		    try {
			// Pool transactions live in the "transactions" store; direct ones are removed
			// separately through DirectTransaction.deleteAll.
			RecordStore.deleteRecordStore("transactions");
		    } catch (RecordStoreNotFoundException rse) {
			// The store may not exist, which is fine
		    }
		    DirectTransaction.deleteAll();
		} else if (dialog.getID().equals("xferSyncComplete")) {
		    Transaction[] miscData = (Transaction[])dialog.getMiscData();
		    
		    if (miscData.length > 0) {
			// Each synced transaction deletes itself; the alert then reports the count, for
			// example 3 gives "3 transactions removed."
			for (int i = 0; i < miscData.length; i++) {
			    miscData[i].delete();
			}
			Alert deletedAlert;
			if (miscData.length == 1) {
			    deletedAlert = new Alert("Removed Synced Transaction",
						     "1 transaction removed.",
						     null, AlertType.INFO);
			} else { // More than one transaction
			    deletedAlert = new Alert("Removed Synced Transactions",
						     miscData.length + " transactions removed.",
						     null, AlertType.INFO);
			}
			// OK command was pressed. Restore main screen
			display.setCurrent(deletedAlert, mainScr);
			return;
		    }
		} else if (dialog.getTitle().equals("Reset?")) {
		    // Exits right after wiping, so no screen tries to read the deleted stores.
		    resetData();
		    destroyApp(false);
		    notifyDestroyed();
		    return;
		} else if (dialog.getID().equals("poolDisappeared")) {
		    PoolDoesNotExistException pdnee =
			(PoolDoesNotExistException)dialog.getMiscData();
		    
		    int recordID = pdnee.getTransactionRecordID();
		    
		    // Opened without creating it, so a missing store raises an exception that the handler
		    // below turns into the fatal screen; the store is closed in finally even if the delete
		    // fails.
		    RecordStore rs = RecordStore.openRecordStore(PoolTransaction.getStoreName(), false);
		    try {
			rs.deleteRecord(recordID);
		    } finally {
			rs.closeRecordStore();
		    }
		    Alert success = 
			new Alert("Removed bad transaction", "The transaction " +
				  "which was created for pool '" + 
				  pdnee.getPoolName() + "' " +
				  "(which the user no longer belongs to) " +
				  "was successfully removed.",
				  null, AlertType.INFO);
		    success.setTimeout(Alert.FOREVER);
		    display.setCurrent(success, mainScr);
		    return;
		}
	    }
	    // Else CANCEL command was pressed, so just revert to main screen
	    display.setCurrent(mainScr);
	} catch (RecordStoreException rse) {
	    new FatalErrorScreen(display, "Error when reading or writing to application store. Possible corrupted data:\n\n" +
				 rse, this);
	}
    }
}
