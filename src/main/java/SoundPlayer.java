/*
 * Wraps one MMAPI Player built from a resource stream. The two-argument constructor opens the
 * resource and creates a MIDI or AMR player. play starts it looping forever when the shared
 * enabled switch is on, and stop halts it if play had started it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{

    public SoundPlayer()
    {
        type = "";
        player = null;
        playing = false;
    }

    /**
     * Creation errors are swallowed, and any format other than "MIDI" or "AMR" creates nothing. In
     * either case player stays null, and play and stop then do nothing.
     */
    public SoundPlayer(String path, String format)
    {
        type = "";
        player = null;
        playing = false;
        stream = getClass().getResourceAsStream(path);
        type = format;

        try
        {
            createPlayer();
        }
        catch(Exception exception) { }
    }

    public void play()
    {
        if(player != null)
        {
            try
            {
                if(enabled)
                {
                    // A loop count of -1 repeats until stopped.
                    player.setLoopCount(-1);
                    player.start();
                    playing = true;
                }
            }
            catch(Exception exception)
            {
                System.out.println("player Player error!");
                exception.printStackTrace();
            }
        }
    }

    public void stop()
    {
        if(player != null)
        {
            try
            {
                if(playing)
                {
                    player.stop();
                }
            }
            catch(Exception exception)
            {
                System.out.println("stop Player error!");
                exception.printStackTrace();
            }
        }
    }

    public void createPlayer()
        throws Exception
    {
        if(type.equals("MIDI"))
            player = Manager.createPlayer(stream, "audio/midi");
        if(type.equals("AMR"))
            player = Manager.createPlayer(stream, "audio/amr");
    }

    private InputStream stream;
    private String type;
    public Player player;
    /**
     * Shared by all players. While it is false, play starts nothing, but a player that is already
     * running keeps going.
     */
    public static boolean enabled = true;
    public boolean playing;
}
