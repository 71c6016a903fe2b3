/*
 * Exercises ChatServer end to end on a free loopback port with raw clients speaking its wire
 * format, covering login, the room list layout, join, new rooms, text and stroke relay, pausing,
 * channel limits, restarts and the server window with its dialogs. Every client is kept so stop()
 * can close it before waiting for the server's channels to go idle and quitting. Many steps end
 * with userList() just to wait until the server has answered, so earlier commands have been read
 * before anything is checked.
 */
package chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Event;
import java.awt.Window;
import java.io.EOFException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The server's jobs, through a real ChatServer on a loopback port and raw clients. */
public class ServerTest
{
    ChatServer server;
    int port;
    List<Client> clients = new ArrayList<Client>();

    @Before
    public void start() throws Exception
    {
        // Binding port 0 makes the system pick a free port; it is released so the server can bind
        // it.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        server = new ChatServer(port);
    }

    @After
    public void stop() throws Exception
    {
        // Clients are closed first so the server's channels can go idle before it quits.
        for (Client c : clients)
            c.close();
        Client.stop(server);
    }

    Client connect() throws Exception
    {
        Client c = new Client(port);
        clients.add(c);
        return c;
    }

    User user(String name)
    {
        return Client.user(server, name);
    }

    static List<Object> list(Object... items)
    {
        return Arrays.asList(items);
    }

    @Test
    public void startsAndAnswersUserListWithoutLogin() throws Exception
    {
        assertEquals("Chat & WhiteBoard Server 1.0", server.getTitle());
        assertTrue(server.getIconImage().getWidth(null) > 0);
        assertTrue(server.message_TextArea.getText().contains("server socket init successed"));
        assertTrue(server.message_TextArea.getText().contains("server started"));
        assertEquals(1, server.room_Choice.getItemCount());
        assertEquals("默认", server.room_Choice.getItem(0));
        // userList is answered even on a connection that never logged in.
        assertEquals("读取数据中......", connect().userList());
    }

    @Test
    public void logInAndRoomListLayout() throws Exception
    {
        Client bob = connect().log("bob", "127.0.0.8", "applet");
        bob.send("new", "math");
        bob.userList();
        Client ann = connect().log("ann", "127.0.0.7", "applet");
        // The two users may be listed in either order.
        assertTrue(ann.userList().matches("读取数据中......,\\d+ bob 127.0.0.8,\\d+ ann 127.0.0.7|读取数据中......,\\d+ ann 127.0.0.7,\\d+ bob 127.0.0.8"));
        User u = user("ann");
        assertTrue(u.logged);
        assertEquals("127.0.0.7", u.IP);
        assertEquals("applet", u.user_Type);

        ann.send("refresh");
        // Each room name is followed by its members and "complete", then "ok" and one more room
        // name; logged-in users who have not joined a room are not listed.
        assertEquals(list("默认", "complete", "math", "bob", "complete", "ok", "默认"), ann.refresh());
    }

