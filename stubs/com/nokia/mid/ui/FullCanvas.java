// Replaces the Nokia UI API here (no registry serves it): a Canvas in full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        // full-screen mode hands the soft keys to keyPressed (-6, -7)
        setFullScreenMode( true );
    }
}
