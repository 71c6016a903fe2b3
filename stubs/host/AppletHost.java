/*
 * Stand-in for the applets' host, a web browser's Java plug-in, which JDK 17 no longer has.
 * It is not part of the chat program: it only puts an applet in a Frame, gives it its code base,
 * document base and parameters, calls init() and start(), and stop() and destroy() when the
 * window is closed.
 *
 *   java -cp 'target/classes:target/lib/*' host.AppletHost APPLET_CLASS CODE_BASE_FOLDER [name=value ...]
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class AppletHost extends Frame implements AppletStub, AppletContext
{
    Applet applet;
    URL codeBase;
    Hashtable<String, String> params = new Hashtable<String, String>();

    /** Shows the applet with its code base folder and name=value parameters; init() and start() are called. */
    public AppletHost(Applet applet, String codeBaseFolder, String... params) throws Exception
    {
        super(applet.getClass().getName());
        this.applet = applet;
        codeBase = new File(codeBaseFolder).getAbsoluteFile().toURI().toURL();
        for (String p : params)
            this.params.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        applet.setStub(this);
        add("Center", applet);
        addNotify();
        show();
        applet.init();
        validate();
        applet.start();
    }

    public static void main(String[] args) throws Exception
    {
        String[] params = new String[args.length - 2];
        System.arraycopy(args, 2, params, 0, params.length);
        new AppletHost((Applet) Class.forName(args[0]).newInstance(), args[1], params);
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

    protected void processWindowEvent(WindowEvent e)
    {
        // A focused text field's input method listens on this window: AWT then sends the close here.
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
            handleEvent(new Event(this, Event.WINDOW_DESTROY, null));
        super.processWindowEvent(e);
    }

    // AppletStub
    public boolean isActive() { return true; }
    /**
     * A browser gives the page holding the applet as document base; here it is the code base
     * folder.
     */
    public URL getDocumentBase() { return codeBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }

    public void appletResize(int width, int height)
    {
        Insets insets = insets();
        resize(insets.left + insets.right + width, insets.top + insets.bottom + height);
        validate();
    }

    // AppletContext
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public AudioClip getAudioClip(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return new Vector<Applet>().elements(); }
    /**
     * Does nothing, where a browser would load the URL in a window.
     */
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