    @Test
    public void joinMovesUserAndRefreshesEveryoneAndTheWindow() throws Exception
    {
        Client bob = connect().log("bob", "127.0.0.8", "applet");
        Client ann = connect().log("ann", "127.0.0.7", "applet");
        // An unknown room name puts ann in the default room.
        ann.send("join", "no such room");
        assertEquals(list("默认", "ann", "complete", "ok", "默认"), ann.refresh());
        assertEquals(list("默认", "ann", "complete", "ok", "默认"), bob.refresh());
        // The server window selects that room and lists its members.
        assertEquals("默认", server.room_Choice.getSelectedItem());
        assertArrayEquals(new String[] {"ann"}, server.users_List.getItems());

        bob.send("join", "默认");
        bob.refresh();
        String[] names = server.users_List.getItems();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"ann", "bob"}, names);

        // Quitting removes ann from the room and the window's list.
        ann.send("quit");
        bob.refresh();
        assertArrayEquals(new String[] {"bob"}, server.users_List.getItems());
    }

    @Test
    public void newRoomTakesLowestSlotAndGoesWhenEmptied() throws Exception
    {
        Client ann = connect().log("ann", "127.0.0.7", "applet");
        // The maker is moved into the new room, which takes slot 1.
        ann.send("new", "math");
        assertEquals(list("默认", "complete", "math", "ann", "complete", "ok", "math"), ann.refresh());
        assertEquals(1, server.roomGroup.getRoomID("math"));
        assertEquals(1, user("ann").roomID);

        // ann leaves math empty, so math is removed from the group and from the window.
        ann.send("join", "默认");
        assertEquals(list("默认", "ann", "complete", "ok", "默认"), ann.refresh());
        assertFalse(server.roomGroup.isActive(1));
        assertEquals(1, server.room_Choice.getItemCount());
    }

    @Test
    public void textReachesOnlyOtherUnpausedMembersOfTheRoom() throws Exception
    {
        Client ann = connect().log("ann", "127.0.0.7", "applet");
        Client bob = connect().log("bob", "127.0.0.8", "applet");
        Client cat = connect().log("cat", "127.0.0.9", "applet");
        Client dan = connect().log("dan", "127.0.0.10", "applet");
        // ann, bob and dan end up in math and cat in the default room; dan is then paused.
        ann.send("new", "math");
        ann.userList();
        bob.send("join", "math");
        dan.send("join", "math");
        cat.send("join", "默认");
        dan.send("pause");
        dan.userList();
        cat.userList();
        assertTrue(user("dan").paused);

        ann.send("text", "hi all");
        // Only bob gets the line: ann is the sender, cat is in another room and dan is paused.
        assertEquals(list("text", "ann", "hi all"), bob.next());
        ann.assertQuiet();
        cat.assertQuiet();
        dan.assertQuiet();

        dan.send("continue");
        dan.userList();
        ann.send("text", "again");
        // After continue, dan receives text again.
        assertEquals(list("text", "ann", "again"), dan.next());
    }

    @Test
    public void strokeReachesOtherMembersOfTheRoom() throws Exception
    {
        Client ann = connect().log("ann", "127.0.0.7", "applet");
        Client bob = connect().log("bob", "127.0.0.8", "applet");
        Client cat = connect().log("cat", "127.0.0.9", "applet");
        ann.send("new", "math");
        ann.userList();
        bob.send("join", "math");
        bob.userList();

        // A stroke goes out as a colour int and four coordinates.
        ann.draw(0xFFFF0000, 10, 20, 30, 40);
        assertEquals(list("draw", 0xFFFF0000, 10, 20, 30, 40), bob.next());
        ann.assertQuiet();
        cat.assertQuiet();
    }

    @Test
    public void quitOrDropLeavesRoomAndFreesTheChannel() throws Exception
    {
        Client bob = connect().log("bob", "127.0.0.8", "applet");
        Client ann = connect().log("ann", "127.0.0.7", "applet");
        Client cat = connect().log("cat", "127.0.0.9", "applet");
        ann.send("new", "math");
        ann.userList();
        cat.send("new", "chem");
        cat.userList();
        // Opens connections until all DEFAULT_USERCOUNT channels are in use.
        while (clients.size() < ChatServer.DEFAULT_USERCOUNT)
            connect().userList();
        // every channel is taken: these two wait for one to be freed
        Client waiting1 = connect();
        waiting1.send("userList");
        Client waiting2 = connect();
        waiting2.send("userList");

        bob.userList();
        // Quitting empties math, so the room list loses it and the freed channel serves waiting1.
        ann.send("quit");
        assertEquals(list("默认", "complete", "chem", "cat", "complete", "ok", "默认"), bob.refresh());
        assertEquals("userList", waiting1.next().get(0));
        try
        {
            // The server closes ann's connection after the quit, so reading ends in EOF.
            ann.next();
            assertTrue("the server should close the channel", false);
        }
        catch (EOFException e)
        {
        }

        bob.userList();
        // A dropped connection is handled like a quit: chem goes and waiting2 gets the freed
        // channel.
        cat.close();
        assertEquals(list("默认", "complete", "ok", "默认"), bob.refresh());
        assertEquals("userList", waiting2.next().get(0));
        assertTrue(bob.userList().matches("读取数据中......,\\d+ bob 127.0.0.8"));
    }

    @Test
    public void aBrokenRecipientCostsTheSenderAndTheOthersNothing() throws Exception
    {
        Client ann = connect().log("ann", "127.0.0.7", "applet");
        Client bob = connect().log("bob", "127.0.0.8", "applet");
        Client cat = connect().log("cat", "127.0.0.9", "applet");
        // the server can no longer write to bob, and has not noticed it yet
        user("bob").s.shutdownOutput();

        ann.send("text", "hi all");
        // cat still receives everything although writing to bob fails.
        assertEquals(list("text", "ann", "hi all"), cat.next());
        ann.draw(0xFF0000FF, 1, 2, 3, 4);
        assertEquals(list("draw", 0xFF0000FF, 1, 2, 3, 4), cat.next());
        ann.send("new", "math");
        assertTrue(cat.refresh().contains("math"));
        // The sender's own connection keeps working too.
        assertTrue(ann.userList().contains("ann"));
    }

    @Test
    public void webAddressReachesOnlyWebBrowsers() throws Exception
    {
        Client ann = connect().log("ann", "127.0.0.7", "applet");
        Client web = connect().log("web", "127.0.0.8", "webBrowser");
        // The address is relayed only to users whose type is "webBrowser".
        ann.send("www", "http://localhost/news.html");
        assertEquals(list("www", "http://localhost/news.html"), web.next());
        ann.assertQuiet();
    }

    @Test
    public void restartBindsOnceThePortIsFree() throws Exception
    {
        // Holding the port makes the new server's bind fail.
        ServerSocket taken = new ServerSocket(0);
        ChatServer late = new ChatServer(taken.getLocalPort());
        try
        {
            assertTrue(late.message_TextArea.getText().contains("server socket init error"));
            taken.close();
            // The Restart menu item binds again once the port is free.
            late.action(new Event(late.fileMenu.getItem(0), Event.ACTION_EVENT, "Restart"), "Restart");
            assertTrue(late.message_TextArea.getText().endsWith("server started"));
            // A restart leaves only the default room.
            assertEquals(1, late.room_Choice.getItemCount());
            Client ann = new Client(taken.getLocalPort());
            assertEquals("读取数据中......", ann.userList());
            ann.close();
        }
        finally
        {
            Client.stop(late);
        }
    }

    Dialog showing(Class<?> type) throws Exception
    {
        // Polls up to 100 times, 50 ms apart, for a showing window of that type.
        for (int i = 0; i < 100; i++, Thread.sleep(50))
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                    return (Dialog) w;
        throw new AssertionError(type + " not shown");
    }

    @Test
    public void serverWindow() throws Exception
    {
        Client ann = connect().log("ann", "127.0.0.7", "applet");
        Client bob = connect().log("bob", "127.0.0.8", "applet");
        ann.send("new", "math");
        ann.userList();
        bob.send("join", "默认");
        bob.userList();
        server.room_Choice.select("math");
        // Picking a room in the window lists only its members.
        server.handleEvent(new Event(server.room_Choice, Event.ACTION_EVENT, "math"));
        assertArrayEquals(new String[] {"ann"}, server.users_List.getItems());

        // The clean button empties the message area.
        server.handleEvent(new Event(server.clean_Button, Event.ACTION_EVENT, "clean"));
        assertEquals("", server.message_TextArea.getText());

        // Showing the dialog may block until it closes, so the action runs on its own thread.
        Thread about = new Thread(() -> server.About_Action(null));
        about.start();
        AboutDialog aboutDialog = (AboutDialog) showing(AboutDialog.class);
        aboutDialog.handleEvent(new Event(aboutDialog.ok_Button, Event.ACTION_EVENT, "OK"));
        about.join(5000);
        assertFalse(aboutDialog.isShowing());

        Thread exit = new Thread(() -> server.Exit_Action(null));
        exit.start();
        QuitDialog quitDialog = (QuitDialog) showing(QuitDialog.class);
        // No closes only the dialog: the server window stays and the users stay connected.
        quitDialog.handleEvent(new Event(quitDialog.no_Button, Event.ACTION_EVENT, "No"));
        exit.join(5000);
        assertFalse(quitDialog.isShowing());
        assertTrue(server.isShowing());
        assertTrue(bob.userList().contains("ann"));

        ann.close();
        bob.close();
        // Waits for the closed channels to be released before restarting.
        Client.waitIdle(server);
        Client idle = connect();
        idle.userList();
        // Repeated restarts must each close open channels, reset the rooms and accept fresh
        // connections.
        for (int i = 0; i < 10; i++)
        {
            server.action(new Event(server.fileMenu.getItem(0), Event.ACTION_EVENT, "Restart"), "Restart");
            try
            {
                idle.next();
                assertTrue("restart should close the channels", false);
            }
            catch (EOFException e)
            {
            }
            assertEquals(1, server.room_Choice.getItemCount());
            idle = connect();
            assertEquals("读取数据中......", idle.userList());
        }
    }
}
