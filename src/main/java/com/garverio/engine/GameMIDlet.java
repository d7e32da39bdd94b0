/*
 * Runs the application's MIDP lifecycle. The constructor publishes itself in s_instance and builds
 * the logo screen. startApp shows the logo screen on first launch, or wakes the game canvas when
 * it is already current. pauseApp passes a hide notice to that canvas. destroyApp clears the
 * display, may ask the platform to open a web page, and then ends the application.
 */
package com.garverio.engine;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameLoop;
import unnamed.GameScreen;
import unnamed.LogoCanvas;

public class GameMIDlet extends MIDlet {

    /**
     * Static handles shared with the rest of the game; s_canvas is cleared in destroyApp.
     */
    public static GameMIDlet s_instance;
    public static GameLoop s_manager;
    public static GameScreen s_canvas;
    public static boolean s_isJumpWap = false;
    private LogoCanvas m_logoCanvas;

    public GameMIDlet() {
        s_instance = this;
        m_logoCanvas = new LogoCanvas(this, s_canvas);
    }

    // <editor-fold defaultstate="collapsed" desc="MIDlet Members">
    public void startApp() {
        // getCurrent is null only before anything has been shown, which separates first launch
        // from a resume after pauseApp.
        if (Display.getDisplay(this).getCurrent() == null) {
            Display.getDisplay(this).setCurrent(m_logoCanvas);
        } else if (Display.getDisplay(this).getCurrent() == s_canvas) {
            s_canvas.showNotify();
        }
    }

    public void pauseApp() {
        // pauseApp can arrive before the game canvas exists, hence the null check.
        if (s_canvas != null) {
            s_canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        if (s_isJumpWap) {
            GameLoop.canvas.setFullScreenMode(false);
            try {
                // A failed platform request is only logged, and shutdown continues either way.
                s_instance.platformRequest("http://portal.example/wap/s.do?j=3channel");
            } catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
            } finally {
                GameLoop.canvas.setFullScreenMode(false);
            }
        }
        s_canvas = null;
        notifyDestroyed();
    }
    // </editor-fold>
}
