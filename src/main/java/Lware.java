/*
 * A frame that shows the given label centred at its packed size, keeps the applet context it was
 * given, and only hides itself when its window is closed.
 */
import java.applet.AppletContext;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

// The notice window of a copy that is not registered for its page's host.
public class Lware extends Frame
{
    AppletContext context;

    public Lware(AppletContext context, Label notice)
    {
        this.context = context;
        add("Center", notice);
        pack();
    }

    public boolean handleEvent(Event event)
    {
        if (event.id == Event.WINDOW_DESTROY)
        {
            hide();
            return true;
        }
        return super.handleEvent(event);
    }
}
