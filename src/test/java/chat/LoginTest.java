/*
 * Drives ChatLogin the way its web page script does, against a real ChatServer on the default
 * port. page() hosts a new ChatLogin and waits for its reader thread to park before it is used;
 * Login answers 100 on success and 200 when it gets no answer, and userList returns the server's
 * list as an array. Every hosted page is kept so stop() can dispose it.
 */
package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import host.AppletHost;

/** ChatLogin as its web page scripts it, against a real ChatServer on port 10000. */
public class LoginTest
{
    ChatServer server;
    /**
     * Every page hosted in a test, so all of them are disposed afterwards.
     */
    List<AppletHost> pages = new ArrayList<AppletHost>();
    Client bob;

    @Before
    public void start() throws Exception
    {
        server = new ChatServer(ChatServer.DEFAULT_PORT);
    }

    @After
    public void stop() throws Exception
    {
        for (AppletHost page : pages)
            page.dispose();
        if (bob != null)
            bob.close();
        // The fallback-code test quits the server itself and sets this to null.
        if (server != null)
            Client.stop(server);
    }

    ChatLogin page() throws Exception
    {
        ChatLogin login = new ChatLogin();
        pages.add(new AppletHost(login, "web"));
        // the page calls the applet once it has loaded: its reader thread waits by then
        while (login.thread.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        return login;
    }

    User user(String name)
    {
        return Client.user(server, name);
    }

    @Test(timeout = 20000)
    public void loginListAndLeave() throws Exception
    {
        ChatLogin ann = page();
        // Login to the default room by name; it lands in room 0 with the page's type "webBrowser".
        assertEquals(100, ann.Login("ann", "默认", "127.0.0.7"));
        User u = user("ann");
        assertTrue(u.logged && u.belongRoom);
        assertEquals(0, u.roomID);
        assertEquals("127.0.0.7", u.IP);
        assertEquals("webBrowser", u.user_Type);

        // A second page asks for the list without logging in; the first entry is the header string
        // and each user follows as id, name and IP.
        List<String> list = Arrays.asList(page().userList());
        assertEquals("读取数据中......", list.get(0));
        assertTrue(list.toString(), list.get(1).matches("\\d+ ann 127.0.0.7"));

        // Destroying the page logs the user out on the server.
        ann.destroy();
        Client.waitFor("ann should leave", () -> user("ann") == null);
    }

    @Test(timeout = 20000)
    public void readerStopsWhenTheConnectionDropsAfterARestart() throws Exception
    {
        ChatLogin ann = page();
        assertEquals(100, ann.Login("ann", "默认", "127.0.0.7"));
        // A stop and start in between must not leave the reader unable to notice the drop.
        ann.stop();
        ann.start();
        user("ann").socketClose();
        Client.waitFor("login ended", () -> !ann.logged);
        Client.waitFor("reader waits", () -> ann.thread.getState() == Thread.State.WAITING);
    }

    @Test(timeout = 20000)
    public void loginWithoutAnAnswerGivesTheFallbackCode() throws Exception
    {
        // With no server on the port, Login cannot connect and gives 200.
        Client.stop(server);
        server = null;
        assertEquals(200, page().Login("ann", "默认", "127.0.0.7"));

        // a server that takes the login and closes without an answer
        ServerSocket mute = new ServerSocket(ChatServer.DEFAULT_PORT);
        // Reads six strings of the login and then closes the socket through try-with-resources,
        // without sending anything back.
        Thread taker = new Thread(() -> {
            try (Socket s = mute.accept())
            {
                DataInputStream in = new DataInputStream(s.getInputStream());
                for (int i = 0; i < 6; i++)
                    in.readUTF();
            }
            catch (Exception e)
            {
            }
        });
        taker.start();
        // A connection closed without an answer also gives 200.
        assertEquals(200, page().Login("ann", "默认", "127.0.0.7"));
        // Makes sure the taker has finished before its server socket is closed.
        taker.join();
        mute.close();
    }

    @Test(timeout = 20000)
    public void loginJoinsRoomAnotherUserMade() throws Exception
    {
        bob = new Client(ChatServer.DEFAULT_PORT).log("bob", "127.0.0.8", "applet");
        bob.send("new", "math");
        bob.userList();
        // Logging in by the name of a room another user made joins that existing room.
        assertEquals(100, page().Login("cat", "math", "127.0.0.9"));
        assertEquals(server.roomGroup.getRoomID("math"), user("cat").roomID);
    }
}
