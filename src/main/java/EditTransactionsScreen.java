/*
 * Lets the user pick an unsynchronised stored transaction and either edit it in a pool or direct
 * form or delete it after a confirm dialog. The constructor loads every stored transaction, and
 * buildTransactionList lists only the unsynchronised ones, keeping editableTransactions in row
 * order so a selected index maps straight to its transaction. Selecting a row sets
 * editingTransaction and opens PoolTransactionScreen or DirectScreen; pool edits come back through
 * commandAction with an OK command, direct edits through screenFinished. After each save or delete
 * the list is rebuilt and shown, with listScreen standing for either the list or the empty-state
 * form.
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

public class EditTransactionsScreen implements CommandListener,
                                               DialogListener,
                                               ScreenListener
{

  /**
   * Screen shown when Back is pressed from the list view.
   */
  Displayable nextDisplayable;
  /**
   * The current list view: the list itself, or noTransactionsScreen once no row is editable.
   */
  Displayable listScreen;
  /**
   * Screen that was current when the delete dialog opened, restored on Cancel.
   */
  Displayable oldDisplayable;
  Display display;
  List transactionChoice;
  /**
   * Unsynchronised transactions in list row order; index i here is row i of transactionChoice.
   */
  Vector editableTransactions;
  Form editForm;
  Form noTransactionsScreen;
  Command backCommand, deleteCmd, deleteCmdInEdit;
  Pool[] pools;
  PoolTransactionScreen transactionScreen;
  DirectScreen directScreen;
  /**
   * Transaction opened by the last list selection; both save paths read and write it.
   */
  Transaction editingTransaction;
  FatalErrorCleaner cleaner;
  /**
   * Every stored transaction, synchronised or not, reloaded after each delete.
   */
  Transaction[] transactions;
  ScredAPIConnection apiConnection;
  RecordStore transactionStore;

  public EditTransactionsScreen(
    Display display,
    ScredAPIConnection apiConnection,
    Pool[] pools,
    Displayable nextDisplayable,
    FatalErrorCleaner cleaner
  ) throws RecordStoreException, ScredException, IOException, YamlException {

    this.nextDisplayable = nextDisplayable;
    this.display = display;
    this.pools = pools;
    this.cleaner = cleaner;
    this.apiConnection = apiConnection;

    transactionChoice = new List(
      "Select Transaction",
      List.IMPLICIT
    );
    // Starts as the list; buildTransactionList may replace it with the empty-state form.
    listScreen = transactionChoice;

    transactionChoice.addCommand(new Command("Back", Command.BACK, 1));
    deleteCmd = new Command("Delete", Command.ITEM, 10);
    transactionChoice.addCommand(deleteCmd);
    transactionChoice.setCommandListener(this);

    noTransactionsScreen = new Form("No Transactions");
    noTransactionsScreen.append("There are no unsynchronised transactions. " +
                              "Synchronised transactions cannot be edited.");
    noTransactionsScreen.addCommand(new Command("Back", Command.BACK, 1));
    noTransactionsScreen.setCommandListener(this);

    // Loading must come before the list build, which filters this array.
    transactions = Transaction.getStoredTransactions();
    buildTransactionList();

    display.setCurrent(listScreen);
  }

  private void buildTransactionList()
    throws RecordStoreException, ScredException
  {

    // Remove any items which are already there
    int count = transactionChoice.size();
    // The size is read before the loop because each delete shifts the rows down, so deleting index
    // 0 count times empties the list.
    for (int i = 0; i < count; i++)
      transactionChoice.delete(0);

    editableTransactions = new Vector();

    for (int i = 0; i < transactions.length; i++) {
      Transaction transaction = transactions[i];
      // Synchronised transactions are left out because they can no longer be edited.
      if (transaction.isSynchronised())
        continue;
      if (transaction instanceof PoolTransaction) {
        PoolTransaction ptransaction = (PoolTransaction) transaction;
        transactionChoice.append(
            ptransaction.getDescription() + " (pool: " +
            ptransaction.getPool() + ")",
          null
        );
      } else {
        transactionChoice.append(
          transaction.getDescription() + " [Direct Scred]",
          null
        );
      }
      editableTransactions.addElement(transaction);
    }

    // With no editable rows the explanatory form takes the list's place, so every later
    // setCurrent(listScreen) shows it.
    if (editableTransactions.size() == 0)
      listScreen = noTransactionsScreen;

  }

  /**
   * Called back by DirectScreen, so editingTransaction is taken to be a DirectTransaction here. On
   * OK the form values replace the stored ones, keeping the original date, and the transaction is
   * validated and stored; any other command returns to the list view.
   */
  public void screenFinished(ScredScreen screen, Command cmd)
    throws ScredException
  {
    DirectTransaction tmpTransaction = (DirectTransaction) editingTransaction;
    DirectScreen ds = (DirectScreen) screen;

    if (cmd.getCommandType() == Command.OK) {
      tmpTransaction.setCreditor(ds.getCreditor());
      tmpTransaction.setIndebted(ds.getIndebted());
      tmpTransaction.setAmount(ds.getAmount());
      tmpTransaction.setCurrency(ds.getCurrency());
      tmpTransaction.setDescription(ds.getDescription());
      // Clears the error left by an earlier synchronisation attempt before the edited values are
      // checked again.
      tmpTransaction.setDataError(null);

      try {
        tmpTransaction.verifyContents();
        tmpTransaction.store();

        Alert alert = new Alert(
          "Transaction Stored",
          "The debt was successfully registered.",
          null,
          AlertType.CONFIRMATION
        );

        // Rebuilding puts the edited description into the row label before the confirmation alert
        // hands over to the list.
        buildTransactionList();
        display.setCurrent(alert, listScreen);

      } catch (RecordStoreException e) {

        throw new ScredException(
          "Error managing transaction store: " + e
        );

      } catch (ScredFieldError e) {

        Alert alert = new Alert(
          "Bad Input Value",
          e.getMessage(),
          null,
          AlertType.ERROR
        );
        alert.setTimeout(Alert.FOREVER);

        // With no next screen given, dismissing the alert returns to the screen shown before it,
        // so the input can be corrected.
        display.setCurrent(alert);

      }

    } else {

      display.setCurrent(listScreen);

    }

  }

  public void screenError(
    ScredScreen screen,
    Exception e
  ) {
    new FatalErrorScreen(display, e.toString(), cleaner);
  }

  /**
   * Confirms or cancels a delete started in commandAction. The row is read from the list's current
   * selection, the row the dialog was opened for; after deleting, all transactions are reloaded so
   * the list matches the store.
   */
  public void dialogAction(Dialog dialog, Command cmd) {
    try {
      if (cmd.getCommandType() == Command.OK) {
        // Delete transaction:

        int selected = transactionChoice.getSelectedIndex();
        Transaction transaction =
          (Transaction)
          editableTransactions.elementAt(selected);
        Debug.println("Delete transaction");
        transaction.delete();

        Debug.println("Get stored transactions");
        transactions = Transaction.getStoredTransactions();
        buildTransactionList();

        display.setCurrent(listScreen);

      } else {

        // Cancel goes back to whichever screen opened the dialog, the list or an edit form.
        display.setCurrent(oldDisplayable);

      }

    } catch (ScredException e) {
      new FatalErrorScreen(display, e.toString(), cleaner);
      return;
    } catch (RecordStoreException e) {
      new FatalErrorScreen(display, e.toString(), cleaner);
      return;
    }
  }

  public void commandAction(Command cmd, Displayable disp) {

    String oktext[] = new String[2];

    try {
  
      // Back from the list view leaves this screen; Back from an edit form returns to the list
      // view. When the empty-state form is the list view, Back from it also leaves.
      if (cmd.getCommandType() == Command.BACK) {

        if (disp == listScreen) {
          display.setCurrent(nextDisplayable);
        } else {
          display.setCurrent(listScreen);
        }

      } else if (cmd == deleteCmd || cmd == deleteCmdInEdit) {

        // Both delete commands act on the list's selected row, which is also the transaction
        // opened for editing.
        int selected = transactionChoice.getSelectedIndex();

        Transaction transaction =
          (Transaction)
          editableTransactions.elementAt(selected);

        oktext[0] = "Ok";
        oktext[1] = "Cancel";
        // Remembered so that Cancel in dialogAction can return here.
        oldDisplayable = display.getCurrent();

        new Dialog(
          display,
          this,
          "Delete Item?",
          "Are you sure you wish to delete the item '" +
          transaction.getDescription() + "'?",
          oktext);

      } else if (cmd.getCommandType() == Command.OK) {

        // Only pool transactions have their fields copied here; direct edits are saved in
        // screenFinished.
        if (editingTransaction instanceof PoolTransaction) {
          PoolTransaction ptransaction = (PoolTransaction) editingTransaction;
          ptransaction.setPool(
            transactionScreen.getTransactionPool()
          );
          ptransaction.setLentBy(transactionScreen.getLentBy());
          ptransaction.setIndebted(transactionScreen.getIndebted());
          ptransaction.setAmount(transactionScreen.getAmount());
          ptransaction.setCurrency(transactionScreen.getCurrency());
          ptransaction.setDescription(transactionScreen.getDescription());
          ptransaction.setDataError(null);
        }

        // A ScredFieldError from validation skips storing and shows an alert over the pool form.
        editingTransaction.verifyContents();
        editingTransaction.store();
        Alert alert = new Alert(
          "Transaction Stored",
          "The debt was successfully registered.",
          null,
          AlertType.CONFIRMATION
        );

        buildTransactionList();
        display.setCurrent(alert, listScreen);

      } else if (cmd == List.SELECT_COMMAND) {
  
        // The selected index maps into editableTransactions because both were filled in the same
        // loop.
        int selected = transactionChoice.getSelectedIndex();
        editingTransaction =
          (Transaction)
          editableTransactions.elementAt(selected);

        if (editingTransaction instanceof PoolTransaction) {
          // Set up a transaction screen for editing the pool transaction

          PoolTransaction ptransaction = (PoolTransaction) editingTransaction;
          String error = null;
          if (ptransaction.getDataError() != null) {
            error =
              "Error which occurred upon attempted synchronisation: " +
              ptransaction.getDataError();
          }
         
          transactionScreen = new PoolTransactionScreen(
            display,
            "Edit Transaction",
            error,
            pools,
            ptransaction.getPool(),
            ptransaction.getLentBy(),
            ptransaction.getIndebted(),
            ptransaction.getAmount(),
            ptransaction.getCurrency(),
            ptransaction.getDescription(),
            TransactionScreen.EDIT_MODE,
            this
          );
          transactionScreen.addCommand(new Command("Back", Command.BACK, 1));
          // A fresh delete command is attached to each new edit form and remembered so
          // commandAction can recognise it.
          deleteCmdInEdit = new Command("Delete", Command.SCREEN, 2);
          transactionScreen.addCommand(deleteCmdInEdit);
          display.setCurrent(transactionScreen.getForm());
        
        } else {
          // We have another transaction apart from pool transaction, so set
          // up a direct screen

          DirectTransaction dtransaction = (DirectTransaction) editingTransaction;

          String error = null;
          if (dtransaction.getDataError() != null) {
            error =
              "Error: " + dtransaction.getDataError();
          }
          directScreen = new DirectScreen(
            display,
            error,
            dtransaction.getCurrency(),
            dtransaction.getDescription(),
            TransactionScreen.EDIT_MODE,
            this
          );
          if (dtransaction.getDataError() != null) {
            new StringBuffer().append("Correct this error: ")
                              .append(dtransaction.getDataError())
                              .toString();
          }
          directScreen.setCreditor(dtransaction.getCreditor());
          // The direct form edits a single indebted name, the first one.
          directScreen.setIndebted(dtransaction.getIndebted()[0]);
          directScreen.setAmount(dtransaction.getAmount());
          directScreen.setCurrency(dtransaction.getCurrency());
          display.setCurrent(directScreen.getDisplayable());
        }

      }

    } catch (ScredFieldError e) {

      Alert alert = new Alert(
        "Bad Input Value",
        e.getMessage(),
        null,
        AlertType.ERROR
      );
      alert.setTimeout(Alert.FOREVER);
      // Field errors reach here from the pool edit path, so the alert returns to the pool form.
      display.setCurrent(alert, transactionScreen.getForm());

    } catch (PersonValueException e) {

      Alert alert = new Alert(
        "Bad Input Value",
        e.getMessage(),
        null,
        AlertType.ERROR
      );
      alert.setTimeout(Alert.FOREVER);
      display.setCurrent(alert, transactionScreen.getForm());

    } catch (RecordStoreException e) {
      // Store failures end at the fatal error screen, which offers reset or exit.
      new FatalErrorScreen(display, e.toString(), cleaner);
    } catch (ScredException e) {
      new FatalErrorScreen(display, e.toString(), cleaner);
    }

  }

}
