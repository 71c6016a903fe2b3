/*
 * Runs a whiteboard chat client inside an applet. It connects over TCP to the code-base host and
 * logs a user in. It lists rooms and their users, and lets the user join or create a room,
 * exchange text lines and draw line segments. AWT handlers, routed by handleEvent, send requests
 * through commandCenter. The run thread reads command strings from the socket and dispatches the
 * replies. Volatile flags link the two threads, and run waits on this until logButton_Clicked sets
 * logged and calls notify(). Every socket write locks on the sender object.
 */
package chat;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.TextArea;
import java.awt.TextField;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.net.URL;

public class ChatApplet extends Applet implements Runnable
{
    /**
     * These flags are written by AWT handlers and read by the run thread, so they are volatile.
     * logged becomes true once the log request has been written, and run keeps reading commands
     * while it stays true.
     */
    volatile boolean logged        = false;
    /**
     * True after a join or new-room request was written, until quit. pauseButton_Clicked does
     * nothing while it is false.
     */
    volatile boolean belongRoom    = false;
    /**
     * Toggled by pauseButton_Clicked. While it is true, handleEvent stops forwarding board drags.
     */
    volatile boolean paused        = false;
    /**
     * True only after a whole refresh reply has been parsed. A failed refresh clears it, and
     * joinButton_Clicked does nothing without it.
     */
    volatile boolean roomDataValid = false;
    /**
     * The applet's code base. Its host is the server that openSocket connects to.
     */
    URL url                        = null;
    int port                       = 0; // for chatServer
    Socket s                       = null;

    // for draw Board
    Color currentColor = null;
    /**
     * Start point of the next segment. Mouse moves set it, and after each sent drag segment it
     * moves to the end point, so one drag draws a chain of joined segments.
     */
    int x0 = 0;
    int y0 = 0;
    /**
     * End point of the latest dragged segment.
     */
    int x1 = 0;
    int y1 = 0;

    // for status
    String userName   = null;
    /**
     * Name of the room last asked for by a join or new request. It is set only after the request
     * was written.
     */
    String roomName   = null;
    int roomID        = 0;
    /**
     * Rooms and their users from the last refresh reply. Each reply replaces it as a whole.
     */
    Rooms rooms       = null;
    /**
     * The reader thread. start creates it and stop clears it, so start never runs two readers at
     * once.
     */
    Thread thread     = null;
    DataInputStream io_in = null;// TCP connection in stream
    DataOutputStream io_out    = null;// TCP connection out stream
    /**
     * Write end of the pipe opened at login. boardCanvas_MouseDrag writes five ints per segment to
     * it.
     */
    DataOutputStream piped_out = null;// send draw data
    /**
     * Built at login from the pipe's read end and io_out. The same object is the lock that socket
     * writes hold, and its sended flag gates drawing.
     */
    SendDrawData sender        = null;// send draw data

    // for logo
    int logo_x      = 0;
    int logo_y      = 0;
    int logo_width  = 0;
    int logo_height = 0;

    // controls
    Button chat_Button;
    Button log_Button;
    Button join_Button;
    Button new_Button;
    Button pause_Button;
    Button quit_Button;
    Label userName_Label;
    TextField userName_TextField;
    Choice room_Choice;
    Label room_Label;
    List users_List;
    TextField subject_TextField;
    Label subject_Label;
    Label users_Label;
    TextArea message_TextArea;
    Label message_Label;
    Canvas board_Canvas;
    Label board_Label;
    Canvas color_canvas1;
    Canvas currentColor_Canvas;
    Canvas color_Canvas12;
    Canvas color_Canvas11;
    Canvas color_Canvas10;
    Canvas color_Canvas9;
    Canvas color_Canvas8;
    Canvas color_Canvas7;
    Canvas color_Canvas6;
    Canvas color_Canvas5;
    Canvas color_Canvas4;
    Canvas color_canvas3;
    Canvas color_Canvas2;
    Label currentColor_Label;
    Label color_Label;
    TextField chat_TextField;
    TextArea chat_TextArea;
    Button clean_Button;
    Logo logo;

