/*
 * Shows a form with a progress gauge while work runs, then returns to whatever screen was current
 * before. show must come before finished, because show records the screen that finished restores.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class ProgressScreen implements CommandListener {

    private Gauge progressGauge;
    private Form dialog;
    private Display display;
    private Displayable oldScreen;

    public ProgressScreen(Display display, String title,
                String progressTitle, int maxValue) {
        dialog = new Form(title);
        // Non-interactive gauge running from 0 to maxValue; setStep moves it.
        progressGauge = new Gauge("Progress:", false, maxValue, 0);
        dialog.append(progressTitle);
        dialog.append(progressGauge);
        dialog.setCommandListener(this);
        this.display = display;
    }

    public void show() {
        oldScreen = display.getCurrent();
        display.setCurrent(dialog);
    }

    public void finished() {
        display.setCurrent(oldScreen);
    }

    public void setStep(int step) {
        progressGauge.setValue(step);
    }

    /**
     * Does nothing; no commands are added to the form here.
     */
    public void commandAction(Command cmd, Displayable disp) {
    }
}
