/*
 * Builds a login form with username and password fields and hands what the user enters to a
 * LoginListener. The constructors only prepare the form, and setCurrent or getScreen puts it on
 * the display. setStaticUsername can replace the editable username with fixed text, which OK then
 * reports instead. Exit, offered only when there is no previous screen, reports a null username
 * and password, while Cancel, offered otherwise, just returns to that screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class LoginScreen implements CommandListener
{
    Form loginScreen;

    Display display;
    
    LoginListener loginListener;

    TextField loginName;

    StringItem loginNameStatic;

    /**
     * Form index of the username field, kept so setStaticUsername can replace it in place.
     */
    int usernameItemIdx;

    TextField password;

    Displayable oldDisplayable;

    /**
     * Passed unchanged to every login callback.
     */
    boolean resetData;
    
    public LoginScreen(String title,
		       Display d, Displayable old_d,
		       LoginListener ls, boolean show_register_hint,
		       boolean reset_data)
    {
	// Delegates with an empty message, so no message line is added.
	this(title, "", d, old_d, ls, show_register_hint, reset_data);
    }

    public LoginScreen(String title, String message,
		       Display d, Displayable old_d,
		       LoginListener ls, boolean show_register_hint,
		       boolean reset_data)
    {
	oldDisplayable = old_d;

	loginScreen = new Form(title);

	Command ok_c = new Command("OK", Command.OK, 1);
	Command cancel_c = new Command("Cancel",
				       Command.CANCEL, 2);
	Command exit_c = new Command("Exit",
				     Command.EXIT, 2);
	
	if(message.length() != 0)
	{
	    loginScreen.append(message + 
			       "\n");
	}
	
	loginName =
	    new TextField("Username:", "", 
			  32, TextField.ANY);
	
	password =
	    new TextField("Password:", "",
			  32, TextField.PASSWORD);
	
	usernameItemIdx =
	    loginScreen.append(loginName);

	loginScreen.append(password);

	if(show_register_hint)
	{
	    loginScreen.
		append("\nCheck http://www.debt-tracker.example/ to register!");
	}

	loginScreen.addCommand(ok_c);

	// Without a screen to return to, Exit is the only way out besides OK.
	if(oldDisplayable == null)
	{
	    loginScreen.addCommand(exit_c);
	}
	else
	{
	    loginScreen.addCommand(cancel_c);
	}
	
	loginScreen.setCommandListener(this);
	
	display = d;

	loginListener = ls;

	resetData = reset_data;
    }

    /**
     * Swaps the editable username for fixed text at the same form position; the null loginName is
     * the flag commandAction checks.
     */
    public void setStaticUsername(String s)
    {
	loginNameStatic = new StringItem("\nUsername: ", s);

	loginScreen.set(usernameItemIdx, loginNameStatic);

	loginName = null;
    }

    public Screen getScreen()
    {
        return loginScreen;
    }

    public void setCurrent()
    {
        display.setCurrent(loginScreen);
    }
    
    public void commandAction(Command c, Displayable d)
    {
	// OK reports the typed password together with either the typed username or the fixed one.
	if(c.getCommandType() == Command.OK)
	{
	    // If loginName is null then we know we're
	    // using a static username.

	    if(loginName != null)
	    {
		loginListener.login(loginName.getString(),
				    password.getString(),
				    resetData);
	    }
	    else
	    {
		loginListener.login(loginNameStatic.getText(),
				    password.getString(),
				    resetData);
	    }	    
	}
	else if(c.getCommandType() == Command.CANCEL)
	{
	    display.setCurrent(oldDisplayable);
	}
	else // EXIT
	{
	    // Any other command is Exit, reported as null credentials.
	    loginListener.login(null, null, resetData);
	}
    }
}
