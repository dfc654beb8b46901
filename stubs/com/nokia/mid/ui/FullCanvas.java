// Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no registry serves:
// a MIDP Canvas that takes the whole screen. The game calls nothing else of it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
