/*
 * Runs the same three scenarios against both ChatApplet and ChatDZBB: a full session, the checks
 * made before login, and a connection the server drops. Each applet is hosted in AppletHost and
 * talks to a real ChatServer on the default port, with a raw Client as the second user. The
 * helpers read the applet's fields by reflection and push synthetic AWT events straight into
 * handleEvent; only pixel checks go through the real screen via Robot.
 */
package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.AWTException;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.List;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import host.AppletHost;

/**
 * ChatApplet and ChatDZBB, each made and started in the applet host stand-in and driven through
 * its own handlers, against a real ChatServer on the applets' port 10000.
 */
public class AppletTest
{
    ChatServer server;
    Applet applet;
    AppletHost host;
    Client dave;

    @Before
    public void start() throws Exception
    {
        // The applets connect to a fixed port, so this server cannot use a free random one.
        server = new ChatServer(ChatServer.DEFAULT_PORT);
    }

    @After
    public void stop() throws Exception
    {
        // stop() expects open() to have run, since it uses applet and host unconditionally; the
        // applet is shut down before the server quits.
        applet.stop();
        host.dispose();
        // Only the session and checks scenarios create this client.
        if (dave != null)
            dave.close();
        Client.stop(server);
    }

    void open(Applet applet) throws Exception
    {
        this.applet = applet;
        host = new AppletHost(applet, "web");
    }

