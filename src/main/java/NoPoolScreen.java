/*
 * Shows one form telling the user they belong to no pools. The form is handed to the ScredScreen
 * base through setDisplayable and returned again by getDisplayable.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class NoPoolScreen extends ScredScreen {

    Form mainForm;

    public NoPoolScreen(Display display, CommandListener commandListener) {
        super(display);

        mainForm = new Form("No Pools");
        setDisplayable(mainForm);

        //text information to that this is empty
        mainForm.append("You are not a member of any pools. You can still create " +
            "and manage Direct Screds from the options. When you join at least " +
            "one pool, and refresh, you will get the form for Screding to pools " +
            "here.");

        // Commands on this form go to the caller's listener; this screen adds no commands of its
        // own.
        mainForm.setCommandListener(commandListener);
    }

    /**
     * Get the displayable to show for this screen.
     */
    public Displayable getDisplayable() {
        return mainForm;
    }

}
