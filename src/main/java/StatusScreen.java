import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * A popup screen used to display status to the user. Usually the status
 * would be quite brief so that all the information can be displayed at
 * once.
 */

public class StatusScreen
{
    /**
     * Form instance.
     */
    
    Form statusScreen;
    /**
     * Display to set the current screen on.
     */
    
    Display display;
    /**
     * Displayable which was set as current before this screen was
     * displayed.
     */
    Displayable oldDisplayable;
    
    /**
     * Constructor for status screen.
     *
     * @param  display  Display to switch current screen on.
     */
    
    public StatusScreen(Display display)
    {
        statusScreen = new Form("Scred Status");
        // Form wraps the string in a StringItem. setStatus depends on it being item 0.
        statusScreen.append("");
        this.display = display;
    }
    
    /**
     * Set the text displayed on the status screen.
     *
     * @param  status  Text to display in screen.
     */
    
    public void setStatus(String status)
    {
        // Cast succeeds only while item 0 is the StringItem added in the constructor.
        StringItem si = (StringItem) statusScreen.get(0);
        si.setText(status);
    }
    
    /**
     * Get whatever was the current displayable when the status screen was
     * set to be current. This should be used after finishing with the
     * status screen to switch back to the original screen.
     * 
     * @return Old Displayable.
     */
    
    public Displayable getOldDisplayable()
    {
        // Null until setCurrent has been called at least once.
        return oldDisplayable;
    }
    
    /**
     * Set the status screen as current, to be displayed when Display
     * forces pending repaints.
     */
    
    public void setCurrent()
    {
        // Shown again while current, it keeps the screen it came from.
        if (display.getCurrent() != statusScreen)
            oldDisplayable = display.getCurrent();
        // Display switches on its next repaint, not immediately.
        display.setCurrent(statusScreen);
    }
}
