/*
 * An AWT frame that runs the chat server: it builds its window, binds a ServerSocket, creates a
 * fixed pool of 30 User objects and starts every user thread. The pool is shared with a RoomGroup
 * that keeps the rooms and the room Choice in step. The window shows a log, a room chooser and the
 * names of the selected room's users; handleEvent and action route window, component and menu
 * events. Restart calls quit, which destroys each user, closes the socket and waits briefly for
 * each user thread; initServer then builds everything again.
 */
package chat;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.ServerSocket;

public class ChatServer extends Frame
{
    //参数定义部份
    static final int DEFAULT_USERCOUNT = 30;
    static final int DEFAULT_PORT = 10000;
    /**
     * Loaded by the toolkit as a file path and used as the window icon.
     */
    static final String ICON_FILE = "icon.gif";
    int num_Line = 0;
    //users[]放用户实例
    User[] users = null;
    /**
     * The listening socket; it stays null when binding fails and is set to null by quit.
     */
    ServerSocket ss = null;
    RoomGroup roomGroup = null;
    int port = DEFAULT_PORT;
    Image icon = null;
    String IP = null;

    /* GUI-加入组件定义区 */
    TextArea message_TextArea;
    List users_List;
    Choice room_Choice;
    Label message_Label;
    Label room_Label;
    Label userList_Label;
    Button clean_Button;
    MenuBar mainMenuBar;

    /* 菜单条及菜单项声明区 */
    Menu fileMenu;

    /*Information Menu Item*/
    Menu helpMenu;

    /**
     *  服务器初始化方法
     * @throws IOException
     * @param port int 服务器端口
     */

    void initServer(int port) throws IOException
    {
        // Fresh user and room objects are built on each call, so a Restart keeps no old rooms; the
        // RoomGroup constructor adds the default room to room_Choice, which quit emptied.
        users = new User[DEFAULT_USERCOUNT];
        roomGroup = new RoomGroup(DEFAULT_USERCOUNT, room_Choice, this);

        try
        {
            // Allows a backlog of 5 pending connections. A bind failure is only logged, and users
            // are still created and started with ss null.
            ss = new ServerSocket(port, 5);
            message_TextArea.appendText("\nserver socket init successed");
        }
        catch (Exception e)
        {
            System.out.println(e);
            message_TextArea.appendText("\nserver socket init error" + e);
        }

        for (int i = 0; i < users.length; i++)
        {
            // Each User gets this server and its slot index.
            users[i] = new User(this, i);

        }
        // RoomGroup must hold the users before go() starts their threads.
        roomGroup.setUsers(users);
        show();
        go();

        message_TextArea.appendText("\nserver started");
    }

