/*
 * Shows a titled form of messages with one OK command that moves on to a given screen; callers
 * append text, then call setCurrent to show it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class InfoScreen implements CommandListener {

  Display display;
  Displayable nextDisplayable;
  Form infoForm;

  public InfoScreen(
    Display display,
    String title,
    Displayable nextDisplayable
  ) {
    this.display = display;
    infoForm = new Form(title);
    this.nextDisplayable = nextDisplayable;
    infoForm.addCommand(
      new Command("OK", Command.OK, 1)
    );
    infoForm.setCommandListener(this);
  }

  public void append(String message) {
    infoForm.append(message);
  }

  public void setCurrent() {
    display.setCurrent(infoForm);
  }

  /**
   * Any command on the form, in practice only OK, moves to nextDisplayable.
   */
  public void commandAction(Command cmd, Displayable disp) {
    display.setCurrent(nextDisplayable);
  }

}
