import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds one running Money per Currency, keyed by the Currency object.
 */
public class MultiCurrencyBalance {

    private Hashtable totals;

    public MultiCurrencyBalance() {
        resetTotals();
    }

    /**
     * Get current totals
     *
     * @return the current totals
     */
    public Money[] getTotals() {
        // Order follows the Hashtable, not insertion. The array holds the stored totals
        // themselves, so changing one changes the balance.
        Money[] moneys = new Money[totals.size()];
        Enumeration enumeration = totals.elements();
        for (int i = 0; enumeration.hasMoreElements(); i++) {
            moneys[i] = (Money) enumeration.nextElement();
        }
        return moneys;
    }

    public void resetTotals() {
        totals = new Hashtable();
    }

    /**
     * Adds a Money object to the total, for the concerned currency.
     *
     * @param money the Money to add
     */
    public void addMoney(Money money) {
        Money tmp;
        if (totals.containsKey(money.getCurrency())) {
            tmp = (Money) totals.get(money.getCurrency());
        } else {
            tmp = new Money("0", money.getCurrency());
            totals.put(money.getCurrency(), tmp);
        }
        tmp.add(money);
    }

    /**
     * Decrease the money object to the total balance, for the concerned
     * currency.
     *
     * @param money the Money to decrease
     */
    public void decreaseMoney(Money money) {
        Money tmp;
        if (totals.containsKey(money.getCurrency())) {
            tmp = (Money) totals.get(money.getCurrency());
        } else {
            // A currency not seen before starts from zero, so decreasing it first gives a negative
            // total.
            tmp = new Money("0", money.getCurrency());
            totals.put(money.getCurrency(), tmp);
        }
        tmp.decrease(money);
    }
}
