/*
 * Shows the stored transactions in a selectable list and lets the user open, edit, re-store or
 * delete each one. buildTransactionList reloads the transactions array from storage and refills
 * the List in the same order, so a List index picks the matching array entry; every later lookup
 * by getSelectedIndex relies on that. Selecting an entry opens a PoolTransactionScreen or a
 * DirectScreen, in view mode when the transaction is synchronised. Pool edits come back through
 * the OK branch of commandAction and direct edits through screenFinished. Deletion goes through a
 * confirmation Dialog whose answer arrives in dialogAction, and storage errors are handed to
 * FatalErrorScreen with the cleaner.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ListTransactionsScreen extends ScredScreen
    implements CommandListener, DialogListener, ScreenListener
{
    ScredAPIConnection apiConnection;

    FatalErrorCleaner cleaner;
    
    /**
     * Stored transactions in the same order as the entries of transactionChoice, refreshed by
     * every buildTransactionList call.
     */
    Transaction [] transactions;
    
    Displayable nextDisplayable;
    
    /**
     * The screen that counts as the list view: transactionChoice normally, or noTransactionsScreen
     * once the store was found empty; Back from it leaves to nextDisplayable.
     */
    Displayable listScreen;
    
    Form noTransactionsScreen;
    
    /**
     * Screen that was current when Delete was pressed, shown again if the Dialog is not confirmed.
     */
    Displayable oldDisplayable;
    
    List transactionChoice;
    
    Vector viewTransactions;

    Command deleteCmd;
    /**
     * Delete command added to an editable pool screen; a new one is made each time such a screen
     * opens.
     */
    Command deleteCmdInEdit;
    
    Pool [] pools;

    PoolTransactionScreen poolTransactionScreen;
    
    DirectScreen directScreen;
    
    /**
     * Transaction last picked from the list; the OK paths write the edited values into it.
     */
    Transaction viewingTransaction;
    
    RecordStore transactionStore;
    
    Form editForm;

    Command backCommand;

    /**
     * Empties the List and appends one entry per stored transaction as description plus a status,
     * e.g. an unsynchronised direct transaction with a data error shows as "Lunch (Direct Scred,
     * sync error)".
     */
    private void buildTransactionList()
	throws RecordStoreException, ScredException
    {
	// Get the list of current items, reset the list view list and start
	int num_choices = transactionChoice.size();
	
	// Deleting index 0 once per original item works because the remaining items shift down after
	// each delete.
	for(int item = 0; item < num_choices; ++item)
	    transactionChoice.delete(0);

	transactions = Transaction.getStoredTransactions();

	for(int item = 0; item < transactions.length; ++item)
	{
	    Transaction t = transactions[item];

	    String transaction_type = "";

	    if(t instanceof PoolTransaction)
	    {
		PoolTransaction pt = (PoolTransaction) t;

		transaction_type = transaction_type + "pool: " +
		    pt.getPool();
	    }
	    else
	    {
		transaction_type = transaction_type + "Direct Scred";
	    }
	    
	    if(t.isSynchronised())
	    {
		transaction_type = transaction_type + ", synced";
	    }
	    else
	    {
		// An unsynchronised transaction without a data error gets no status suffix at all.
		if(t.getDataError() != null)
		{
		    transaction_type = transaction_type + ", sync error";
		}
	    }

	    transactionChoice.append(t.getDescription() +
				     " (" + transaction_type + ")",
				     null);
	}

	// With nothing stored, the empty-notice form becomes the list view, so Back and post-save
	// navigation go there.
	if(transactions.length == 0)
	{
	    listScreen = noTransactionsScreen;
	    setDisplayable(noTransactionsScreen);
	}
    }
    
    /**
     * Builds the list and the empty-notice form, both reporting to this listener, then fills the
     * list and shows the list view.
     */
    public ListTransactionsScreen(Display d,
				  ScredAPIConnection api_connection,
				  Pool [] pools,
				  Displayable next_displayable,
				  FatalErrorCleaner cleaner)
	throws RecordStoreException, ScredException,
	       IOException, YamlException
    {
	super(d);

	nextDisplayable = next_displayable;

	this.pools = pools;

	this.cleaner = cleaner;

	apiConnection = api_connection;

	transactionChoice = new List("Select Transaction",
				     List.IMPLICIT);

	listScreen = transactionChoice;

	transactionChoice.addCommand(new Command("Back", Command.BACK, 1));

	deleteCmd = new Command("Delete", Command.ITEM, 10);
	transactionChoice.addCommand(deleteCmd);

	transactionChoice.setCommandListener(this);

	noTransactionsScreen = new Form("No Transactions");
	
	noTransactionsScreen.append("There are no stored transactions.");

	noTransactionsScreen.addCommand(new Command("Back",
						    Command.BACK, 1));
	noTransactionsScreen.setCommandListener(this);
	
	// Runs after noTransactionsScreen exists, because an empty store switches listScreen to it.
	buildTransactionList();

	d.setCurrent(listScreen);

	setDisplayable(listScreen);
    }
    
    /**
     * Called when a DirectScreen closes: on OK it copies the screen's fields into the viewed
     * direct transaction, validates and stores it, then rebuilds the list and confirms; any other
     * command just returns to the list view.
     */
    public void screenFinished(ScredScreen screen,
			       Command command)
	throws ScredException
    {
	DirectTransaction t = (DirectTransaction) viewingTransaction;
	DirectScreen ds = (DirectScreen) screen;

	Display display = getDisplay();

	if(command.getCommandType() == Command.OK)
	{
	    t.setCreditor(ds.getCreditor());
	    t.setIndebted(ds.getIndebted());
	    t.setAmount(ds.getAmount());
	    t.setCurrency(ds.getCurrency());
	    t.setDescription(ds.getDescription());
	    // Resets the earlier data error before the edited values are checked and stored.
	    t.setDataError(null);
	    
	    try {
		t.verifyContents();

		t.store();

		Alert alert = new Alert("Transaction Stored",
					"The debt was successfully " +
					"registered.", null,
					AlertType.CONFIRMATION);

		buildTransactionList();

		// The confirmation alert is shown first and the list view follows when it is dismissed.
		display.setCurrent(alert, listScreen);
	    } catch (RecordStoreException e) {
		throw new ScredException("Error managing " +
					 "transaction store: " + 
					 e);
	    } catch (ScredFieldError e) {
		// A field error shows an alert that stays until dismissed, and nothing is stored.
		Alert alert = new Alert("Bad Input Value",
					e.getMessage(), null,
					AlertType.ERROR);

		alert.setTimeout(Alert.FOREVER);

		display.setCurrent(alert);
	    }
	}	
	else // Back Command
	{
	    display.setCurrent(listScreen);
	}
    }

    public void screenError(ScredScreen screen, Exception e) 
    {
	new FatalErrorScreen(getDisplay(), e.toString(), cleaner);
    }
    
    // A Alert screen has just posted a response to a Dialog
    public void dialogAction(Dialog dialog, Command action)
    {
	Display d = getDisplay();
	
	try 
	{	    
	    // OK deletes the transaction at the List's current selection and rebuilds the list; any
	    // other answer returns to the screen recorded in oldDisplayable.
	    if(action.getCommandType() == Command.OK)
	    {
		int index = transactionChoice.getSelectedIndex();
		
		Transaction q = transactions[index];
		
		Debug.println("Delete transaction");
		q.delete();
		
		Debug.println("Get stored transactions");
		transactions =
		    Transaction.getStoredTransactions();
		
		buildTransactionList();
		
		d.setCurrent(listScreen);
	    }
	    else
	    {
		d.setCurrent(oldDisplayable);
	    }
	} catch (ScredException e) {
	    new FatalErrorScreen(d, e.toString(), cleaner);
	} catch (RecordStoreException e) {
	    new FatalErrorScreen(d, e.toString(), cleaner);
	}
    }
    
    /**
     * Dispatches on the command: Back, either Delete command, OK from the pool edit screen, and
     * the implicit List selection.
     */
    public void commandAction(Command c, Displayable d)
    {
	Display display = getDisplay();

	try {
	    if(c.getCommandType() == Command.BACK)
	    {
		// Back from the list view leaves to nextDisplayable; Back from any other screen using this
		// listener returns to the list view.
		if(d == listScreen)
		{
		    display.setCurrent(nextDisplayable);
		}
		else
		{
		    display.setCurrent(listScreen);
		}
	    }
	    else if(c == deleteCmd || c == deleteCmdInEdit)
	    {
		// Both delete commands use the List's selected index, so Delete on an edit screen removes
		// the entry that was opened.
		int index = transactionChoice.getSelectedIndex();
		
		Transaction q = transactions[index];
		
		String [] options = new String [2];
		
		options[0] = "Ok";
		options[1] = "Cancel";
		
		// Remembered so a cancelled Dialog returns to the list or the edit screen, whichever
		// issued Delete.
		oldDisplayable = display.getCurrent();
		
		new Dialog(display, this,
			   "Delete Item?",
			   "Are you sure you wish to " +
			   "delete the item '" +
			   q.getDescription() + "'?",
			   options);
	    }
	    else if(c.getCommandType() == Command.OK)
	    {
		// Only pool transactions are filled from poolTransactionScreen here; direct edits arrive
		// through screenFinished instead.
		if(viewingTransaction instanceof PoolTransaction)
		{
		    PoolTransaction p = (PoolTransaction)viewingTransaction;
	    
		    p.setPool(poolTransactionScreen.getTransactionPool());

		    p.setLentBy(poolTransactionScreen.getLentBy());

		    p.setIndebted(poolTransactionScreen.getIndebted());

		    p.setAmount(poolTransactionScreen.getAmount());

		    p.setCurrency(poolTransactionScreen.getCurrency());

		    p.setDescription(poolTransactionScreen.getDescription());
		    
		    p.setDataError(null);
		}

		viewingTransaction.verifyContents();
		
		viewingTransaction.store();
		
		Alert alert = new Alert("Transaction Stored",
					"The debt was successfully " +
					"registered.", null,
					AlertType.CONFIRMATION);

		buildTransactionList();

		display.setCurrent(alert, listScreen);
	    }
	    else if(c == List.SELECT_COMMAND)
	    {
		int index = transactionChoice.getSelectedIndex();
		
		viewingTransaction = transactions[index];
		
		// A synchronised transaction is only viewed; any other is edited.
		int mode = EDIT_MODE;

		if(viewingTransaction.isSynchronised())
		{
		    mode = VIEW_MODE;
		}
						  
		if(viewingTransaction instanceof PoolTransaction)
		{
		    PoolTransaction pt =
			(PoolTransaction) viewingTransaction;

		    poolTransactionScreen = 
			new PoolTransactionScreen(display,
						  "Transaction",
						  pools, pt,
						  mode,
						  this);

		    poolTransactionScreen.setDismissable(true);
		    
		    // Only an unsynchronised pool transaction, which opens in edit mode, gets a Delete
		    // command on its screen.
		    if(!pt.isSynchronised())
		    {
			deleteCmdInEdit = 
			    new Command("Delete", Command.SCREEN, 2);

			poolTransactionScreen.addCommand(deleteCmdInEdit);
		    }

		    stackScreen(display, poolTransactionScreen);
		}
		else
		{
		    DirectTransaction dt =
			(DirectTransaction) viewingTransaction;
		    
		    // The DirectScreen gets this object as its listener, so its result comes back through
		    // screenFinished.
		    directScreen =
			new DirectScreen(display, 
					 dt, mode,
					 this);
		    
		    display.setCurrent(directScreen.getDisplayable());
		}
	    }
	} catch (ScredFieldError e) {
	    // Validation failures show an alert with no timeout and then return to the pool edit form.
	    Alert alert = new Alert("Bad Input Value",
				    e.getMessage(), null,
				    AlertType.ERROR);
	    
	    alert.setTimeout(Alert.FOREVER);
	    
	    // XXX this will break for direct view
	    display.setCurrent(alert, poolTransactionScreen.getForm());
	} catch (PersonValueException e) {
	    Alert alert = new Alert("Bad Input Value",
				    e.getMessage(), null,
				    AlertType.ERROR);
	    
	    alert.setTimeout(Alert.FOREVER);
	    
	    // XXX this will break for direct view
	    display.setCurrent(alert, poolTransactionScreen.getForm());
	} catch (RecordStoreException e) {
	    // Storage errors and other application errors end in a FatalErrorScreen.
	    new FatalErrorScreen(display, e.toString(), cleaner);
	} catch (ScredException e) {
	    new FatalErrorScreen(display, e.toString(), cleaner);
	}
    }
}
