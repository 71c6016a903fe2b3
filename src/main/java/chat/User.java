/*
 * Serves one client channel of the chat server: the thread loops, accepting a connection on the
 * shared server socket, then reads UTF command words from it and dispatches them. Text and draw
 * payloads are read from this client and relayed through commandCenter on the other channels.
 * Those channels are the logged-in, unpaused ones in the same room, and each writes the relay to
 * its own client under its own lock. Room membership goes through the shared RoomGroup, and join,
 * new and quit trigger refresh broadcasts so other clients see the updated room lists. The users
 * array, roomGroup, log TextArea and line counter are shared with ChatServer and every other
 * channel.
 */
package chat;

import gdut.video_next;

import java.awt.TextArea;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

//服务器端用户类
class User extends Thread {
    /**
     * Stays null until a "log" command arrives, so log lines before login show "null".
     */
    String name = null;
    int ID = 0;
    /**
     * Set by pause and cleared by continue; paused channels are skipped by text and draw relays
     * but still receive refreshes.
     */
    boolean paused = false;
    /**
     * True while a client is connected; the read loop in run exits as soon as it is false, which
     * server_answer_quit uses to end a session.
     */
    boolean used = false;
    boolean belongRoom = false;
    /**
     * Only logged channels receive relays and refreshes or appear in the user list.
     */
    boolean logged = false;
    DataInputStream io_in = null;
    DataOutputStream io_out = null;
    /**
     * Meaningful only while belongRoom is true; reset to RoomGroup.DEFAULT_ROOM_ID on quit.
     */
    int roomID = 0;
    ServerSocket ss = null;
    Socket s = null;
    /**
     * Shared with ChatServer and includes this channel itself, which is why relays compare IDs to
     * skip the sender.
     */
    User[] users = null;
    RoomGroup roomGroup = null;
    TextArea message_TextArea = null;
    ChatServer chatServer = null;
    String IP = null;
    String user_Type = null;
    video_next video;

    /**
     * Copies references from chatServer, so its socket, array, room group and text area must
     * already be set when channels are built.
     */
    User(ChatServer chatServer, int id) {
        this.message_TextArea = chatServer.message_TextArea;
        this.ss = chatServer.ss;
        this.users = chatServer.users;
        this.roomGroup = chatServer.roomGroup;
        this.ID = id;
        this.chatServer = chatServer;
        this.IP = chatServer.IP;
    }

    /**
     * The outer loop lets one thread serve successive clients: after each disconnect it cleans up
     * and goes back to accept.
     */
    public void run() {
        this.used = false;
        try {
            while (true) {

                // Blocks until a client connects; accept hands each incoming connection to one
                // waiting caller, so channels sharing the socket each get their own client.
                this.s = this.ss.accept();//等待接收客户连接
                this.video = new video_next(20000);
                this.message_TextArea.appendText("\nChannel" + this.ID + " socket opened");
                this.io_in = new DataInputStream(this.s.getInputStream());
                this.io_out = new DataOutputStream(this.s.getOutputStream());
                this.used = true;
                // Login is reset per connection, so a new client gets no relays until it sends
                // "log".
                this.logged = false;
                String commandString = null;
                try {
                    while (true) {
                        // server_answer_quit sets used to false, so the loop ends right after a
                        // quit has been handled.
                        if ((this.used) == false) {
                            break;
                        }
                        commandString = this.io_in.readUTF();//读取客户命令
                        this.message_TextArea.appendText("\nChannel" + this.ID + "(" + this.name + "):receive:" + commandString);
                        // The counter is shared by all channels; on the 151st received line the
                        // log area is cleared and counting restarts.
                        this.chatServer.num_Line++;
                        if (this.chatServer.num_Line > 150) {
                            this.message_TextArea.setText("");
                            this.chatServer.num_Line = 0;
                        }
                        // Text and draw payloads are read here and relayed to other channels
                        // rather than handled by this channel's commandCenter.
                        if (commandString.equals("text")) {
                            this.sendText();
                        } else if (commandString.equals("draw")) {
                            this.sendDraw();
                        } else {
                            // The remaining commands read their own arguments from io_in, so an
                            // empty DataBag is passed; unknown words do nothing and get no reply.
                            this.commandCenter(commandString, new DataBag("none", "none", 0, 0, 0, 0, 0));

                            // After new or join every logged channel, this one included, gets the
                            // room list; after quit only the others do, since this client is
                            // leaving.
                            if (commandString.equals("new") | commandString.equals("join")) {
                                this.refreshToAll();
                            } else if (commandString.equals("quit")) {
                                this.refreshToAllNotMe();
                            }
                        }
                    }
                } catch (PleaseCloseSocketException e) {
                } catch (IOException e) {
                } finally {
                    // 断开连接后离开房间并释放通道
                    try {
                        // Leaves the room even when the client vanished without sending quit; any
                        // failure here is ignored so the socket is still closed.
                        this.roomGroup.quit(this.roomID, this);
                        this.refreshToAllNotMe();
                    } catch (Exception e) {
                    }
                    this.socketClose();
                    // Clearing used and logged makes other channels stop relaying to this one
                    // until a new client logs in.
                    this.used = false;
                    this.logged = false;
                }
            }
        } catch (IOException e) {
            // Only an IOException from accept or stream setup gets here, and it ends the thread
            // for good.
            System.out.println(e);
        }
    }

