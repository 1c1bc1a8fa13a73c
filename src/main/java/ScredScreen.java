import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * All of the "screens" (e.g. forms) used by Scred are wrapped in a subclass
 * of this class, which can be used to perform some generic operations
 * such as stacking and dismissing screens.
 */

public class ScredScreen
{
    // Screen display modes.
    public static final int EDIT_MODE = 0;
    /**
     * Values are compared with == by subclasses, so they must stay distinct.
     */
    public static final int VIEW_MODE = 1;
    public static final int ADD_MODE = 2;
    
    /**
     * Set only by the screen that stacked this one. It is null for a screen never stacked.
     */
    private ScredScreen prevScreen;
    private Display display;
    /**
     * Actual displayable (e.g. a form) that this screen wraps.
     */
    private Displayable myDisplayable;
    
    /**
     * Constructor.
     *
     * @param display  Used to control the display of this screen.
     */
    
    public ScredScreen(Display display)
    {
        this.display = display;
    }
    
    /**
     * Set actual displayable that is wrapped.
     *
     * @param disp  Displayable to set.
     */

    public void setDisplayable(Displayable disp)
    {
        this.myDisplayable = disp;
    }
    
    /**
     * Set screen that was superseded by this screen, so that this screen
     * can be dismissed to go back.
     *
     * @param screen Screen superseded.
     */
    
    private void setPrevScreen(ScredScreen screen)
    {
        this.prevScreen = screen;
    }
    
    /**
     * Get display used to control display of this screen.
     *
     * @return Display.
     */
    
    public Display getDisplay()
    {
        return display;
    }
    
    /**
     * Install a new command on the screen.
     *
     * @param  command  Command to install.
     */
    
    public void addCommand(Command command)
    {
        // setDisplayable must have been called first, or this throws NullPointerException.
        myDisplayable.addCommand(command);
    }
    
    /**
     * Get the displayable that is wrapped. Note that this does not necessarily
     * need to be assigned the same display as is stored within this object 
     * (which is used to connect it to other objects).
     *
     * @return DIsplayable.
     */
    
    public Displayable getDisplayable()
    {
        return myDisplayable;
    }
    
    /**
     * Stack a screen on top of this screen, making the new screen current.
     *
     * @param screen  Screen to add.
     */
    
    public void stackScreen(Display display, ScredScreen screen)
    {
        // Replaces this screen's stored display with the one passed.
        this.display = display;
        display.setCurrent(screen.getDisplayable());
        // Links back so that dismissing the new screen returns to this one.
        screen.setPrevScreen(this);
    }
    
    /**
     * Dismiss this screen, e.g. return to the previous screen.
     */
    
    public void dismiss()
    {
        // A screen that was never stacked does nothing on dismiss.
        if (prevScreen == null)
            return; // Shouldn't happen.
        
        display.setCurrent(prevScreen.getDisplayable());
        // Cleared so that a second dismiss does nothing and the earlier screen is no longer
        // referenced.
        prevScreen = null;
    }
}
