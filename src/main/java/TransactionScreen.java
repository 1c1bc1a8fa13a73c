import javax.microedition.lcdui.Display;

/**
 * A screen used to view, edit or add a transaction.
 */

public class TransactionScreen extends ScredScreen
{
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
        // Expected to be one of ScredScreen's EDIT_MODE, VIEW_MODE or ADD_MODE. It is not checked
        // here.
        this.mode = mode;
    }
}