    /**
     * Creates and starts the reader thread only when none exists.
     */
    public void start()
    {
        if( thread == null )
        {
            thread = new Thread(this);
            thread.start();
        }
    }
    public void stop()
    {
        if( thread != null )
        {
            // Leaves the room through the quit handler with a synthetic event; that handler does
            // nothing unless logged. Only then are the messages cleared and the reader thread
            // ended.
            quitButton_Clicked(new Event(this,0,null));
            message_TextArea.setText("");
            thread.stop();
            thread=null;
        }
    }
    /**
     * Sends a quit request, stops the sender and closes the socket. Any failure, including one
     * from a connection that was never opened, is only printed.
     */
    public void destroy()
    {
        try
        {
            commandCenter("ask_quit",
                new DataBag("none","none",0,0,0,0,0));
            if( sender != null )
            {
                sender.quit();
                sender = null;
            }
            socketClose();
        }
        catch(Exception t)
        {
            System.out.println(t);
        }
    }
    /**
     * Closes the pipe, the input stream, the output stream and the socket, each in its own try
     * block, so one failure does not leave the rest open. A field is set to null only when its
     * close succeeded. Output streams are flushed first so buffered bytes are written before
     * closing.
     */
    public void socketClose()
    {
        try
        {
            piped_out.flush();
            piped_out.close();
            piped_out = null;
        }
        catch(Exception e)
        {
            System.out.println(e);
        }
        try
        {
            io_in.close();
            io_in = null;
        }
        catch(Exception r){}
        try
        {
            io_out.flush();
            io_out.close();
            io_out = null;
        }
        catch(Exception r){}
        try
        {
            s.close();
            s=null;
        }
        catch(Exception r){}
    }
    /**
     * Maps a command string to its handler. ask_ commands write a request on io_out. refresh, text
     * and draw are server replies whose handlers read the payload from io_in, so they must be
     * dispatched by the reader right after the command string. Other strings are ignored, and only
     * ask_text uses data.
     */
    public void commandCenter(String command,DataBag data)throws
        PleaseCloseSocketException
    {
        if(command.equals("ask_refresh"))
        {
            client_ask_refresh();
        }
        else if(command.equals("refresh"))
        {
            client_answer_refresh();
        }
        else if(command.equals("ask_log"))
        {
            client_ask_log();
        }
        else if(command.equals("ask_join"))
        {
            client_ask_join();
        }
        else if(command.equals("ask_pause"))
        {
            client_ask_pause();
        }
        else if(command.equals("ask_continue"))
        {
            client_ask_continue();
        }
        else if(command.equals("ask_new"))
        {
            client_ask_newRoom();
        }
        else if(command.equals("ask_quit"))
        {
            client_ask_quit();
        }
        else if(command.equals("ask_text"))
        {
            client_ask_text(data);
        }
        else if(command.equals("text"))
        {
            client_answer_text();
        }
        else if(command.equals("draw"))
        {
            client_answer_draw();
        }
    }

////client action
  private void client_answer_text()throws PleaseCloseSocketException
  {
      String message = null;
      String name    = null;
      DataBag data   = null;

      try
      {
          // A text reply carries the sender's name and then the line, both as UTF strings, in this
          // order.
          name = io_in.readUTF();
          message = io_in.readUTF();
          data = new DataBag(name,message,0,0,0,0,0);
          printChat_Area(data);
      }
      catch(IOException e)
      {
          // The user is told in the system message area. The exception then makes run call
          // connectionLost.
          message_TextArea.appendText("抱歉，无法正确接受句子");
          throw new PleaseCloseSocketException();
      }
  }
  private void client_answer_draw()throws PleaseCloseSocketException
  {
      DataBag data = null;
      int color    = 0;
      int x0       = 0;
      int y0       = 0;
      int x1       = 0;
      int y1       = 0;

      try
      {
          // A draw reply is one int colour followed by four shorts for the two end points.
          // readShort sign-extends, so each coordinate lies in -32768..32767. For example, shorts
          // 10, 20, 15, 22 draw a line from (10,20) to (15,22).
          color = io_in.readInt();
          x0 = io_in.readShort();
          y0 = io_in.readShort();
          x1 = io_in.readShort();
          y1 = io_in.readShort();
          // Name and message are placeholders. Drawing uses only the colour and the points.
          data = new DataBag("none","none",color,x0,y0,x1,y1);
          drawBoard_Canvas(data);
      }
      catch(IOException e)
      {
          message_TextArea.appendText("抱歉，无法正确接受图形");
          throw new PleaseCloseSocketException();
      }
  }

  private void client_ask_text(DataBag data)throws
      PleaseCloseSocketException
  {
      String  message = null;

      try
      {
          // Locking on sender keeps this two-string request from interleaving with other writes on
          // io_out.
          synchronized(sender)
  {
        io_out.writeUTF("text");
      io_out.writeUTF(data.message);
  }
      }
      catch(IOException e)
      {
          throw new PleaseCloseSocketException();
      }
  }
  /**
   * The refresh request may be sent before login, when no sender exists yet. In that case the
   * write is not locked. Streams already closed (null) count as a failed write.
   */
  private void client_ask_refresh()throws PleaseCloseSocketException
  {
      try
      {
          if( sender != null )
              synchronized(sender)
  {
        io_out.writeUTF("refresh");
        }
          else
              io_out.writeUTF("refresh");
      }
      catch(Exception e)
      {
          // Clearing roomDataValid keeps joinButton_Clicked from acting until a later refresh
          // succeeds.
          roomDataValid = false;
          throw new PleaseCloseSocketException();
      }
  }
  private void client_answer_refresh()throws PleaseCloseSocketException
  {
     String  message = null;
     RoomData roomData = null;
     int roomID = 0;

     // A fresh Rooms replaces the old data before parsing, so the room list holds only this reply.
     rooms = new Rooms(10,5);

     try
     {
          // Reply layout: each room name is followed by its users' names and then "complete". "ok"
          // follows the last room, and the default room name comes after it. For example,
          // "A","u1","u2","complete","B","complete","ok","A" gives room A with u1 and u2, room B
          // with no users, and A as the default.
          while(!(message=io_in.readUTF()).equals("ok"))
    {
              roomData = new RoomData(message);
    rooms.addElement(roomData);
        // Users are added to the room just created until "complete". A room with no users answers
        // "complete" at once.
        while(!(message = io_in.readUTF()).equals("complete"))
              roomData.addUser(message);
    }
          // The string after "ok" names the default room, which refreshRoomList selects.
          message = io_in.readUTF();
          rooms.setDefault(message);
          // The flag is set only after the whole reply was read, and just before the room Choice
          // is rebuilt.
          roomDataValid = true;
          refreshRoomList();
     }
     catch(IOException e)
     {
          // A read that fails partway leaves rooms holding whatever was read, but the flag stays
          // false.
          roomDataValid = false;
          message_TextArea.appendText("\n抱歉，服务器无法请求刷新数据");
          throw new PleaseCloseSocketException();
     }
  }

