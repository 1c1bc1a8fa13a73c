/*
 * Runs on its own thread and submits each transaction not yet synchronised to the server, one
 * message each, to "submit/" plus the pool for pool transactions and to "submit_direct" otherwise.
 * Each success is flagged, has its error cleared and is written back to its store. A 400 reply
 * saves the server's message on the transaction and moves on, while any other failure ends the
 * run. Each exit path shown hands the counts, the transactions sent so far and any exception to
 * the listener's transactionSyncComplete.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TransactionSynchroniser implements Runnable {

    private Thread thread;
    private Transaction[] transactions;
    private RecordStore transactionStore;
    private ProgressScreen progressScreen;
    private ScredAPIConnection connection;
    private TransactionSyncListener syncListener;

    public TransactionSynchroniser(ScredAPIConnection connection,
	    Transaction[] transactions, ProgressScreen progressScreen,
	    TransactionSyncListener syncListener) {
	// The thread is only created here. Nothing runs until start() is called, and like any Thread
	// it can be started once.
	thread = new Thread(this);
	this.connection = connection;
	this.transactions = transactions;
	this.progressScreen = progressScreen;
	this.syncListener = syncListener;
    }

    public void start() {
	thread.start();
    }

    public void run() {
	int nSynced = 0;
	int nFailed = 0;
	int i;

	Hashtable params = new Hashtable();
	// One parameter table, marked automatic, is shared by every message of the run.
	params.put("type", "automatic");

	Vector syncedTransactions = new Vector();

	try {
	    for (i = 0; i < transactions.length; i++) {
		if (!transactions[i].isSynchronised()) {
		    try {
			if (transactions[i] instanceof PoolTransaction)
			{
			    PoolTransaction ptransaction = 
				(PoolTransaction) transactions[i];
			    connection.sendMsg("submit/" + ptransaction.getPool(),
				    params, ptransaction.getYaml());
			}
			else {
			    Debug.println("direct YAML: " +
				    transactions[i].getYaml());
			    connection.sendMsg("submit_direct", params,
				    transactions[i].getYaml());
			}
			// The flag is set before store() so the saved record says synchronised; if store()
			// then fails, the outer handler reports without counting this one.
			transactions[i].synchronised(true);
			transactions[i].setDataError(null);
			transactions[i].store();
			nSynced++;
			syncedTransactions.addElement(transactions[i]);
		    } catch (ScredAPIException e) {
			if (e.getHTTPCode() == 400) {
			    Debug.println("Bad content for message");
			    transactions[i].setDataError(e.getMessage());
			    transactions[i].store();
			    nFailed++;
			} else {
			    Transaction[] synced = 
				new Transaction[syncedTransactions.size()];
			    Util.vectorToArray(syncedTransactions, synced);
			    syncListener.transactionSyncComplete(nSynced,
				    synced, nFailed, e);
			    return;
			}
		    }
		    // Progress moves only for transactions that were attempted.
		    progressScreen.setStep(i);
		}
	    }

	    Transaction[] synced = new Transaction[syncedTransactions.size()];
	    Util.vectorToArray(syncedTransactions, synced);
	    syncListener.transactionSyncComplete(nSynced, synced, nFailed, null);
	} catch (RecordStoreException e) {
	    Transaction[] synced = new Transaction[syncedTransactions.size()];
	    Util.vectorToArray(syncedTransactions, synced);
	    syncListener.transactionSyncComplete(nSynced, synced, nFailed, e);
	} catch (ScredException e) {
	    Transaction[] synced = new Transaction[syncedTransactions.size()];
	    Util.vectorToArray(syncedTransactions, synced);
	    syncListener.transactionSyncComplete(nSynced, synced, nFailed, e);
	} catch (IOException e) {
	    Transaction[] synced = new Transaction[syncedTransactions.size()];
	    Util.vectorToArray(syncedTransactions, synced);
	    syncListener.transactionSyncComplete(nSynced, synced, nFailed, e);
	}

    }
}
