/*
 * Shows a text screen over whatever is current and returns to it on its back command. showInfo
 * saves the current Displayable, sets the title, appends a fixed text when the title equals one of
 * two built-in strings, and shows the form. Any other title shows a form with only the title. The
 * back command restores the saved screen and clears the form. ActMIDlet.instance must be set
 * before use, because every Display lookup goes through it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class InfoForm extends Form
    implements CommandListener
{

    public InfoForm()
    {
        super("");
        backCommand = new Command("\u0412\u043E\u0437\u0432\u0440\u0430\u0442", Command.BACK, 1);
        returnTo = null;
        setCommandListener(this);
        addCommand(backCommand);
    }

    public void showInfo(String s)
    {
        // This must run before setCurrent(this) below; otherwise the form would record itself as
        // the screen to return to.
        setReturnScreen(Display.getDisplay(ActMIDlet.instance).getCurrent());
        setTitle(s);
        if(s.equals("\u041F\u043E\u043C\u043E\u0449\u044C"))
            append("\u041F\u043E\u043C\u043E\u0449\u044C \n \n / 2 \u043F\u0440\u044B\u0436\u043E\u043A / \u0432\u0432\u0435\u0440\u0445 \u043F\u043E \u043B\u0435\u0441\u0442\u043D\u0438\u0446\u0435 \n / 8 \u0432\u043D\u0438\u0437/\u0432\u043D\u0438\u0437 \u043F\u043E \u043B\u0435\u0441\u0442\u043D\u0438\u0446\u0435/ \u0432\u043B\u0435\u0432\u043E 4  / \u0432\u043F\u0440\u0430\u0432\u043E 6 / \u043D\u0430\u043F\u0430\u0434\u0435\u043D\u0438\u0435 5/ \u0441\u0443\u043F\u0435\u0440 \u043E\u0440\u0443\u0436\u0438\u0435 \u0438 \u0437\u0430\u043A\u043B\u0430\u0434\u043A\u0430 \u0432\u0437\u0440\u044B\u0432\u0447\u0430\u0442\u043A\u0438 0 \n \n");
        if(s.equals("\u0412\u043A\u043B\u044E\u0447\u0435\u043D\u043E"))
            append("\u0418\u0433\u0440\u0430 \u0440\u0430\u0437\u0440\u0430\u0431\u043E\u0442\u0430\u043D\u0430 : www.gamestudio.example \n \u042D\u043B\u0435\u043A\u0442\u0440\u043E\u043D\u043D\u0430\u044F \u043F\u043E\u0447\u0442\u0430: support@gamestudio.example \n \u0425\u043E\u0442\u0438\u0442\u0435 \u0437\u0432\u043E\u043D\u0438\u0442\u0435 \u0432 \u041A\u0438\u0442\u0430\u0439 \u0438 \u0440\u0443\u0433\u0430\u0439\u0442\u0435\u0441\u044C \u043D\u0430 \u043A\u0430\u0447\u0435\u0441\u0442\u0432\u043E \u0438\u0433\u0440\u044B: 00000000000 ");
        Display.getDisplay(ActMIDlet.instance).setCurrent(this);
    }

    public void setReturnScreen(Displayable displayable)
    {
        returnTo = displayable;
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if(command == backCommand)
        {
            Display.getDisplay(ActMIDlet.instance).setCurrent(returnTo);
            // Clearing is needed because showInfo only appends, so texts would pile up over
            // repeated calls.
            deleteAll();
        }
    }

    public Command backCommand;
    public Displayable returnTo;
}