  /**
   * Sends "log" followed by the user name, the IP of this end of the socket and the user type.
   * userName is non-null only when the name field passed the check in userNameTextField_KeyRelease.
   */
  private void client_ask_log()throws PleaseCloseSocketException
  {
      String message = null;

      try
      {
        synchronized(sender)
  {
    io_out.writeUTF("log");
    io_out.writeUTF(userName);
    io_out.writeUTF(s.getLocalAddress().getHostAddress());
    io_out.writeUTF("applet");
  }
      }
      catch(IOException e)
      {
          throw new PleaseCloseSocketException();
      }
  }
  private void client_ask_join()throws PleaseCloseSocketException
  {
      String message = null;
      int ID         = 0;
      String subject = null;
      int index      = 0;

      try
      {
          // The room to join is whatever the Choice shows. roomName is updated only after both
          // strings were written.
          subject = room_Choice.getSelectedItem();
          synchronized(sender)
    {
        io_out.writeUTF("join");
      io_out.writeUTF(subject);
    }
          roomName = subject;
      }
      catch(IOException e)
      {
          throw new PleaseCloseSocketException();
      }
  }
  private void client_ask_pause()throws PleaseCloseSocketException
  {
      String message = null;

      try
      {
        // Pause and continue are single strings with no payload. The caller changes paused only
        // after the write succeeds.
        synchronized(sender)
        {
            io_out.writeUTF("pause");
        }
      }
      catch(IOException e)
      {
          throw new PleaseCloseSocketException();
      }
  }
  private void client_ask_continue()throws PleaseCloseSocketException
  {
      String message = null;

      try
      {
        synchronized(sender)
    {
              io_out.writeUTF("continue");
    }
      }
      catch(IOException e)
      {
          throw new PleaseCloseSocketException();
      }
  }
  private void client_ask_newRoom() throws PleaseCloseSocketException
  {
      String message = null;
      String subject = null;
      int roomID = 0;
      RoomData roomData = null;

      try
      {
        synchronized(sender)
    {
    io_out.writeUTF("new");
    // The subject is read inside the lock. newButton_Clicked can only run once
    // subjectTextField_KeyRelease has enabled the button for a subject that does not start with a
    // space.
    subject = subject_TextField.getText();
    io_out.writeUTF(subject);
    }
          roomName = subject;
      }
      catch(IOException e)
      {
          throw new PleaseCloseSocketException();
      }

  }
  private void client_ask_quit() throws PleaseCloseSocketException
  {
      String message= null;
      int index     = 0;

      try
      {
          synchronized(sender)
      {
        io_out.writeUTF("quit");
      }
          // After the quit request, the sender is stopped and dropped. logButton_Clicked creates a
          // new one at the next login.
          if( sender != null )
          {
              sender.quit();
              sender = null;
          }
      }
      catch(IOException e)
      {
          throw new PleaseCloseSocketException();
      }

  }
//             client functions end
    public void openSocket()throws IOException
    {
          // Connects to the code-base host on the port set in init. The two data streams are
          // wrapped once here and then shared by every request and by the reader loop.
          s = new Socket(url.getHost(),port);
        io_in  = new DataInputStream(s.getInputStream());
          io_out = new DataOutputStream(s.getOutputStream());
    }
    /**
     * Reader loop. While a socket exists, it asks for a refresh. Then it reads and dispatches
     * commands for as long as logged stays true. After that it waits until logButton_Clicked calls
     * notify(). A stream error ends the inner loop; if the user was still logged in, the login ends
     * there and the user is told. Then the outer loop starts over.
     */
    public void run()
    {
        String message = null;

        while( true )
        {
            try
     {
                while( true )
                {
                  // client answers
          if(s!=null)
          {
              // Each pass first asks for a refresh while a socket exists. Before the first login,
              // s is null and nothing is sent.
              commandCenter( "ask_refresh",
                    new DataBag("none","none",0,0,0,0,0)
                      );
          }

                  // Because logged is volatile, a quit or lost connection on another thread ends
                  // this loop once the current read returns or fails.
                  while(logged)
                  {
                      message = io_in.readUTF();
                      commandCenter(message,new DataBag("none","none",0,0,0,0,0));
                  }

  // wait user log into the chatroom
         synchronized(this)
         {
  try
  {
                    if(!logged)
                        wait();
  }
  catch(Exception w)
  {
      System.out.println(w);
  }
        }
                }
     }
     catch(PleaseCloseSocketException p){connectionLost();}
     catch(IOException e){connectionLost();}
            } // END while
    }

    /**
     * The reader loop failed to read or write. If the user was still logged in, the connection is
     * lost: the login ends, the socket is closed and the user is told.
     */
    void connectionLost()
    {
        // quitButton_Clicked clears logged before it closes the socket. The read failure that
        // follows therefore reaches here with logged false, and nothing more happens.
        if(logged)
        {
            logged = false;
            chat_TextField.disable();
            chat_Button.disable();
            socketClose();
            message_TextArea.appendText("\n抱歉，无法与服务器取得联系");
        }
    }

  /**
   * Puts a new empty Choice at the same bounds instead of clearing the old one's items.
   * handleEvent compares event.target with the room_Choice field, so the new Choice's events are
   * still routed. A newly created AWT component starts enabled.
   */
  public void addNewChoice()
  {
// destroy the old and create a new choice
  remove(room_Choice);

       room_Choice = new  java.awt.Choice();
   add(room_Choice);
       room_Choice.reshape(60,45,132,23);
       room_Choice.setFont(new  Font("Dialog", Font.PLAIN, 13));
  }

