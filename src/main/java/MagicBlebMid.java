/*
 * Builds the BubbleCanvas on the first startApp and reuses it on later starts; pause and destroy
 * do nothing.
 */
import javax.microedition.midlet.MIDlet;

public class MagicBlebMid extends MIDlet {
    BubbleCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new BubbleCanvas(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
