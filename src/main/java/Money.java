/*
 * Each money object is tied to one currency.
 */
public class Money {
  private Currency currency;
  private long value;   //in minor unit: cent, penny etc

  public Money(String amount, Currency currency){
    Debug.println("Money amount: " + amount);
    int index = amount.indexOf(".");
    int wholeUnit;
    int minor;
    if (index == -1) {
      wholeUnit = Integer.parseInt(amount);
      minor = 0;
    } else {
      wholeUnit = Integer.parseInt(amount.substring(0, index));
      // The fraction is decimal: "12.5" is 12.50, so it is filled out to the currency's digits.
      String fraction = amount.substring(index + 1, amount.length());
      // Digits come from the penny amount minus one: with 100 the fraction gets two digits, so
      // "12.5" becomes "50" and the value becomes 1250.
      while (fraction.length() < String.valueOf(currency.pennyAmount()).length() - 1) {
        fraction += "0";
      }
      minor = Integer.parseInt(fraction);
      // The fraction of a negative amount counts down from its whole part.
      if (amount.startsWith("-")) {
        minor = -minor;
      }
    }
    // The whole part is scaled to minor units first: "-1.25" with 100 gives -100 + -25 = -125.
    // "-0.25" parses its whole part as 0 and relies on the sign check above.
    value = wholeUnit * currency.pennyAmount() + minor;
    Debug.println("Money value: " + value);
    this.currency = currency;
  }

  public String toString() {
    return getValueString() + " " + currency;
  }

  public String getValueString() {
    String tmpPenny = new StringBuffer("").append(currency.pennyAmount()).
        toString();
    // The remainder keeps the value's sign, so it is made positive before padding.
    String tmpFraction = new StringBuffer("").
        append(Math.abs(value % currency.pennyAmount())).toString();
    // A debt under one unit has no sign in its whole part, so it is written here.
    return new StringBuffer(value < 0 && value > -currency.pennyAmount() ? "-" : "").
        append(value / currency.pennyAmount()).
        append(".").append(
        Util.padFront(tmpFraction, tmpPenny.length() - 1, "0")).
        toString();

  }

  /**
   * Both parts truncate toward zero and carry the value's sign: -125 gives -1 and -25.
   */
  public long getWhole() {
    return value / currency.pennyAmount();
  }

  public long getFraction() {
    return value % currency.pennyAmount();
  }

  /**
   * Integer division drops any remainder in minor units and rounds toward zero.
   */
  public void div(int devisor) {
    value = value / devisor;
  }

  public void add(Money money) {
    value += money.getValue();
  }

  public void decrease(Money money) {
    value -= money.getValue();
  }

  public long getValue() {
    return value;
  }

  public Currency getCurrency() {
    return currency;
  }
}