    /**
     * Closes the socket and streams first, then stops this thread.
     */
    public void destroy() {
        this.socketClose();
        this.stop();
    }

    /**
     * Each close has its own guard, so a null or failing stream does not stop the rest from
     * closing; output is flushed before closing so queued bytes go out.
     */
    public void socketClose() {
        try {
            this.io_in.close();
            this.io_in = null;
        } catch (Exception e) {
        }
        try {
            this.io_out.flush();
            this.io_out.close();
            this.io_out = null;
        } catch (Exception e) {
        }
        try {
            this.s.close();
            this.s = null;
        } catch (Exception e) {
        }
    }

    /**
     * Reads one UTF message from this client and tags it with the sender's name. It is then pushed
     * to every logged, unpaused channel in the same room other than this one. A read failure
     * becomes PleaseCloseSocketException, ending this connection.
     */
    public void sendText() throws PleaseCloseSocketException {
        String str = null;
        DataBag dataBag = null;
        try {
            // Takes the same lock that server_answer_web holds while it reads io_in.
            synchronized (this) {
                str = this.io_in.readUTF();
            }
            dataBag = new DataBag(this.name, str, 0, 0, 0, 0, 0);
            for (int i = 0; i < this.users.length; i++) {
                // For example, a sender in room 2 reaches a recipient only if that recipient is
                // logged in, in room 2, not paused and has a different ID; sendDraw uses the same
                // filter.
                if ((this.users[i].logged) && (this.users[i].ID != this.ID) && (this.users[i].paused == false) &&
                        (this.users[i].roomID == this.roomID)) {
                    try {
                        // The recipient's method runs on this thread, writing to the recipient's
                        // stream under the recipient's lock.
                        this.users[i].commandCenter("server_ask_text", dataBag);
                    } catch (PleaseCloseSocketException e) {
                        // the recipient's own channel closes its broken connection
                    }
                }
            }
        } catch (IOException e) {
            throw new PleaseCloseSocketException();
        }
    }

