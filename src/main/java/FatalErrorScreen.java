/*
 * Shows a fatal error message and hands the user's choice to a FatalErrorCleaner. Recoverable
 * errors offer Reset and Exit, others only Exit; Reset asks the cleaner to delete data, and any
 * other command does not.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class FatalErrorScreen implements CommandListener {

  private FatalErrorCleaner cleaner;

  public FatalErrorScreen(
    Display display,
    String message,
    FatalErrorCleaner cleaner
  ) {
    // Errors are treated as recoverable unless a caller says otherwise.
    this(display, message, cleaner, true);
  }
  
  public FatalErrorScreen(
    Display display,
    String message,
    FatalErrorCleaner cleaner,
    boolean userRecoverable
  ) {
    this.cleaner = cleaner;
    Form form = new Form("Fatal Error");
    form.append(message);
    if (userRecoverable) {
      form.append("\n\nApplication will exit. Reset all data first " +
                  "or just exit?");
      form.addCommand(
        new Command("Reset", Command.OK, 1)
      );
    } 
    form.addCommand(
      new Command("Exit", Command.EXIT, 1)
    );
    form.setCommandListener(this);
    display.setCurrent(form);
  }

  /**
   * Only Reset has type OK, so it alone passes true.
   */
  public void commandAction(Command cmd, Displayable disp) {
    if (cmd.getCommandType() == Command.OK) {
      cleaner.fatalErrorCleanup(true);
    } else {
      cleaner.fatalErrorCleanup(false);
    }
  }

}
