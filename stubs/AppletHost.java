// A stand-in applet host (a browser or an appletviewer does this part): it reads the
// page's first <applet> tag and its <param> tags, shows the applet in a Frame, hands it
// its stub and context, and calls init() and start(). Nothing more.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost extends Frame implements AppletStub, AppletContext
{
    static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    Applet applet;
    URL documentBase;
    URL codeBase;
    Hashtable params = new Hashtable();
    String status;

    public static void main(String[] args) throws Exception
    {
        File file = new File(args[0]);
        new AppletHost(file.exists() ? file.toURI().toURL() : new URL(args[0]));
    }

    public AppletHost(URL page) throws Exception
    {
        documentBase = page;
        InputStream in = page.openStream();
        String html = new String(in.readAllBytes(), "UTF-8");
        in.close();
        Matcher tag = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>").matcher(html);
        if (!tag.find())
        {
            throw new IllegalArgumentException("no <applet> tag in " + page);
        }
        Hashtable attributes = attributes(tag.group(1));
        Matcher param = Pattern.compile("(?is)<param\\b([^>]*)>").matcher(tag.group(2));
        while (param.find())
        {
            Hashtable pair = attributes(param.group(1));
            if (pair.get("name") != null && pair.get("value") != null)
            {
                params.put(((String)pair.get("name")).toLowerCase(), pair.get("value"));
            }
        }
        String base = (String)attributes.get("codebase");
        codeBase = new URL(page, base == null ? "." : base.endsWith("/") ? base : base + "/");
        String code = ((String)attributes.get("code")).replaceAll("\\.class$", "");
        ClassLoader loader = new URLClassLoader(new URL[] { codeBase }, AppletHost.class.getClassLoader());
        applet = (Applet)loader.loadClass(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        int width = Integer.parseInt((String)attributes.get("width"));
        int height = Integer.parseInt((String)attributes.get("height"));
        setTitle(page.toString());
        setLayout(null);
        add(applet);
        addNotify();
        Insets insets = insets();
        resize(width + insets.left + insets.right, height + insets.top + insets.bottom);
        applet.reshape(insets.left, insets.top, width, height);
        // the window shows while init() runs, the applet only once init() has made its images
        applet.hide();
        show();
        applet.init();
        applet.show();
        applet.start();
    }

    static Hashtable attributes(String text)
    {
        Hashtable found = new Hashtable();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find())
        {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            found.put(m.group(1).toLowerCase(), value);
        }
        return found;
    }

    public boolean handleEvent(Event event)
    {
        if (event.id == Event.WINDOW_DESTROY)
        {
            applet.stop();
            applet.destroy();
            System.exit(0);
        }
        return super.handleEvent(event);
    }

    /**
     * Always true here; a browser reports an applet as active only between start() and stop().
     */
    public boolean isActive()
    {
        return true;
    }

    public URL getDocumentBase()
    {
        return documentBase;
    }

    public URL getCodeBase()
    {
        return codeBase;
    }

    public String getParameter(String name)
    {
        return (String)params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    public void appletResize(int width, int height)
    {
        applet.resize(width, height);
    }

    public AudioClip getAudioClip(URL url)
    {
        // Gives null here, where a real host loads a clip from the URL.
        return null;
    }

    public Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name)
    {
        return null;
    }

    public Enumeration getApplets()
    {
        Vector all = new Vector();
        all.addElement(applet);
        return all.elements();
    }

    public void showDocument(URL url)
    {
        // Only prints the URL to System.out, where a browser shows the document; the two-argument
        // form also prints the target.
        System.out.println("showDocument: " + url);
    }

    public void showDocument(URL url, String target)
    {
        System.out.println("showDocument: " + url + " " + target);
    }

    public synchronized void showStatus(String text)
    {
        // Prints only text that differs from the last text; a browser shows each text in its
        // status bar.
        if (!text.equals(status))
        {
            status = text;
            System.out.println("status: " + text);
        }
    }

    public void setStream(String key, InputStream stream)
    {
    }

    public InputStream getStream(String key)
    {
        return null;
    }

    public Iterator getStreamKeys()
    {
        return null;
    }
}