    /**
     * A draw record is an int color followed by four shorts, the line endpoints x0,y0 and x1,y1;
     * server_ask_draw writes them back in exactly this order.
     */
    public void sendDraw() throws PleaseCloseSocketException {
        int color = 0, x0 = 0, y0 = 0, x1 = 0, y1 = 0;
        DataBag dataBag = null;
        try {
            synchronized (this) {
                color = this.io_in.readInt();
                x0 = this.io_in.readShort();
                y0 = this.io_in.readShort();
                x1 = this.io_in.readShort();
                y1 = this.io_in.readShort();
            }
            // Name and message are placeholders because a draw relay only carries the color and
            // coordinates.
            dataBag = new DataBag("none", "none", color, x0, y0, x1, y1);
            for (int i = 0; i < this.users.length; i++) {
                if ((this.users[i].logged) && (this.users[i].ID != this.ID) && (this.users[i].paused == false) &&
                        (this.users[i].roomID == this.roomID)) {
                    try {
                        this.users[i].commandCenter("server_ask_draw", dataBag);
                    } catch (PleaseCloseSocketException e) {
                        // the recipient's own channel closes its broken connection
                    }
                }
            }
        } catch (IOException e) {
            throw new PleaseCloseSocketException();
        }
    }

    /**
     * Includes this channel; refreshToAllNotMe below differs only by skipping this channel's ID.
     */
    public void refreshToAll() throws PleaseCloseSocketException {
        for (int i = 0; i < this.users.length; i++) {
            if (this.users[i].logged) {
                try {
                    this.users[i].commandCenter("server_ask_refresh", new DataBag("none", "none", 0, 0, 0, 0, 0));
                } catch (PleaseCloseSocketException e) {
                    // the recipient's own channel closes its broken connection
                }
            }
        }
    }

    public void refreshToAllNotMe() throws PleaseCloseSocketException {
        for (int i = 0; i < this.users.length; i++) {
            if ((this.users[i].logged) && (this.users[i].ID != this.ID)) {
                try {
                    this.users[i].commandCenter("server_ask_refresh", new DataBag("none", "none", 0, 0, 0, 0, 0));
                } catch (PleaseCloseSocketException e) {
                    // the recipient's own channel closes its broken connection
                }
            }
        }
    }

    /**
     * Handles both command words read from this channel's own client and server_ask_* words that
     * other channels call to push data to this client. Unrecognized strings do nothing. The
     * DataBag is read only by the two server_ask relays.
     */
    public void commandCenter(String commandString, DataBag dataBag) throws PleaseCloseSocketException {
        if (commandString.equals("server_ask_refresh")) {
            this.server_ask_refresh();
        } else if (commandString.equals("refresh")) {
            this.server_answer_refresh();
        } else if (commandString.equals("log")) {
            this.server_answer_log();
        } else if (commandString.equals("join")) {
            this.server_answer_join();
        } else if (commandString.equals("pause")) {
            this.server_answer_pause();
        } else if (commandString.equals("continue")) {
            this.server_answer_continue();
        } else if (commandString.equals("new")) {
            this.server_answer_newRoom();
        } else if (commandString.equals("quit")) {
            this.server_answer_quit();
        } else if (commandString.equals("server_ask_text")) {
            this.server_ask_text(dataBag);
        } else if (commandString.equals("server_ask_draw")) {
            this.server_ask_draw(dataBag);
        } else if (commandString.equals("userList")) {
            this.server_answer_userList();
        } else if (commandString.equals("www")) {
            this.server_answer_web();
        }
    }

    /**
     * The whole frame, a "draw" header and then the payload in sendDraw's read order, is written
     * under this channel's lock so concurrent relays from several channels do not interleave.
     */
    private void server_ask_draw(DataBag dataBag) throws PleaseCloseSocketException {
        try {
            synchronized (this) {
                this.io_out.writeUTF("draw");
                this.io_out.writeInt(dataBag.color);
                this.io_out.writeShort(dataBag.x0);
                this.io_out.writeShort(dataBag.y0);
                this.io_out.writeShort(dataBag.x1);
                this.io_out.writeShort(dataBag.y1);
            }
            this.message_TextArea.appendText("\nChannel" + this.ID + "(" + this.name + "):send:" + "draw data");
        } catch (IOException e) {
            throw new PleaseCloseSocketException();
        }
    }

