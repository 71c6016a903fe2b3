/*
 * An applet client for the chat server that connects to the host it was loaded from and logs a
 * user into a room. Login opens the socket, builds a pipe whose read end feeds a SendDrawData
 * thread that forwards drawing records to the socket, and sends the login and join requests. It
 * then reads the first reply, skips the room listing and notifies the applet's monitor. The
 * background thread from run() waits on that monitor and, once woken, reads server strings while
 * logged stays set. destroy sends quit, stops the sender, then closes the pipe, streams and socket
 * in that order.
 */
package chat;

import java.applet.Applet;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.net.URL;

public class ChatLogin extends Applet implements Runnable
{
    //技术规格定义部份
    volatile boolean logged = false;
    volatile boolean belongRoom = false;
    volatile boolean paused = false;
    volatile boolean roomDataValid = false;
    /**
     * Set by init to the applet's code base; openSocket connects to that URL's host.
     */
    URL url = null;
    /**
     * The same default port that ChatServer binds.
     */
    int port = ChatServer.DEFAULT_PORT;
    Socket s = null;
    int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
    String userName = "test";
    String roomName = "默认";
    int roomID = 0;
    Rooms rooms = null;

    Thread thread = null;

    DataInputStream io_in = null;
    DataOutputStream io_out = null;
    /**
     * Write end of the drawing pipe, created by Login and closed first in socketClose.
     */
    DataOutputStream piped_out = null;

    SendDrawData sender = null;

    int logo_x = 0, logo_y = 0, logo_width = 0, logo_height = 0;

    public ChatLogin()
    {
    }

    public void init()
    {
        url = getCodeBase();
    }

    public void start()
    {
        // Creates a thread only when none is held; stop clears the field, so a later start builds
        // a new one.
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop()
    {
        if (thread != null)
        {
            thread.interrupt();
            thread = null;
        }
    }

    public void destroy()
    {
        try
        {
            // The quit request goes out before the sender is stopped and the socket closed, so the
            // server gets it while the connection is still open.
            commandCenter("ask_quit", new DataBag("none", "none", 0, 0, 0, 0, 0));
            if (sender != null)
            {
                sender.quit();
                sender = null;
            }
            socketClose();
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * socket关闭方法
     */
    public void socketClose()
    {
        // Each stream is closed in its own try, so a null or failing one does not keep the others,
        // or the socket, open.
        try
        {
            piped_out.flush();
            piped_out.close();
            piped_out = null;
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
        try
        {
            io_in.close();
            io_in = null;
        }
        catch (Exception e)
        {
        }
        try
        {
            io_out.flush();
            io_out.close();
            io_out = null;
        }
        catch (Exception e)
        {
        }
        try
        {
            s.close();
            s = null;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Only "ask_quit" writes anything; any other command, such as the "ask_refresh" sent by run,
     * does nothing. A failed write becomes PleaseCloseSocketException.
     */
    public void commandCenter(String command, DataBag data) throws PleaseCloseSocketException
    {
        try
        {
            if (command.equals("ask_quit"))
                io_out.writeUTF("quit");
        }
        catch (IOException e)
        {
            throw new PleaseCloseSocketException();
        }
    }

    public void openSocket() throws IOException
    {
        s = new Socket(url.getHost(), port);
        io_in = new DataInputStream(s.getInputStream());
        io_out = new DataOutputStream(s.getOutputStream());
    }

    public void run()
    {
        String message = null;
        // Loops forever; after the logged read loop ends, the thread blocks in wait() until
        // Login calls notify on this applet. A failed read ends the login.
        while (true)
        {
            try
            {   if (s != null)
                    commandCenter("ask_refresh", new DataBag("none", "none", 0, 0, 0, 0, 0));
                // Reads server strings one at a time until a read fails, which clears logged.
                while (logged)
                {
                    message = io_in.readUTF();
                }
                synchronized (this)
                {
                    try
                    {
                        // Blocks until Login calls notify; on the first pass logged is still
                        // false, so the thread arrives here at once.
                        wait();
                    }
                    catch (Exception w)
                    {
                        System.out.println(w);
                    }
                }
            }
            catch (PleaseCloseSocketException e)
            {
            }
            catch (IOException e)
            {
                // Clearing logged sends the next pass straight to wait() until the next Login.
                logged = false;
            }

        }
    }

    /**
     * 登入方法，传入的参数分别为：用户姓名，房间名称，IP地址
     * 返回服务器回送的代码：收到refresh为100，否则为200
     * @param name String
     * @param room String
     * @param ip String
     * @return int
     */
    public int Login(String name, String room, String ip)
    {
        // Sends log, name, ip, webBrowser, then join, room, all as UTF strings in that order, only
        // when not yet logged in.
        PipedInputStream in = null;
        PipedOutputStream out = null;

        try
        {
            // When already logged in, no new socket is opened, yet the method still reads a reply
            // and the room listing below.
            if (!logged)
            {
                openSocket();
                in = new PipedInputStream();
                out = new PipedOutputStream(in);

                piped_out = new DataOutputStream(out);
                // SendDrawData starts its own thread in its constructor, reading five ints per
                // record from the pipe.
                sender = new SendDrawData(in, io_out);

                io_out.writeUTF("log");
                io_out.writeUTF(name);
                io_out.writeUTF(ip);
                io_out.writeUTF("webBrowser");

                io_out.writeUTF("join");
                io_out.writeUTF(room);

                logged = true;
            }
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            // On a connect or write failure Login returns 200 at once and does not notify the
            // reader thread.
            return 200;
        }

        String message = null;
        // 200 is the code kept when the first reply is not "refresh"; "refresh" sets 100.
        int k = 200;
        try
        {
            message = io_in.readUTF();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // If the read failed, message stays null and k stays 200.
        if ("refresh".equals(message))
            k = 100;

        // 跳过房间列表：每个房间名及其用户直到"complete"，"ok"之后是用户所在房间名
        try
        {
            while (!io_in.readUTF().equals("ok"))
            {
                while (!io_in.readUTF().equals("complete"))
                {
                }
            }
            io_in.readUTF();
        }
        catch (IOException e3)
        {
            e3.printStackTrace();
        }
        // the reader thread takes the server's later messages
        synchronized (this)
        {
            notify();
        }

        return k;
    }

    /**
     * 返回聊天室在线用户列表
     * @throws IOException
     * @return String[]
     */
    public String[] userList() throws IOException
    {
        String message = null;
        String[] userList = null;
        // Opens a connection only if none exists, and closes it before returning, setting s to
        // null.
        if (s == null)
            this.openSocket();
        io_out.writeUTF("userList");
        message = io_in.readUTF();
        if (message.equals("userList"))
        {
            // The reply after "userList" is one comma-separated string, so "ann,bob" gives two
            // names; any other first reply leaves the result null.
            userList = io_in.readUTF().split(",");
        }
        try
        {
            s.close();
            s = null;
        }
        catch (Exception e)
        {
        }
        return userList;
    }
}
