package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A raw client speaking the server's wire format, as the applets do. */
class Client
{
    Socket s;
    DataInputStream in;
    DataOutputStream out;

    Client(int port) throws IOException
    {
        s = new Socket("127.0.0.1", port);
        // A 10 s read timeout makes a missing message fail the test instead of hanging it.
        s.setSoTimeout(10000);
        in = new DataInputStream(s.getInputStream());
        out = new DataOutputStream(s.getOutputStream());
    }

    void send(String... words) throws IOException
    {
        // Each word goes out as writeUTF: a 2-byte length, then modified UTF-8.
        for (String w : words)
            out.writeUTF(w);
        out.flush();
    }

    void draw(int color, int x0, int y0, int x1, int y1) throws IOException
    {
        out.writeUTF("draw");
        out.writeInt(color);
        // Coordinates travel as shorts, so values outside -32768..32767 wrap.
        out.writeShort(x0);
        out.writeShort(y0);
        out.writeShort(x1);
        out.writeShort(y1);
        out.flush();
    }

    /** Logs in and waits until the server has taken it. */
    Client log(String name, String ip, String type) throws IOException
    {
        send("log", name, ip, type);
        userList();
        return this;
    }

    /** Reads one whole server message: its command word and what follows it. */
    List<Object> read() throws IOException
    {
        List<Object> m = new ArrayList<Object>();
        String command = in.readUTF();
        m.add(command);
        // A room list has, for each room, its name, its users and "complete", then "ok" and one
        // more word. For example: 默认, complete, math, bob, complete, ok, 默认.
        if (command.equals("refresh"))
        {
            String room;
            while (!(room = in.readUTF()).equals("ok"))
            {
                m.add(room);
                String user;
                while (!(user = in.readUTF()).equals("complete"))
                    m.add(user);
                m.add("complete");
            }
            m.add("ok");
            m.add(in.readUTF());
        }
        else if (command.equals("text"))
        {
            m.add(in.readUTF());
            m.add(in.readUTF());
        }
        else if (command.equals("draw"))
        {
            m.add(in.readInt());
            for (int i = 0; i < 4; i++)
                m.add((int) in.readShort());
        }
        else if (command.equals("userList") || command.equals("www"))
        {
            m.add(in.readUTF());
        }
        // Any other command is taken as carrying no words after it.
        return m;
    }

    /** The next message that is not a room list. */
    List<Object> next() throws IOException
    {
        List<Object> m;
        // Room lists can arrive at any time, so they are skipped.
        while ((m = read()).get(0).equals("refresh"))
            ;
        return m;
    }

    /** The next room list, without its "refresh" word. */
    List<Object> refresh() throws IOException
    {
        List<Object> m = read();
        assertEquals("refresh", m.get(0));
        return m.subList(1, m.size());
    }

    /** Asks for the user list; room lists that come before it are skipped. */
    String userList() throws IOException
    {
        send("userList");
        List<Object> m = next();
        assertEquals("userList", m.get(0));
        return (String) m.get(1);
    }

    /** Checks that nothing but room lists came before the answer to a fresh request. */
    void assertQuiet() throws IOException
    {
        send("userList");
        // Only the command word is compared.
        assertEquals(Arrays.asList("userList"), next().subList(0, 1));
    }

    void close() throws IOException
    {
        s.close();
    }

    /** The server's channel logged in under that name, or null. */
    static User user(ChatServer server, String name)
    {
        for (User u : server.users)
            if (u.logged && name.equals(u.name))
                return u;
        return null;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; !condition.getAsBoolean(); i++)
        {
            assertTrue(what, i < 500);
            Thread.sleep(10);
        }
    }

    /** Waits until every channel has let its connection go. */
    static void waitIdle(ChatServer server) throws InterruptedException
    {
        for (User u : server.users)
            for (int i = 0; u.s != null && i < 500; i++)
                Thread.sleep(10);
    }

    /**
     * Quits the server once its channels are idle: quit() stops the channel threads, and a thread
     * stopped while it works on the window could leave the window's locks taken.
     */
    static void stop(ChatServer server) throws InterruptedException
    {
        waitIdle(server);
        server.quit();
        server.dispose();
    }
}
