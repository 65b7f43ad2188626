/*
 * Loads an image resource by path. On any failure it logs the path and stack trace and returns a
 * blank 1x1 image instead of null.
 */
import javax.microedition.lcdui.Image;

public class ImageLoader
{

    public ImageLoader()
    {
    }

    public static Image loadImage(String s)
    {
        try
        {
            return Image.createImage(s);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("error ").append(s).toString());
            exception.printStackTrace();
            return Image.createImage(1, 1);
        }
    }
}
