import javax.microedition.lcdui.Display;

/**
 * A screen used to view, edit or add a transaction.
 */

public class TransactionScreen extends ScredScreen
{
    // Screen display modes.
    public static final int EDIT_MODE = 0;
    public static final int VIEW_MODE = 1;
    public static final int ADD_MODE = 2;
    
    protected int mode;
    
    /**
     * Constructor.
     *
     * @param display Display to display screens on.
     * @param mode    Screen's display mode.
     */
    
    public TransactionScreen(Display display, int mode)
    {
        super(display);
        this.mode = mode;
    }
}
