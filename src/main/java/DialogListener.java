/*
 * Callback that receives the dialog and the command the user chose.
 */
import javax.microedition.lcdui.Command;

public interface DialogListener {
	public void dialogAction(Dialog dialog, Command c);
}