    /**
     *  构造函数
     *  在这个构造函数中，初始化服务器GUI界面，并且通过initServer()初始化系统
     * @throws IOException
     * @param port int 服务器端口
     */
    ChatServer(int port) throws IOException
    {
        // waitForAll blocks the constructor until the icon has loaded or failed.
        icon = this.getToolkit().getImage(ICON_FILE);
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(icon, 0);
        try
        {
            tracker.waitForAll();
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
        // With no layout manager each component is placed by hand; addNotify creates the peer
        // first so insets() returns real values.
        setLayout(null);
        addNotify();
        // Gives a client area of 544 by 355 pixels plus the border insets.
        resize(insets().left + insets().right + 544, insets().top + insets().bottom + 355);
        setTitle("Chat & WhiteBoard Server 1.0");
        setIconImage(icon);
        message_TextArea = new TextArea();
        message_TextArea.reshape(insets().left + 12, insets().top + 36, 396, 240);
        add(message_TextArea);
        users_List = new List(5, false);
        add(users_List);
        users_List.reshape(insets().left + 432, insets().top + 144, 76, 110);
        room_Choice = new Choice();
        add(room_Choice);
        room_Choice.reshape(insets().left + 420, insets().top + 60, 100, 1);
        message_Label = new Label("message");
        message_Label.reshape(insets().left + 36, insets().top + 12, 100, 24);
        add(message_Label);
        room_Label = new Label("Chat room");
        room_Label.reshape(insets().left + 420, insets().top + 14, 100, 24);
        add(room_Label);
        userList_Label = new Label("user List");
        userList_Label.reshape(insets().left + 420, insets().top + 108, 100, 28);
        add(userList_Label);
        clean_Button = new Button("clean");
        clean_Button.reshape(insets().left + 180, insets().top + 12, 60, 24);
        add(clean_Button);

        mainMenuBar = new MenuBar();

        fileMenu = new Menu("File");
        fileMenu.add("Restart");
        fileMenu.add("Exit");
        mainMenuBar.add(fileMenu);

        helpMenu = new Menu("Help");
        mainMenuBar.setHelpMenu(helpMenu);
        helpMenu.add("About");
        mainMenuBar.add(helpMenu);
        this.setMenuBar(mainMenuBar);

        // Kept so Restart can bind the same port again.
        this.port = port;
        // Runs last because initServer writes to message_TextArea and hands room_Choice to
        // RoomGroup.
        initServer(port);
    }

    /**
     * 构造函数
     * 自动调用this(DEFAULT_PORT)
     * @throws IOException
     */
    ChatServer() throws IOException
    {
        this(DEFAULT_PORT);
    }

    void cleanButton_Clicked(Event event)
    {
        message_TextArea.setText("");
    }

    void About_Action(Event event)
    {
        AboutDialog aboutBoxDialog = new AboutDialog(this,true);
        aboutBoxDialog.show();
    }

    void Exit_Action(Event event)
    {
       QuitDialog quitBoxDialog = new QuitDialog(this,true);
       quitBoxDialog.show();
    }

    void Restart_Action(Event e)
    {
        try
        {
            // quit must run first so the old socket and user threads let go of the port; any
            // failure in initServer is only logged.
            quit();
            initServer(port);
        }
        catch (Exception e1)
        {
            message_TextArea.appendText("\ninit server error");
        }
    }

    public synchronized void show()
    {
        // Every show places the window at 50, 50.
        move(50, 50);
        super.show();
    }

    void roomChoice_Action(Event e)
    {
        String roomName = null;
        int roomID = 0;

        users_List.clear();
        roomName = room_Choice.getSelectedItem();
        // An unknown name maps to DEFAULT_ROOM_ID, so the default room's users are listed.
        roomID = roomGroup.getRoomID(roomName);
        for (int i = 0; i < users.length; i++)
        {
            // Only users that are both logged in and placed in a room count.
            if (users[i].logged == true && users[i].belongRoom == true)
            {
                if (users[i].roomID == roomID)
                    users_List.addItem(users[i].name);
            }

        }
    }

    /**
     * Refills the list with the default room's users and returns how many there are; for example,
     * 3 logged users with 2 in room 0 give 2.
     */
    int roomNum()
    {
        int roomID = RoomGroup.DEFAULT_ROOM_ID;
        int k = 0;
        users_List.clear();
        for (int i = 0; i < users.length; i++)
        {
            if (users[i].logged == true && users[i].belongRoom == true)
            {
                if (users[i].roomID == roomID)
                {
                    users_List.addItem(users[i].name);
                    k++;
                }
            }

        }
        return k;
    }

    /**
     * 框架事件处理函数
     * @param event Event 事件
     * @return boolean 处理成功与否
     */

    public boolean handleEvent(Event event)
    {
        // Closing the window stops all users and the socket before the process exits.
        if (event.id == Event.WINDOW_DESTROY)
        {
            quit();
            hide();
            dispose();
            System.exit(0);
            return true;
        }
        else if (event.target == room_Choice && event.id == Event.ACTION_EVENT)
        {
            roomChoice_Action(event);
            return true;
        }
        else if (event.target == clean_Button && event.id == Event.ACTION_EVENT)
        {
            cleanButton_Clicked(event);
            return true;
        }

        // Events not handled here go to the superclass, which passes action events on to action().
        return super.handleEvent(event);
    }

    protected void processWindowEvent(WindowEvent e)
    {
        // A focused text field's input method listens on this window: AWT then sends the close here.
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
            handleEvent(new Event(this, Event.WINDOW_DESTROY, null));
        super.processWindowEvent(e);
    }

    /**
     * 菜单事件处理函数
     * @param event Event 事件
     * @param arg Object 某对象
     * @return boolean 处理成功与否
     */
    public boolean action(Event event, Object arg)
    {
        if (event.target instanceof MenuItem)
        {
            // For a menu item event, arg carries the item's label.
            String label = (String) arg;

            if (label.equalsIgnoreCase("About"))
            {
                About_Action(event);
                return true;
            }

            if (label.equalsIgnoreCase("Exit"))
            {
                Exit_Action(event);
                return true;
            }

            if (label.equalsIgnoreCase("Restart"))
            {
                Restart_Action(event);
                return true;
            }
        }

        return super.action(event, arg);
    }

    /**
     * 本程序入口函数
     * @param args String[]
     */

    public static void main(String[] args)
    {
        try
        {
            // The constructor builds the window and starts the server, so nothing else is needed
            // here.
            ChatServer chatServer = new ChatServer();
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * 启动所有用户线程
     */

    public void go()
    {
        // Starts every user thread; initServer must have filled users first.
        for (int i = 0; i < users.length; i++)
        {
            users[i].start();

        }
    }

    /**
     * 服务器终止时要执行的方法
     * 用于在退出服务器时，关闭服务器所建立的所有socket连接
     */

    public void quit()
    {
        // Users are stopped first, then the socket closed; ss is null if the port could not be
        // bound.
        for (int i = 0; i < users.length; i++)
        {
            if (users[i] != null)
                users[i].destroy();
        }
        try
        {
            if (ss != null)
                ss.close();
            ss = null;
            // The channel in accept() frees the port only a moment after close(), so wait for the
            // channels; one whose stop was lost while its socket closed may never end, hence the bound.
            for (int i = 0; i < users.length; i++)
            {
                if (users[i] != null)
                    users[i].join(1000);
            }

            // Emptied so the next initServer does not add a second default room entry.
            room_Choice.removeAll();
            users_List.clear();

            message_TextArea.appendText("\nserver socket closed");

        }
        catch (IOException e)
        {
            System.out.println(e);
        }
        catch (InterruptedException e)
        {
            System.out.println(e);
        }
    }
}