    /**
     * Frame is "text", the sender's name, then the message, written as one locked unit.
     */
    private void server_ask_text(DataBag dataBag) throws PleaseCloseSocketException {
        try {
            synchronized (this) {
                this.io_out.writeUTF("text");
                this.io_out.writeUTF(dataBag.name);
                this.io_out.writeUTF(dataBag.message);
            }
            this.message_TextArea.appendText("\nChannel" + this.ID + "(" + this.name + "):send:" + "text :" + dataBag.message);
        } catch (IOException e) {
            throw new PleaseCloseSocketException();
        }
    }

    /**
     * Replies "userList" followed by one string: a fixed prefix, then ",ID name IP" for each
     * logged channel. For example, channels 0 and 3 logged give prefix,0 name0 ip0,3 name3 ip3. A
     * write failure is only printed and does not close the connection.
     */
    private void server_answer_userList() {
        int i = 0;
        String str = "读取数据中......";
        synchronized (this) {
            for (i = 0; i < this.users.length; i++) {
                if (this.users[i].logged) {
                    str = str + "," + this.users[i].ID + " " + this.users[i].name + " " + this.users[i].IP;
                }
            }
            try {
                this.io_out.writeUTF("userList");
                this.io_out.writeUTF(str);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads one UTF value from this client and forwards "www" plus that value to each logged
     * channel whose user_Type is "webBrowser", this one included if it matches. It holds this
     * channel's lock and then each recipient's lock. Errors are printed; a write error stops
     * forwarding to the remaining channels.
     */
    private void server_answer_web() {
        String value = "";
        synchronized (this) {
            try {
                value = this.io_in.readUTF();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            try {
                for (int i = 0; i < this.users.length; i++) {
                    // user_Type is read during login, so checking logged first keeps it non-null
                    // here.
                    if ((this.users[i].logged) && (this.users[i].user_Type.equals("webBrowser"))) {
                        synchronized (this.users[i]) {
                            this.users[i].io_out.writeUTF("www");
                            this.message_TextArea.appendText("\nChannel" + this.ID + "(" + this.name + "):send:" + "www");
                            this.users[i].io_out.writeUTF(value);
                            this.message_TextArea.appendText("\nChannel" + this.ID + "(" + this.name + "):send: url" + value);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Frame: "refresh"; then, for each active room, its name, its user names and "complete"; then
     * "ok" and this channel's current room name. For example, one active room with users a and b
     * gives refresh, room, a, b, complete, ok, room.
     */
    private void server_ask_refresh() throws PleaseCloseSocketException {
        try {
            synchronized (this) {

                this.io_out.writeUTF("refresh");
                for (int i = 0; i < this.roomGroup.roomCount(); i++) {
                    if (this.roomGroup.isActive(i)) {
                        String roomName = this.roomGroup.getRoomName(i);
                        this.io_out.writeUTF(roomName);
                        String str[] = this.roomGroup.getUsersName(i);
                        if (str != null) {
                            for (int j = 0; j < str.length; j++) {
                                this.io_out.writeUTF(str[j]);
                            }
                        }
                        this.io_out.writeUTF("complete");
                    }
                }
                this.io_out.writeUTF("ok");
                // getRoomName can throw NoSuchRoomException here or in the loop; it is caught
                // below with nothing further written.
                this.io_out.writeUTF(this.roomGroup.getRoomName(this.roomID));
            }
            this.message_TextArea.appendText("\nChannel" + this.ID + "(" + this.name + "):send:" + "refresh data");
        } catch (IOException e) {
            throw new PleaseCloseSocketException();
        } catch (NoSuchRoomException e) {
        }
    }

    /**
     * A client's own refresh request reuses the same path as a server-pushed refresh.
     */
    private void server_answer_refresh() throws PleaseCloseSocketException {
        this.commandCenter("server_ask_refresh", new DataBag("none", "none", 0, 0, 0, 0, 0));
    }

    /**
     * Login reads three UTF strings in order: name, IP and user type, the IP replacing the value
     * copied from chatServer. belongRoom is cleared so the next join or new does not try to leave
     * a room first.
     */
    private void server_answer_log() throws PleaseCloseSocketException {
        try {
            this.name = this.io_in.readUTF();
            this.IP = this.io_in.readUTF();
            this.user_Type = this.io_in.readUTF();
            this.logged = true;
            this.belongRoom = false;
            this.message_TextArea.appendText("\nChannel" + this.ID + "(" + this.name + "):logged " + this.user_Type);
        } catch (IOException e) {
            throw new PleaseCloseSocketException();
        }
    }

    /**
     * Leaves the current room, if any, then reads a room name and looks up its ID. If joining
     * throws NoSuchRoomException the channel stays outside any room and roomID keeps its old
     * value.
     */
    private void server_answer_join() throws PleaseCloseSocketException {
        String str = null;
        int roomID = 0;
        try {
            if (this.belongRoom) {
                try {
                    this.roomGroup.quit(this.roomID, this);
                    this.belongRoom = false;
                } catch (NoSuchRoomException e) {
                }
            }
            str = this.io_in.readUTF();
            roomID = this.roomGroup.getRoomID(str);
            this.paused = false;
            try {
                this.roomGroup.join(roomID, this);
                this.belongRoom = true;
                this.paused = false;
                this.roomID = roomID;
                this.message_TextArea.appendText("\nChannel" + this.ID + "(" + this.name + "):join room(" + this.roomGroup.getRoomName(roomID) + ")");
            } catch (NoSuchRoomException e) {
            }
        } catch (IOException e) {
            throw new PleaseCloseSocketException();
        }
    }

    private void server_answer_pause() throws PleaseCloseSocketException {
        this.paused = true;
        this.message_TextArea.appendText("\nChannel" + this.ID + "(" + this.name + "):paused");
    }

    private void server_answer_continue() throws PleaseCloseSocketException {
        this.paused = false;
        this.message_TextArea.appendText("\nChannel" + this.ID + "(" + this.name + "):continued");
    }

    /**
     * Leaves the current room, reads a subject, creates a room and joins it. TooManyRoomsException
     * leaves the channel outside any room, with no reply.
     */
    private void server_answer_newRoom() throws PleaseCloseSocketException {
        try {
            if (this.belongRoom) {
                this.roomGroup.quit(this.roomID, this);
                this.belongRoom = false;
            }
            String subject = this.io_in.readUTF();
            try {
                int k = this.roomGroup.newRoom(subject);
                this.belongRoom = false;
                this.paused = false;
                this.roomGroup.join(k, this);
                this.belongRoom = true;
                this.roomID = k;
                this.message_TextArea.appendText("\nChannel" + this.ID + "(" + this.name + "):new room(" + subject + ")");
            } catch (TooManyRoomsException e2) {
            }
        } catch (IOException e1) {
            throw new PleaseCloseSocketException();
        } catch (NoSuchRoomException e) {
        }
    }

    /**
     * A successful room quit clears used, which ends run's read loop, and resets state so the
     * channel can serve the next connection. If the room is not found, "fail" is sent and the
     * client stays connected and logged in.
     */
    private void server_answer_quit() throws PleaseCloseSocketException {
        try {
            try {
                this.roomGroup.quit(this.roomID, this);
                this.used = false;
                this.logged = false;
                this.belongRoom = false;
                this.roomID = RoomGroup.DEFAULT_ROOM_ID;
                this.message_TextArea.appendText("\nChannel" + this.ID + "(" + this.name + "):quited");
                this.name = null;
            } catch (NoSuchRoomException e) {
                this.io_out.writeUTF("fail");
            }
        } catch (IOException e) {
            throw new PleaseCloseSocketException();
        }
    }

    public static void main(String args[]) {
    }
}
