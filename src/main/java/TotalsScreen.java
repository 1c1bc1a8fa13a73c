/*
 * Totals what each name is owed or owes from the stored transactions and shows the result on a
 * form. The constructor does all the work: it fills one Hashtable that maps each name string to a
 * MultiCurrencyBalance, builds the form, and makes it current. Pool and direct transactions both
 * feed that table, so the same name from either kind shares one balance. In each transaction the
 * creditor is credited the full amount and every indebted name is debited one equal share. The OK
 * command then hands the display back to nextDisplayable.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;

/**
 * Screen which displays "totals" (e.g. how much people owe for each
 * currency) calculated from the locally stored transaction records.
 */

public class TotalsScreen implements CommandListener
{
    /**
     * Where commandAction sends the display once the totals form is dismissed.
     */
    Displayable nextDisplayable;
    Display display;
    
    /**
     * Constructor, which builds up and displays the totals form.
     *
     * @param transactions  Transactions to calculate totals for.
     * @param display  Display to display forms on.
     * @param nextDisplayable  Displayable to return to on screen completion.
     */
    
    public TotalsScreen(Transaction[] transactions, Display display,
                        Displayable nextDisplayable)
        throws RecordStoreException, ScredException
    {
        this.display = display;
        this.nextDisplayable = nextDisplayable;
        
        // Keys are names rather than Person objects, so two Person instances with equal names
        // accumulate into one balance.
        Hashtable totalsData = new Hashtable();
        
        // Do some totalling.
        for (int i = 0; i < transactions.length; i++)
        {
            // Anything that is not a PoolTransaction goes to the direct branch, where the cast
            // throws ClassCastException for any other Transaction subclass.
            if (transactions[i] instanceof PoolTransaction)
            {
                PoolTransaction poolTrans = (PoolTransaction) transactions[i];
                Person lentByPerson = poolTrans.getLentBy();
                Person[] indebted = poolTrans.getIndebted();
                
                MultiCurrencyBalance balance;
                // Get the creditor's balance, creating and registering an empty one on first sight
                // of the name.
                if (!totalsData.containsKey(lentByPerson.getName()))
                {
                    balance = new MultiCurrencyBalance();
                    totalsData.put(lentByPerson.getName(), balance);
                }
                else
                {
                    balance = (MultiCurrencyBalance) totalsData.get(lentByPerson.getName());
                }
                
                // Increase amount lent by total owed
                balance.addMoney(new Money(poolTrans.getAmount(),
                                           poolTrans.getCurrency()));
                
                // Decrease amount that each indebted person is in debt by
                // their individual share.
                Money debtPerPerson = new Money(poolTrans.getAmount(),
                                                poolTrans.getCurrency());
                // The share is div applied to the full amount with the indebted count. For
                // example, 30 split over three names gives each name a debit of 30 divided by 3.
                debtPerPerson.div(indebted.length);
                
                // A name listed twice in indebted is debited twice. A creditor who also appears
                // here gets both the credit and a share debit on the same balance.
                for (int j = 0; j < indebted.length; j++)
                {
                    Person p = indebted[j];                
                    MultiCurrencyBalance indebtedBalance;

                    if (!totalsData.containsKey(p.getName()))
                    {
                        indebtedBalance = new MultiCurrencyBalance();
                        totalsData.put(p.getName(), indebtedBalance);
                    }
                    else
                    {
                        indebtedBalance = (MultiCurrencyBalance) totalsData.get(p.getName());
                    }
                    
                    indebtedBalance.decreaseMoney(debtPerPerson);
                }
            }
            else
            {
                // Direct transactions carry plain name strings rather than Person objects, so the
                // same totalling is repeated here on those strings.
                Debug.println("Direct transaction");
                DirectTransaction dirTrans = (DirectTransaction) transactions[i];
                String lentName = dirTrans.getCreditor();
                String[] indebted = dirTrans.getIndebted();

                MultiCurrencyBalance balance;
                // This uses the same lookup-or-create step as the pool branch. Sharing the table
                // means a name from both kinds of transaction ends up with a single balance.
                if (!totalsData.containsKey(lentName))
                {
                    balance = new MultiCurrencyBalance();
                    totalsData.put(lentName, balance);
                }
                else
                {
                    balance = (MultiCurrencyBalance) totalsData.get(lentName);
                }
                
                // Increase amount lent by total amount.
                balance.addMoney(new Money(dirTrans.getAmount(),
                                           dirTrans.getCurrency()));
                
                // Decrease amount that each indebted person is in debt by
                // their individual share.
                Money debtPerPerson = new Money(dirTrans.getAmount(),
                                                dirTrans.getCurrency());
                debtPerPerson.div(indebted.length);
                
                for (int j = 0; j < indebted.length; j++)
                {
                    String name = indebted[j];                
                    MultiCurrencyBalance indebtedBalance;

                    if (!totalsData.containsKey(name))
                    {
                        indebtedBalance = new MultiCurrencyBalance();
                        totalsData.put(name, indebtedBalance);
                    }
                    else
                    {
                        indebtedBalance = (MultiCurrencyBalance) totalsData.get(name);
                    }
                    
                    indebtedBalance.decreaseMoney(debtPerPerson);
                }
            }
        }
        
        // Now display data.
        Form totalsForm = new Form("Totals From Stored");
        // The table stays empty only when the transactions array is empty, because every
        // transaction adds at least its creditor.
        if (totalsData.size() == 0)
        {
            totalsForm.append("No transactions stored.");
        }
        else
        {
            // The order in which names are listed follows the Hashtable enumeration, which is not
            // sorted.
            for (Enumeration e = totalsData.keys(); e.hasMoreElements(); )
            {
                String name = (String) e.nextElement();
                Debug.println("Totals for person: " +name);
                MultiCurrencyBalance balance = (MultiCurrencyBalance) totalsData.get(name);
                Debug.println("Get totals");
                // Each entry in totals is shown as one row with its currency symbol and value
                // string.
                Money[] totals = balance.getTotals();
                
                totalsForm.append(new StringItem(name+ ":", "\n"));
                
                for (int i = 0; i < totals.length; i++)
                {
                    String currencySymbol = totals[i].getCurrency().getSymbol();
                    totalsForm.append(new StringItem(currencySymbol+ ": ",
                                        totals[i].getValueString()+ "\n"));
                }
                totalsForm.append("\n");
                    
                // The balance is only reset after all of its rows have been appended to the form.
                Debug.println("Reset person's totals");
                // Total person has been added to screen, so reset data ready
                // for next person.
                balance.resetTotals();
            }
            
            // This note appears only when there was at least one name to show.
            totalsForm.append("Sums approximated from locally stored transactions. "
                              + "Sync transactions and see web for exact values.");
        }
        totalsForm.addCommand(new Command("OK", Command.OK, 1));
        totalsForm.setCommandListener(this);
        // Building a TotalsScreen shows it immediately; there is no separate show step.
        display.setCurrent(totalsForm);
    }
    
    /**
     * CommandListener implementation.
     *
     * @param  c  Command.
     * @param  d  displayable.
     */
    
    public void commandAction(Command c, Displayable d)
    {
        // Only the OK command is added, so any command received here ends the screen and returns
        // to the stored displayable.
        display.setCurrent(nextDisplayable);
    }
}