    public void refreshRoomList()
    {
        RoomData room = null;

       // Nothing to show before the first refresh reply has been parsed.
       if(rooms ==null)return;
       addNewChoice();
       // Rooms are listed in the order the reply gave them.
       for(int i=0;i<rooms.size();i++)
       {
     room = (RoomData)rooms.elementAt(i);
     room_Choice.addItem(room.roomName);
       }
       if(room_Choice.countItems() != 0)
       {
            // Selects the room the server named as default, then loads that room's users.
            room_Choice.select(rooms.getDefaultRoomName());
     refreshUserList();
        }
    }
    public void refreshUserList()
    {
        String name    = null;
        RoomData room  = null;
        String[] names = null;

        // Does nothing when the Choice is empty, when the selected name is not in rooms, or when
        // the room returns no name array.
        if(room_Choice.countItems() == 0)return;
        name = room_Choice.getSelectedItem();
        room = rooms.getRoomByName(name);
        if(room == null)return;

        // The list is cleared only after the room was found, so an unknown name leaves the old
        // list in place.
        users_List.clear();
        names=room.getUsersName();
        if(names == null)return;
        for(int i=0;i<names.length;i++)
          users_List.addItem(names[i]);
    }
    public void printChat_Area(DataBag data)
    {
        String message = null;

        // For example, name "Bob" and message "hi" give "Bob:hi", followed by a newline.
        message = data.name+':'+data.message;
        if(!message.trim().endsWith("\n"))
            message = message + '\n';
        // Locks on this so chat lines from the reader thread and from the AWT thread do not
        // interleave.
        synchronized(this)
      {
      chat_TextArea.appendText(message);
    }
    }

 public void sendText()
 {
     String message = null;
     DataBag data   = null;

     message = chat_TextField.getText();
     // Empty lines and lines that start with a control character are not sent.
     if(!message.equals("") && !Character.isISOControl(message.charAt(0)))
     {
         try
         {
             data = new DataBag(userName,message,0,0,0,0,0);
             commandCenter("ask_text",data);
             // The field is cleared and the line echoed locally only after the request was
             // written. On failure the typed text stays in the field.
             chat_TextField.setText("");
             printChat_Area(data);
         }
         catch(PleaseCloseSocketException e)
         {
               message_TextArea.appendText("抱歉，不能发送句子");
         }
     }
 }

    /**
     * Draws one segment using a Graphics obtained for this call and disposed afterwards. It locks
     * on this, like the chat area and the pipe write. The segment is not kept anywhere, so nothing
     * redraws it when the board is repainted.
     */
    public synchronized void drawBoard_Canvas(DataBag data)
    {
        Color color  = null;
        Graphics  g  = null;
        color = new Color(data.color);
        g = board_Canvas.getGraphics();
        g.setColor(color);
        g.drawLine(data.x0,data.y0,data.x1,data.y1);
        g.dispose();
    }

      // event handle functions
      synchronized void chatButton_Clicked(Event event)
      {
          sendText();
      }
      synchronized void chatTextField_EnterHit(Event event)
      {
          sendText();
      }

      /**
       * Each palette handler sets both the current-colour swatch and currentColor, so the swatch
       * shows the colour that new segments will use.
       */
      void colorCanvas12_MouseDown(Event event)
      {
          currentColor_Canvas.setBackground(Color.black);
          currentColor_Canvas.repaint();
          currentColor = Color.black;
      }

      void colorCanvas11_MouseDown(Event event)
      {
          currentColor_Canvas.setBackground(Color.cyan);
          currentColor_Canvas.repaint();
          currentColor = Color.cyan;
      }

      void colorCanvas10_MouseDown(Event event)
      {
          currentColor_Canvas.setBackground(Color.blue);
          currentColor_Canvas.repaint();
          currentColor = Color.blue;
      }

      void colorCanvas9_MouseDown(Event event)
      {
          currentColor_Canvas.setBackground(Color.gray);
          currentColor_Canvas.repaint();
          currentColor = Color.gray;
      }

      void colorCanvas8_MouseDown(Event event)
      {
          currentColor_Canvas.setBackground(Color.green);
          currentColor_Canvas.repaint();
          currentColor = Color.green;
      }

      void colorCanvas7_MouseDown(Event event)
      {
          currentColor_Canvas.setBackground(Color.lightGray);
          currentColor_Canvas.repaint();
          currentColor = Color.lightGray;
      }

      void colorCanvas6_MouseDown(Event event)
      {
          currentColor_Canvas.setBackground(Color.magenta);
          currentColor_Canvas.repaint();
          currentColor = Color.magenta;
      }

      void colorCanvas5_MouseDown(Event event)
      {
          currentColor_Canvas.setBackground(Color.orange);
          currentColor_Canvas.repaint();
          currentColor = Color.orange;
      }

      void colorCanvas4_MouseDown(Event event)
      {
          currentColor_Canvas.setBackground(Color.pink);
          currentColor_Canvas.repaint();
          currentColor = Color.pink;
      }

      void colorCanvas3_MouseDown(Event event)
      {
          currentColor_Canvas.setBackground(Color.red);
          currentColor_Canvas.repaint();
          currentColor = Color.red;
      }

      void colorCanvas2_MouseDown(Event event)
      {
          currentColor_Canvas.setBackground(Color.yellow);
          currentColor_Canvas.repaint();
          currentColor = Color.yellow;
      }

      void colorCanvas1_MouseDown(Event event)
      {
          currentColor_Canvas.setBackground(Color.white);
          currentColor_Canvas.repaint();
          currentColor = Color.white;
      }

      void boardCanvas_MouseMove(Event event)
      {
          // Records the pointer position on the board so the first drag segment starts there.
          // handleEvent has already made the coordinates board-relative.
          x0 = event.x;
          y0 = event.y;
      }

