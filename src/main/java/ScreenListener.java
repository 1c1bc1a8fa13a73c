import javax.microedition.lcdui.Command;

/**
 * Listener to listen to events from a screen. This is used rather than using
 * the MIDP event listener on the screen components themselves, as it is
 * necessary to provide generally useful wrappers around these components,
 * e.g. a wrapper around currencies form allows it to be used in lists and
 * dialog boxes.
 */

public interface ScreenListener
{
    /**
     * Called when a screen has finished with (e.g. it has been completed or
     * cancelled).
     *
     * @param screen  Screen which is finished with.
     * @param command Command that made the screen finish.
     */
    
    public void screenFinished(ScredScreen screen, Command command)
        throws ScredException;
    
    /**
     * Called when an error occurs on a screen. This is different to an
     * exception occurring while dealing with the successful "finish" of a
     * screen. This can be used to display an error that the user needs to
     * fix before finishing the screen, such as invalid data input.
     *
     * @param screen Screen on which the error occurred.
     * @param e      Exception thrown which brought about the error.
     */
    
    public void screenError(ScredScreen screen, Exception e);
}
