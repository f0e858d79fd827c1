/*
 * Runs the MIDlet lifecycle around one shared canvas. The constructor stores the Display and then
 * calls the subclass hook newMain, which is expected to assign the static cvMain. startApp shows
 * that canvas, and destroyApp asks it to save its data.
 */
package fenvitro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseApp extends MIDlet {
    private static Display display;

    protected static baseCanvas cvMain = null;

    public BaseApp() {
        display = Display.getDisplay(this);
        // newMain runs after display is set, so code it triggers can already use vibrator.
        newMain();

    }

    protected abstract void newMain();

    protected final void startApp() {

        if (cvMain == null) {
            notifyDestroyed();
        }
        // run main canvas
        display.setCurrent(cvMain);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        cvMain.saveData(false);
    }

    public final void exitMIDlet() {
        destroyApp(true);
        notifyDestroyed();
    }

    public static void vibrator() {
        display.vibrate(200);// milliseconds
    }

}
