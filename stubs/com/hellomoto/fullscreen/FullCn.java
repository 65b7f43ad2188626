package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for a phone vendor's full-screen canvas base class, which no registry serves. It hands
 * the device's key presses and releases to the subclass's KEYPRESSED and KEYRELEASED.
 */
public abstract class FullCn extends Canvas
{
    protected void keyPressed(int keycode)
    {
        KEYPRESSED(keycode);
    }

    protected void keyReleased(int keycode)
    {
        KEYRELEASED(keycode);
    }

    public abstract void KEYPRESSED(int keycode);

    public abstract void KEYRELEASED(int keycode);
}