      void boardCanvas_MouseDrag(Event event)
      {
          DataBag data = null;

          // Segments are drawn and sent only while sender.sended is true. Otherwise the drag is
          // dropped and x0, y0 keep their values.
          if(sender.sended)
          {
           x1 = event.x;
           y1 = event.y;
           data = new DataBag("none","none",
      currentColor.getRGB(),x0,y0,x1,y1);
           // The segment is drawn locally before it is written to the pipe, so it shows even if
           // the write fails.
           drawBoard_Canvas(data);
     try
     {
               synchronized(this)
     {
               // Five ints per segment go into the pipe under the lock on this, and the pipe's
               // read end was handed to the sender at login. For example, a move to (10,20) and a
               // drag to (15,22) draw and write the colour, 10, 20, 15, 22. The start point then
               // becomes (15,22).
               piped_out.writeInt(currentColor.getRGB());
               piped_out.writeInt(x0);
               piped_out.writeInt(y0);
               piped_out.writeInt(x1);
               piped_out.writeInt(y1);
     }
               // The start point moves only after a successful write. After a failure, the next
               // segment starts from the old point.
               x0 = x1;
               y0 = y1;
     }
     catch(java.io.IOException e1)
     {
         message_TextArea.appendText("\n发送图形管道失败");
     }
       }
      }

      void newButton_Clicked(Event event)
      {
          // A room can be created only while logged in. After the request, the controls match the
          // state after a join, and the log button stays off.
          if(logged)
          {
              try
              {
                  commandCenter("ask_new",new DataBag("none","none",0,0,0,0,0));
                  message_TextArea.appendText("\n您已经创建了该交谈室");
                  message_TextArea.appendText("\n现在您可以进行绘画和交谈");
                  message_TextArea.appendText("\n您已经加入了该交谈室");
                  belongRoom = true;
                  paused     = false;
                  quit_Button.enable();
                  chat_TextField.enable();
                  chat_Button.enable();
                  board_Canvas.enable();
                  pause_Button.enable();
                  log_Button.disable();
                  chat_TextField.setText("请在这里输入谈话句子。");
              }
              catch(PleaseCloseSocketException e)
              {
                  message_TextArea.appendText
                      ("\n抱歉，无法创建交谈室");
              }
          }
      }

      void subjectTextField_KeyRelease(Event event)
      {
          String message = null;

          message = subject_TextField.getText();
          // Creation is allowed only when the subject is non-empty and does not start with a
          // space.
          if(  !message.equals("")
        && message.charAt(0) != ' '
            )
          {
              new_Button.enable();
          }
          else
          {
              new_Button.disable();
          }
      }

      void quitButton_Clicked(Event event)
      {
          try
          {
              // Does nothing unless logged. logged is cleared right after the quit request and
              // before socketClose, so the reader's failed read is not reported as a lost
              // connection.
              if(logged)
              {
                  commandCenter("ask_quit",new DataBag("none","none",0,0,0,0,0));
                  logged = false;
                  belongRoom = false;
                  log_Button.disable();
                  join_Button.disable();
                  quit_Button.disable();
                  chat_TextField.disable();
                  chat_Button.disable();
                  board_Canvas.disable();
                  pause_Button.disable();
                  new_Button.disable();
                  // The room Choice is disabled and then replaced by addNewChoice, so the next
                  // login starts from an empty list.
                  room_Choice.disable();
                  chat_TextField.setText("");
                  chat_TextArea.setText("");
                  userName_TextField.setText("");
                  subject_TextField.setText("");
                  board_Canvas.repaint();
                  users_List.clear();
                  addNewChoice();
                  belongRoom = false;
                  socketClose();
                  message_TextArea.appendText("\n您已经退出交谈室");
              }
          }
          catch(PleaseCloseSocketException e)
          {
              message_TextArea.appendText("\n抱歉，无法退出交谈室");
          }
      }

      void joinButton_Clicked(Event event)
      {
          int roomID = 0;
          try
          {
              // Joining needs a login and a parsed room list. A Choice with no selected item ends
              // here without sending a request.
              if(logged && roomDataValid)
              {
                  if(room_Choice.getSelectedItem() == null)
                      return;
                  commandCenter("ask_join",new DataBag("none","none",0,0,0,0,0));
                  belongRoom = true;
                  paused     = false;
                  message_TextArea.appendText("\n您已经进入该交谈室");
                  message_TextArea.appendText("\n现在您可以进行绘画和交谈");
                  quit_Button.enable();
                  chat_TextField.enable();
                  chat_Button.enable();
                  board_Canvas.enable();
                  pause_Button.enable();
                  log_Button.disable();
                  chat_TextField.setText("请在这里输入谈话句子。");
              }
          }
          catch(PleaseCloseSocketException e)
          {
              message_TextArea.appendText("\n您不能进入该交谈室");
          }
      }

      void pauseButton_Clicked(Event event)
      {
          // Switches between pause and continue. paused changes only when the request was written,
          // and the button label follows it.
          if(!logged||!belongRoom) return;
          if(!paused)
          {
              try
              {
                  commandCenter("ask_pause",new DataBag("none","none",0,0,0,0,0));
                  pause_Button.setLabel("继续交谈");
                  message_TextArea.appendText("\n已经暂停交谈");
                  paused = true;
              }
              catch(PleaseCloseSocketException e)
              {
                  message_TextArea.appendText("\n无法暂停交谈");
              }
          }
          else // resume the chat
          {
              try
              {
                  commandCenter("ask_continue",new DataBag("none","none",0,0,0,0,0));
                  pause_Button.setLabel("暂停交谈");
                  message_TextArea.appendText("\n继续交谈");
                  paused = false;
              }
              catch(PleaseCloseSocketException e)
              {
                  message_TextArea.appendText("\n无法继续交谈");
              }
          }
      }