    Object get(String field)
    {
        try
        {
            // No setAccessible call is made, so this works only for fields the chat package can
            // reach, and only for fields declared on the applet's own class.
            return applet.getClass().getDeclaredField(field).get(applet);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    Component component(String field)
    {
        return (Component) get(field);
    }

    String text(String field)
    {
        return ((TextComponent) get(field)).getText();
    }

    /** Types the text key by key, as a user does. */
    void type(String field, String text)
    {
        TextComponent t = (TextComponent) get(field);
        t.setText("");
        // The i == 0 case makes the loop run once even for empty text, so "" still fires one key
        // release; "ab" produces "a" and then "ab", two events.
        for (int i = 0; i == 0 || i < text.length(); i++)
        {
            t.setText(t.getText() + text.substring(i, Math.min(i + 1, text.length())));
            // The key release is what makes the applet re-check the field, for example to enable
            // or disable the login button.
            applet.handleEvent(new Event(t, Event.KEY_RELEASE, null));
        }
    }

    void click(String field)
    {
        applet.handleEvent(new Event(get(field), Event.ACTION_EVENT, null));
    }

    void mouse(String field, int id, int x, int y)
    {
        // Builds a mouse event at the given position with no key and no modifiers.
        applet.handleEvent(new Event(get(field), System.currentTimeMillis(), id, x, y, 0, 0));
    }

    User user(String name)
    {
        return Client.user(server, name);
    }

    boolean has(String field, String item)
    {
        Object o = get(field);
        if (o instanceof List)
            return Arrays.asList(((List) o).getItems()).contains(item);
        for (int i = 0; i < ((Choice) o).getItemCount(); i++)
            if (((Choice) o).getItem(i).equals(item))
                return true;
        return false;
    }

    Color pixel(int x, int y)
    {
        // Flushes pending drawing so Robot reads what the canvas now shows.
        Toolkit.getDefaultToolkit().sync();
        Point p = component("board_Canvas").getLocationOnScreen();
        try
        {
            // x and y are canvas coordinates, shifted by the canvas's position on screen.
            return new Robot().getPixelColor(p.x + x, p.y + y);
        }
        catch (AWTException e)
        {
            throw new AssertionError(e);
        }
    }

    void job(Applet applet) throws Exception
    {
        open(applet);
        type("userName_TextField", "carol");
        click("log_Button");
        Client.waitFor("logged in", () -> user("carol") != null && user("carol").logged);
        // The applet reports the loopback address as its IP and "applet" as its user type.
        assertEquals("127.0.0.1", user("carol").IP);
        assertEquals("applet", user("carol").user_Type);
        // The default room is always in the list once the room list has arrived.
        Client.waitFor("room list", () -> has("room_Choice", "默认"));
        assertFalse(component("log_Button").isEnabled());

        // A second logged-in user is needed to see what the applet sends and to feed it messages.
        dave = new Client(ChatServer.DEFAULT_PORT).log("dave", "127.0.0.8", "applet");
        dave.send("new", "math");
        dave.userList();
        Client.waitFor("new room listed", () -> has("room_Choice", "math"));
        ((Choice) get("room_Choice")).select("math");
        click("join_Button");
        Client.waitFor("joined", () -> has("users_List", "carol") && has("users_List", "dave"));
        // math is the first room made after the default room, so it takes slot 1.
        assertEquals(1, user("carol").roomID);

        type("subject_TextField", "art");
        click("new_Button");
        // the room lists of this change have to be out before math goes: the server builds them
        // unlocked
        while (!dave.refresh().contains("art"))
            ;
        Client.waitFor("room made", () -> has("room_Choice", "art"));
        // Making a room moves its maker into it.
        assertEquals(server.roomGroup.getRoomID("art"), user("carol").roomID);
        // dave follows carol into art so the text and strokes below are exchanged inside one room.
        dave.send("join", "art");
        dave.userList();

        ((TextComponent) get("chat_TextField")).setText("hello");
        // An action event on the text field acts like pressing Enter: the line is sent and echoed
        // locally.
        click("chat_TextField");
        assertTrue(text("chat_TextArea").contains("carol:hello"));
        assertEquals(Arrays.asList("text", "carol", "hello"), dave.next());
        dave.send("text", "hi carol");
        Client.waitFor("line shown", () -> text("chat_TextArea").contains("dave:hi carol"));

        // Pressing this colour swatch selects the pen colour; the check below shows it is red.
        mouse("color_canvas3", Event.MOUSE_DOWN, 0, 0);
        // The move sets the start point and the drag sends a segment; the event positions 226,46
        // and 276,46 arrive as 10,10 and 60,10, so board coordinates here are offset by 216,36.
        mouse("board_Canvas", Event.MOUSE_MOVE, 226, 46);
        mouse("board_Canvas", Event.MOUSE_DRAG, 276, 46);
        assertEquals(Arrays.asList("draw", Color.red.getRGB(), 10, 10, 60, 10), dave.next());
        dave.draw(Color.blue.getRGB(), 10, 100, 100, 100);
        // Pixel 50,100 lies on dave's horizontal stroke from 10,100 to 100,100.
        Client.waitFor("stroke drawn", () -> Color.blue.equals(pixel(50, 100)));
        click("clean_Button");
        Client.waitFor("board cleared", () -> Color.white.equals(pixel(50, 100)));

        click("pause_Button");
        Client.waitFor("paused", () -> user("carol").paused);
        dave.send("text", "while paused");
        dave.userList();
        // A stroke drawn while paused must not reach dave either.
        mouse("board_Canvas", Event.MOUSE_DRAG, 286, 56);
        // Gives any stray message time to arrive before checking that dave received nothing.
        Thread.sleep(300);
        dave.assertQuiet();
        click("pause_Button");
        Client.waitFor("continued", () -> !user("carol").paused);
        dave.send("text", "back");
        Client.waitFor("line shown", () -> text("chat_TextArea").contains("dave:back"));
        // Text sent during the pause is dropped, not delivered once carol continues.
        assertFalse(text("chat_TextArea").contains("while paused"));

        click("quit_Button");
        Client.waitFor("let go", () -> user("carol") == null);
        // After quitting, the login button stays off and the name field is cleared, so a new name
        // must be typed first.
        assertFalse(component("log_Button").isEnabled());
        assertEquals("", text("userName_TextField"));
    }

    /**
     * The checks before login: a name is needed, join needs a room list, and a server that cannot
     * be reached is reported.
     */
    void checks(Applet applet) throws Exception
    {
        open(applet);
        type("userName_TextField", "");
        assertFalse(component("log_Button").isEnabled());
        // A name with a leading space does not count as valid.
        type("userName_TextField", " carol");
        assertFalse(component("log_Button").isEnabled());
        type("userName_TextField", "carol");
        assertTrue(component("log_Button").isEnabled());

        // Join before login does nothing: the applet does not become a member of a room.
        click("join_Button");
        assertFalse((Boolean) get("belongRoom"));
        dave = new Client(ChatServer.DEFAULT_PORT);
        // The server still answers a fresh connection normally after that click.
        assertEquals("读取数据中......", dave.userList());

        dave.close();
        Client.stop(server);
        click("log_Button");
        // With the server gone, the login attempt ends with the "cannot contact the server"
        // message.
        assertTrue(text("message_TextArea").endsWith("抱歉，无法与服务器取得联系"));
    }

    /** A connection that the server drops ends the login instead of keeping the reader busy. */
    void dropped(Applet applet) throws Exception
    {
        open(applet);
        type("userName_TextField", "carol");
        click("log_Button");
        Client.waitFor("room list", () -> has("room_Choice", "默认"));
        // Captured now because the same thread object must be the one seen waiting afterwards.
        Thread reader = (Thread) get("thread");

        // Closes carol's connection from the server side.
        user("carol").socketClose();
        Client.waitFor("login ended", () -> !(Boolean) get("logged"));
        // The reader must park in WAITING instead of ending or spinning on the dead connection.
        Client.waitFor("reader waits", () -> reader.getState() == Thread.State.WAITING);
        assertTrue(text("message_TextArea").endsWith("抱歉，无法与服务器取得联系"));
    }

    /**
     * Each applet class runs all three scenarios.
     */
    @Test
    public void chatApplet() throws Exception
    {
        job(new ChatApplet());
    }

    @Test
    public void chatDZBB() throws Exception
    {
        job(new ChatDZBB());
    }

    @Test
    public void chatAppletChecks() throws Exception
    {
        checks(new ChatApplet());
    }

    @Test
    public void chatDZBBChecks() throws Exception
    {
        checks(new ChatDZBB());
    }

    @Test
    public void chatAppletDropped() throws Exception
    {
        dropped(new ChatApplet());
    }

    @Test
    public void chatDZBBDropped() throws Exception
    {
        dropped(new ChatDZBB());
    }
}
