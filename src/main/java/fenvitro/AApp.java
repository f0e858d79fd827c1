/*
 * Fills the shared main-canvas slot when BaseApp's constructor calls newMain.
 */
package fenvitro;

public class AApp extends BaseApp {
    protected final void newMain() {
        cvMain = new AppCanvas(this, 4096, 5, 176, 200);

    }
}