      void roomChoice_Action(Event event)
      {
          refreshUserList();
      }

      void userNameTextField_KeyRelease(Event event)
      {
          String message = null;

          message = userName_TextField.getText();
          // A name is accepted when it is non-empty, does not start with a space and nobody is
          // logged in. Otherwise userName becomes null and the log button stays off.
          if(  message != null
              && !message.equals("")
              && message.charAt(0) != ' '
              && !logged
          )
          {
              log_Button.enable();
              userName = message;
          }
          else
          {
              log_Button.disable();
              userName = null;
          }
      }

      void logButton_Clicked(Event event)
      {
          PipedInputStream in = null;
          PipedOutputStream out = null;

    try
    {
        // Login steps run in this order: connect, build the pipe and sender, send the log request,
        // mark logged and wake run, then ask for a refresh and enable the room controls. A connect
        // failure jumps to the outer catch.
        openSocket();
          // open piped
          in = new PipedInputStream();
          // The output end is connected to in, so bytes written to piped_out can be read from in.
          out = new PipedOutputStream(in);
                 piped_out = new DataOutputStream(out);
          // create the sender of draw data
          sender = new SendDrawData(in,io_out);
          try
          {
              commandCenter("ask_log", new DataBag("none","none",0,0,0,0,0));
     // logged is set only after the log request was written. The notify then wakes run, which
     // waits on this.
     logged     = true;
         belongRoom = false;
         log_Button.disable();
     synchronized(this)
           {
      notify();// wake the run thread
     }
     message_TextArea.appendText("\n登录成功.");
          }
          catch(PleaseCloseSocketException e)
          {
    // The refresh step below still runs after a failed login. With the streams closed, it fails as
    // well.
    socketClose();
    message_TextArea.appendText("\n抱歉，无法登录");
          }
          // refresh
          try
          {
              // The reply to this refresh is read and parsed by the run thread, not here.
              commandCenter("ask_refresh",new DataBag("none","none",0,0,0,0,0));
     join_Button.enable();
         // Reuses the subject check, so new_Button matches any subject text already typed.
         subjectTextField_KeyRelease(event);
         quit_Button.enable();
         subject_TextField.enable();
     room_Choice.enable();
     message_TextArea.appendText("\n请选择交谈室，\n并点击\"加入交谈室\"钮");
          }
          catch(PleaseCloseSocketException e)
          {
    socketClose();
    message_TextArea.appendText("\n抱歉，无法刷新交谈室数据");
          }
    }
    catch(IOException e) // connect fail
    {
        message_TextArea.appendText("\n抱歉，无法与服务器取得联系");
        socketClose();
    }
      }

      void cleanButton_Clicked(Event e)
      {
          // Clears only this applet's board. Nothing is sent to the server.
          board_Canvas.repaint();
      }

      // The end of part handle functions

