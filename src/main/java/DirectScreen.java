/*
 * Form for viewing or entering a direct transaction between one creditor and one indebted person,
 * with an amount split into whole and fractional fields and a chosen currency. The mode given at
 * construction decides whether read-only StringItems or editable TextFields are built, and each
 * accessor branches on the same mode, so only one set exists. A separate implicit List lets the
 * user switch currency. commandAction moves between the form and that list and hands Store and
 * Back to the ScreenListener.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

public class DirectScreen extends TransactionScreen implements CommandListener {

	Form directForm;

	TextField creditorField;
	TextField indebtedField;
	TextField amountWholeField;
	TextField amountDec;
	TextField descriptionField;

	ScreenListener listener;
    
	Command chCurrencyCmd;
	Command cancelCurrencyChange;
    List currencyList;
    
	/**
	 * Runs after the superclass constructor and before either constructor body; it can throw
	 * ScredException, so both constructors declare it.
	 */
	Currency[] currencies = Currency.getCurrencies();

	Currency selectedCurrency;

	StringItem currency;
    
	StringItem screenMsg;

	StringItem descriptionItem;
    
	StringItem amountItem;

	StringItem indebtedItem;
    
	StringItem creditorItem;

	String description;

	String errorMsg;

	/**
	 * Builds the form through the other constructor, then copies the transaction into it; only the
	 * first indebted entry is shown.
	 */
	public DirectScreen(Display display, DirectTransaction transaction, int mode, ScreenListener listener) throws ScredException{
        this(display, transaction.getDataError(), transaction.getCurrency(), transaction.getDescription(), mode, listener);

        Debug.println("Created direct screen");
        Debug.println("Creditor: " + transaction.getCreditor() );
        
		setCreditor(transaction.getCreditor());
        Debug.println ("Set indebted");

		setIndebted(transaction.getIndebted()[0]);
        Debug.println ("Set amount");

		setAmount(transaction.getAmount());
        Debug.println ("Done with direct transaction details");
    }

	public DirectScreen(Display display, String errorMsg, Currency selectedCurrency, String description, int mode, ScreenListener listener) throws ScredException {
        super(display, mode);

		this.description = description;
		this.errorMsg = errorMsg;

		// A null currency falls back to the first in sorted order; with no registered currencies,
		// that index access throws.
		if (selectedCurrency == null) {
			this.selectedCurrency = currencies[0];
		} else {
			this.selectedCurrency = selectedCurrency;
		}

		// An IMPLICIT list fires List.SELECT_COMMAND when a row is chosen, and commandAction
		// handles it.
		currencyList = new List("Select Currency", List.IMPLICIT);
		for (int i = 0; i < currencies.length; ++i) {
			currencyList.append(currencies[i].getSymbol(), null);
			// equals compares symbols, so the preselected row matches by symbol even when the
			// instances differ.
			if (currencies[i].equals(this.selectedCurrency)) {
				currencyList.setSelectedIndex(i, true);
			}
		}

		cancelCurrencyChange = new Command("Cancel", Command.CANCEL, 1);

		currencyList.addCommand(cancelCurrencyChange);
		currencyList.setCommandListener(this);
		
		directForm = new Form("Direct Scred");
        super.setDisplayable(directForm);
        
		this.listener = listener;

		directForm.setCommandListener(this);
        
		if (mode == ScredScreen.VIEW_MODE) {
			buildViewForm();
		} else {
			buildEditForm();
		}

		// Back is added in both modes; Store and Change currency exist only in edit mode.
		directForm.addCommand(new Command("Back", Command.BACK, 1));
	}
    
    private void buildViewForm() {
		creditorItem = new StringItem ("Creditor: ", "");
		directForm.append(creditorItem);
		directForm.append("\n\n");
        Debug.println("creditorItem: " + creditorItem);

		indebtedItem = new StringItem ("Indebted: ", "");
		directForm.append(indebtedItem);
		directForm.append("\n\n");

		amountItem = new StringItem("Amount: ", "");
		directForm.append(amountItem);
		directForm.append(" ");

		currency = new StringItem (null, selectedCurrency.getSymbol());
		directForm.append(currency);
		directForm.append("\n\n");

		descriptionItem = new StringItem("Description: ", description);
		directForm.append(descriptionItem);        
    }
    
    private void buildEditForm() throws ScredException {
        // The first item is the screen's message, which setTransactionError replaces.
        if (errorMsg != null) {
			screenMsg = new StringItem(null, "Transaction error: " + errorMsg + "\n");
        } else {
			screenMsg = new StringItem(null, "Scred outside pools. Use usernames or emails.\n");
        }
        directForm.append(screenMsg);
        
		try {
			// The creditor defaults to the current person's name; a record store failure is
			// rethrown as ScredException.
			creditorField = new TextField("Creditor:", Person.getCurrentPerson().getName(), 64, TextField.ANY);
		} catch (RecordStoreException e) {
			throw new ScredException("Unable to get current person: " + e);
		}
        
        directForm.append(creditorField);

		indebtedField = new TextField("Indebted:", "", 64, TextField.ANY);
		directForm.append(indebtedField);

		// The NUMERIC fields limit the whole part to 6 characters and the fractional part to 3.
		amountWholeField = new TextField("Amount (" + selectedCurrency.getBriefName() + "):", "",  6, TextField.NUMERIC);
		directForm.append(amountWholeField);

		amountDec = new TextField("Amount (" + selectedCurrency.getSubName() + "):", "", 3, TextField.NUMERIC);
		directForm.append(amountDec);

		currency = new StringItem("Currency: ", selectedCurrency.getSymbol());
		directForm.append(currency);

		descriptionField = new TextField("Description:", description, 128, TextField.ANY);
		directForm.append(descriptionField);

		directForm.addCommand(new Command("Store", Command.OK, 1));

		chCurrencyCmd = new Command("Change currency", Command.SCREEN, 5);
		directForm.addCommand(chCurrencyCmd);

	}
    
	/**
	 * screenMsg is created only in edit mode, and the new text replaces the whole message without
	 * the "Transaction error" prefix.
	 */
	public void setTransactionError(String errorMsg) {
		this.screenMsg.setText(errorMsg);
	}
    
	public void setCreditor(String creditor) {
        Debug.println("setCreditor: " + creditor + " mode: " + super.mode);
        
		if (super.mode == ScredScreen.VIEW_MODE) {
            Debug.println("VIEW_MODE");
            Debug.println("creditorItem: " + creditorItem);
			creditorItem.setText(creditor);
		} else {
			creditorField.setString(creditor);
		}
        Debug.println("setCreditor return");
	}

    /**
        Get creditor
     */
	public String getCreditor() {
		if (super.mode == ScredScreen.VIEW_MODE) {
			return creditorItem.getText();
		} else {
			return creditorField.getString();
		}
	}
    
	public void setIndebted(String indebted) {
		if (super.mode == ScredScreen.VIEW_MODE) {
			indebtedItem.setText(indebted);
		} else {
			indebtedField.setString(indebted);
		}
	}

	public void clearAmount() {
		if (super.mode == ScredScreen.VIEW_MODE) {
			amountItem.setText("");
		} else {
			amountWholeField.setString("");
			amountDec.setString("");
		}
	}

	public Displayable getDisplayable() {
		return directForm;
	}

	public String[] getIndebted() {
		String[] indebted = new String[1];

		if (super.mode == ScredScreen.VIEW_MODE) {
			indebted[0] = indebtedItem.getText();
		} else {
			indebted[0] = indebtedField.getString();
		}
		return indebted;
	}

	/**
	 * Relies on the amount fields, which only buildEditForm creates, so it applies in edit mode.
	 */
	public void setCurrency(Currency currency) {
		this.selectedCurrency = currency;
		this.currency.setText(currency.getSymbol());
		this.amountWholeField.setLabel("Amount (" + currency.getBriefName() + "):");
		this.amountDec.setLabel("Amount (" + currency.getSubName() + "):");
	}

	public Currency getCurrency() {
		return selectedCurrency;
	}
    
	public void setAmount(String amount) {
		if (super.mode == ScredScreen.VIEW_MODE) {
			amountItem.setText(amount);
		} else {
			// The amount is split at the dot; when exactly two parts come back, the second fills
			// the fractional field, and otherwise that field is left empty.
			String[] amountArray = Util.split(amount, ".");
			String whole;
			String dec;

			if (amountArray.length == 0) {
				whole = "";
			} else {
				whole = amountArray[0];
			}

			if (amountArray.length == 2) {
				dec = amountArray[1];
			} else {
				dec = "";
			}
			amountWholeField.setString(whole);
			amountDec.setString(dec);
		}
	}

	public String getAmount() {
		if (super.mode == ScredScreen.VIEW_MODE) {
			return amountItem.getText();
		} else {
			String whole = amountWholeField.getString();
			String dec = amountDec.getString();

			// An empty whole part becomes 0 and a one-digit fraction is padded to two digits: ""
			// and "5" give "0.05", "3" and "50" give "3.50", and "3" with no fraction gives "3".
			if (whole.length() == 0) {
				whole = "0";
			}

			if (dec.length() == 0) {
				return whole;
			} else {
				if (dec.length() == 1) {
					dec = "0" + dec;
				}
				return whole + "." + dec;
			}
		}
	}

	public String getDescription() {
		if (super.mode == ScredScreen.VIEW_MODE) {
			return descriptionItem.getText();
		} else {
			return descriptionField.getString();
		}
	}
    
	public void setDescription(String msg) {
		if (super.mode == ScredScreen.VIEW_MODE) {
			descriptionItem.setText(msg);
		} else {
			descriptionField.setString(msg);
		}
	}
    
    public void commandAction(Command c, Displayable d) {
		try {
			// Cancel on the currency list returns to the form and keeps the current currency.
			if (c == cancelCurrencyChange) {
				getDisplay().setCurrent(directForm);
			} else if (c.getCommandType() == Command.OK || c.getCommandType() == Command.BACK) {
				listener.screenFinished(this, c);
			} else if (c == chCurrencyCmd) {
				getDisplay().setCurrent(currencyList);
			} else if (c == List.SELECT_COMMAND) {
				// The list rows were appended in the order of the currencies array, so the index
				// picks the matching Currency.
				int selectedNdx = ((List)d).getSelectedIndex();
				setCurrency(currencies[selectedNdx]);
				getDisplay().setCurrent(directForm);
			}
		} catch (ScredException e) {
			listener.screenError(this, e);
		}
	}
    
}
