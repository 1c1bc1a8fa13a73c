/*
 * Shows a form with a message and one Command per option, and forwards every command press to a
 * DialogListener. The constructor builds the form, sets itself as the command listener and makes
 * the form current at once, so creating a Dialog switches the screen. The id and miscData let one
 * listener tell dialogs apart and carry context back.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;

public class Dialog implements CommandListener {

	public static final String OK = "Ok";

	public static final String CANCEL = "Cancel";

	private Screen prevScreen;

	private DialogListener listener;

	private Form dialog;

	private Object miscData;

	private String id;

	/**
	 * Labels equal to OK or CANCEL get the matching command types; any other label becomes a
	 * SCREEN command.
	 */
	private static DialogOption[] buildDialogOptions(String[] options) {
		DialogOption[] dialogOptions = new DialogOption[options.length];

		for (int i = 0; i < options.length; ++i) {
			if (options[i].equals(OK)) {
				dialogOptions[i] = new DialogOption(options[i], Command.OK);
			} else if (options[i].equals(CANCEL)) {
				dialogOptions[i] = new DialogOption(options[i], Command.CANCEL);
			} else {
				dialogOptions[i] = new DialogOption(options[i], Command.SCREEN);
			}
		}
		return dialogOptions;
	}

	public Dialog(Display display, DialogListener listener,
			String title, String message, String[] options) {
		// This form uses the id "undefined" and no misc data.
		this(display, listener, "undefined", title, message, buildDialogOptions(options), null);
	}

	public Dialog(Display display, DialogListener listener,
			String id, String title, String message, DialogOption[] options, Object miscData) {
		Command[] commands = new Command[options.length];

		this.miscData = miscData;
		this.id = id;
		dialog = new Form(title);
		this.listener = listener;
		dialog.append(message);

		for (int i = 0; i < commands.length; ++i) {
			commands[i] = new Command(
					options[i].getName(),
					options[i].getCmdType(),
					1);

			dialog.addCommand(commands[i]);
		}
		dialog.setCommandListener(this);

		display.setCurrent(dialog);
	}

	public Object getMiscData() {
		return miscData;
	}

	public String getID() {
		return id;
	}

	public String getTitle() {
		return dialog.getTitle();
	}

	/**
	 * Every command, whatever its type, goes to the listener with this dialog; the display is not
	 * changed here.
	 */
	public void commandAction(Command c, Displayable d) {
		listener.dialogAction(this, c);
	}
}