    public void init()
    {
        super.init();

        // The server is expected on the host that served the applet, at ChatServer's default port.
        port = ChatServer.DEFAULT_PORT;
        url  = getCodeBase();
        logo_Image = getImage(url,imageFileName);

        // wait until the logo image is loaded
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(logo_Image,0);

        try
        {
            tracker.waitForAll();
        }
        catch(Exception e)
        {
            System.out.println(e);
        }

        // set logo size
        logo_width  = logo_Image.getWidth(this);
        logo_height = logo_Image.getHeight(this);

        // With a null layout, every component is placed by its absolute reshape bounds.
        // handleEvent relies on the board's position of 216,36.
        setLayout(null);
        addNotify();
        resize(610,445);
        repaint();

        setBackground(java.awt.Color.lightGray);
        logo = new Logo(logo_Image,460,60);
        // Centres the logo across the width and within a 70-pixel band starting at y 377. For
        // example, at width 610 a 200x50 logo gives x = (610-200)/2 = 205 and y = (70-50)/2+377 =
        // 387.
        logo_x = (size().width-logo_width)/2;
        logo_y = (70-logo_height)/2+377;
        logo.setBackground(java.awt.Color.lightGray);
        logo.reshape(logo_x,logo_y,logo_width,logo_height);
        add(logo);
        chat_Button = new java.awt.Button("发送");
        // Most controls start disabled. The log button waits for a valid user name, while chat,
        // board and pause wait for a join or a new room.
        chat_Button.disable();
        chat_Button.reshape(552,340,48,24);
        add(chat_Button);
        log_Button = new java.awt.Button("登录");
        log_Button.reshape(144,5,48,24);
        add(log_Button);
        log_Button.disable();
        join_Button = new java.awt.Button("加入交谈室");
        join_Button.reshape(12,77,72,24);
        add(join_Button);
        join_Button.disable();
        new_Button = new java.awt.Button("创建交谈室");
        new_Button.reshape(12,150,72,24);
        add(new_Button);
        new_Button.disable();
        pause_Button = new java.awt.Button("暂停交谈");
        pause_Button.reshape(108,150,72,24);
        add(pause_Button);
        pause_Button.disable();
        quit_Button = new java.awt.Button("退出交谈室");
        quit_Button.reshape(108,77,72,24);
        add(quit_Button);
        quit_Button.disable();
        userName_Label = new java.awt.Label("用户名",Label.CENTER);
        userName_Label.reshape(0,5,60,24);
        userName_Label.setBackground(java.awt.Color.lightGray);
        add(userName_Label);
        userName_TextField = new java.awt.TextField();
        userName_TextField.reshape(60,5,72,24);
        userName_TextField.setFont(new java.awt.Font("TimesRoman", Font.PLAIN, 13));
        add(userName_TextField);

        room_Choice = new  Choice();
  add(room_Choice);
  room_Choice.disable();
        room_Choice.reshape(60,45,132,23);
        room_Choice.setFont(new  Font("Dialog", Font.PLAIN, 13));
        room_Label = new java.awt.Label("交谈室",Label.CENTER);
        room_Label.reshape(0,45,60,24);
        room_Label.setBackground(java.awt.Color.lightGray);
        add(room_Label);
        users_List = new java.awt.List(5,false);
        add(users_List);
        users_List.reshape(12,212,180,60);
        users_List.setFont(new  Font("Dialog", Font.PLAIN, 13));
        subject_TextField = new java.awt.TextField();
        subject_TextField.reshape(80,115,112,24);
        subject_TextField.setFont(new java.awt.Font("TimesRoman", Font.PLAIN, 13));
        add(subject_TextField);
        subject_TextField.disable();
        subject_Label = new java.awt.Label("新交谈室主题",Label.CENTER);
        subject_Label.reshape(0,115,72,24);
        subject_Label.setBackground(java.awt.Color.lightGray);
        add(subject_Label);
        users_Label = new java.awt.Label("当前交谈室用户",Label.CENTER);
        users_Label.reshape(15,185,100,24);
        users_Label.setBackground(java.awt.Color.lightGray);
        add(users_Label);
        message_TextArea = new java.awt.TextArea();
        message_TextArea.setEditable(false);
        message_TextArea.appendText("\n欢迎您进入交谈室。");
        message_TextArea.reshape(12,300,180,72);
        message_TextArea.setFont(new  Font("Dialog", Font.PLAIN, 13));
        add(message_TextArea);
        message_Label = new java.awt.Label("系统信息");
        message_Label.reshape(12,276,88,28);
        message_Label.setBackground(java.awt.Color.lightGray);
        add(message_Label);
        board_Canvas = new java.awt.Canvas();
        // These bounds are the offset that handleEvent subtracts from board events.
        board_Canvas.reshape(216,36,324,216);
        board_Canvas.setBackground(new java.awt.Color(16777215));
        add(board_Canvas);
        board_Canvas.addNotify();
        board_Canvas.disable();
        board_Label = new java.awt.Label("绘画白板");
        board_Label.reshape(216,12,100,24);
        board_Label.setBackground(java.awt.Color.lightGray);
        add(board_Label);
        clean_Button = new java.awt.Button("清除白板图画");
        clean_Button.reshape(320,10,90,24);
        add(clean_Button);
        // Each palette swatch gets a fixed packed RGB background. Its MouseDown handler in
        // handleEvent sets the colour that drawing uses.
        color_canvas1 = new java.awt.Canvas();
        color_canvas1.reshape(552,36,20,24);
        color_canvas1.setBackground(new java.awt.Color(16777215));
        add(color_canvas1);
        currentColor_Canvas = new java.awt.Canvas();
        currentColor_Canvas.reshape(564,228,20,24);
        // The current-colour swatch and currentColor start from the same value, so they agree
        // before any pick.
        currentColor_Canvas.setBackground(new java.awt.Color(0));
        currentColor = new java.awt.Color(0);
        add(currentColor_Canvas);
        color_Canvas12 = new java.awt.Canvas();
        color_Canvas12.reshape(576,156,20,24);
        color_Canvas12.setBackground(new java.awt.Color(0));
        add(color_Canvas12);
        color_Canvas11 = new java.awt.Canvas();
        color_Canvas11.reshape(552,156,20,24);
        color_Canvas11.setBackground(new java.awt.Color(65535));
        add(color_Canvas11);
        color_Canvas10 = new java.awt.Canvas();
        color_Canvas10.reshape(576,132,20,24);
        color_Canvas10.setBackground(new java.awt.Color(255));
        add(color_Canvas10);
        color_Canvas9 = new java.awt.Canvas();
        color_Canvas9.reshape(552,132,20,24);
        color_Canvas9.setBackground(new java.awt.Color(8421504));
        add(color_Canvas9);
        color_Canvas8 = new java.awt.Canvas();
        color_Canvas8.reshape(576,108,20,24);
        color_Canvas8.setBackground(new java.awt.Color(65280));
        add(color_Canvas8);
        color_Canvas7 = new java.awt.Canvas();
        color_Canvas7.reshape(552,108,20,24);
        color_Canvas7.setBackground(new java.awt.Color(12632256));
        add(color_Canvas7);
        color_Canvas6 = new java.awt.Canvas();
        color_Canvas6.reshape(576,84,20,24);
        color_Canvas6.setBackground(new java.awt.Color(16711935));
        add(color_Canvas6);
        color_Canvas5 = new java.awt.Canvas();
        color_Canvas5.reshape(552,84,20,24);
        color_Canvas5.setBackground(new java.awt.Color(16762880));
        add(color_Canvas5);
        color_Canvas4 = new java.awt.Canvas();
        color_Canvas4.reshape(576,60,20,24);
        color_Canvas4.setBackground(new java.awt.Color(16756655));
        add(color_Canvas4);
        color_canvas3 = new java.awt.Canvas();
        color_canvas3.reshape(552,60,20,24);
        color_canvas3.setBackground(new java.awt.Color(16711680));
        add(color_canvas3);
        color_Canvas2 = new java.awt.Canvas();
        color_Canvas2.reshape(576,36,20,24);
        color_Canvas2.setBackground(new java.awt.Color(16776960));
        add(color_Canvas2);
        currentColor_Label = new java.awt.Label("当前色",Label.CENTER);
        currentColor_Label.reshape(540,192,64,28);
        currentColor_Label.setBackground(java.awt.Color.lightGray);
        add(currentColor_Label);
        color_Label = new java.awt.Label("调色板",Label.CENTER);
        color_Label.reshape(540,12,64,24);
        color_Label.setBackground(java.awt.Color.lightGray);
        add(color_Label);
        chat_TextField = new java.awt.TextField();
        chat_TextField.reshape(216,340,324,24);
        chat_TextField.setFont(new  Font("Dialog", Font.PLAIN, 13));
        add(chat_TextField);
        chat_TextField.disable();
        chat_TextArea = new java.awt.TextArea();
        chat_TextArea.setEditable(false);
        chat_TextArea.reshape(216,264,372,72);
        chat_TextArea.setFont(new  Font("Dialog", Font.PLAIN, 13));
        add(chat_TextArea);
    }

