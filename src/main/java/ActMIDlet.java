/*
 * MIDlet entry point. The constructor publishes the instance that other classes use for Display
 * lookups. startApp creates and shows the GameCanvas only once, then calls its startThread on
 * every start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ActMIDlet extends MIDlet
{

   public ActMIDlet()
   {
        gameView = null;
        instance = this;
    }

    public void startApp()
    {
        if(gameView == null)
        {
            gameView = new GameCanvas();
            Display.getDisplay(this).setCurrent(gameView);
        }

        gameView.startThread();
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean flag)
    {
    }

    private GameCanvas gameView;
    public static ActMIDlet instance;
}