    /**
     * Routes old-style AWT events to handlers by target and event id. Handled events return true,
     * and the rest go to super. Board events are shifted by -216,-36, the board's position. For
     * example, applet point (226,56) becomes board point (10,20).
     */
    public boolean handleEvent(Event event)
    {
        if (event.target == log_Button && event.id == Event.ACTION_EVENT) {
            logButton_Clicked(event);
            return true;
        }
        if (event.target == userName_TextField && event.id == Event.KEY_RELEASE) {
            userNameTextField_KeyRelease(event);
            return true;
        }
        if (event.target == room_Choice && event.id == Event.ACTION_EVENT) {
            roomChoice_Action(event);
            return true;
        }
        if (event.target == pause_Button && event.id == Event.ACTION_EVENT) {
            pauseButton_Clicked(event);
            return true;
        }
        if (event.target == join_Button && event.id == Event.ACTION_EVENT) {
            joinButton_Clicked(event);
            return true;
        }
        if (event.target == quit_Button && event.id == Event.ACTION_EVENT) {
            quitButton_Clicked(event);
            return true;
        }
        if (event.target == subject_TextField && event.id == Event.KEY_RELEASE) {
            subjectTextField_KeyRelease(event);
            return true;
        }
        if (event.target == new_Button && event.id == Event.ACTION_EVENT) {
            newButton_Clicked(event);
            return true;
        }
        // Drags reach the board handler only while logged and not paused. Otherwise they fall
        // through to super, because the move branch below matches only MOUSE_MOVE.
        if (event.target == board_Canvas && event.id == Event.MOUSE_DRAG && logged && !paused) {
            event.translate(-216,-36);
            boardCanvas_MouseDrag(event);
            return true;
        }
        // Mouse moves always update the start point, even while drawing is off.
        if (event.target == board_Canvas && event.id == Event.MOUSE_MOVE) {
            event.translate(-216,-36);
            boardCanvas_MouseMove(event);
            return true;
        }
        if (event.target == color_canvas1 && event.id == Event.MOUSE_DOWN) {
            colorCanvas1_MouseDown(event);
            return true;
        }
        if (event.target == color_Canvas2 && event.id == Event.MOUSE_DOWN) {
            colorCanvas2_MouseDown(event);
            return true;
        }
        if (event.target == color_canvas3 && event.id == Event.MOUSE_DOWN) {
            colorCanvas3_MouseDown(event);
            return true;
        }
        if (event.target == color_Canvas4 && event.id == Event.MOUSE_DOWN) {
            colorCanvas4_MouseDown(event);
            return true;
        }
        if (event.target == color_Canvas5 && event.id == Event.MOUSE_DOWN) {
            colorCanvas5_MouseDown(event);
            return true;
        }
        if (event.target == color_Canvas6 && event.id == Event.MOUSE_DOWN) {
            colorCanvas6_MouseDown(event);
            return true;
        }
        if (event.target == color_Canvas7 && event.id == Event.MOUSE_DOWN) {
            colorCanvas7_MouseDown(event);
            return true;
        }
        if (event.target == color_Canvas8 && event.id == Event.MOUSE_DOWN) {
            colorCanvas8_MouseDown(event);
            return true;
        }
        if (event.target == color_Canvas9 && event.id == Event.MOUSE_DOWN) {
            colorCanvas9_MouseDown(event);
            return true;
        }
        if (event.target == color_Canvas10 && event.id == Event.MOUSE_DOWN) {
            colorCanvas10_MouseDown(event);
            return true;
        }
        if (event.target == color_Canvas11 && event.id == Event.MOUSE_DOWN) {
            colorCanvas11_MouseDown(event);
            return true;
        }
        if (event.target == color_Canvas12 && event.id == Event.MOUSE_DOWN) {
            colorCanvas12_MouseDown(event);
            return true;
        }
        if (event.target == chat_TextField && event.id == Event.ACTION_EVENT) {
            chatTextField_EnterHit(event);
            return true;
        }
        if (event.target == chat_Button && event.id == Event.ACTION_EVENT) {
            chatButton_Clicked(event);
            return true;
        }
        if (event.target == clean_Button && event.id == Event.ACTION_EVENT) {
            cleanButton_Clicked(event);
            return true;
        }
        return super.handleEvent(event);
    }

    /**
     * Loaded in init, where its size is used to size and place the logo.
     */
    Image logo_Image = null;
    /**
     * File name relative to the applet's code base.
     */
    static final String imageFileName = "cdownlogo.jpg";
}
