package chat;

import java.awt.Choice;
import java.awt.Event;
import java.util.List;

/* **
 * <p>标题: 用户组、房间管理</p>
 * <p>描述: 用户组、房间&quot;数据&quot;管理类</p>
 */
class RoomGroup {
    /**
     * The array index of each room is its ID; null slots are free and get reused by newRoom.
     */
    Room[] rooms = null;
    static final String DEFAULT_ROOM_SUBJECT = "默认";
    static final int DEFAULT_ROOM_ID = 0;   // the default room is rooms[0]
    Choice room_Choice=null;
    List users_List=null;
    User[] users=null;
    ChatServer chatServer=null;

    /**
     * 构造函数
     * roomCount -- 房间数量
     * room_Choice -- 服务器框架中房间选择框的引用
     * @param roomCount int
     * @param room_Choice Choice
     * @param chatServer ChatServer
     */
    RoomGroup(int roomCount,Choice room_Choice, ChatServer chatServer) {
        this.chatServer=chatServer;
        this.room_Choice=room_Choice;
        rooms = new Room[roomCount];
        try {
            this.newRoom(DEFAULT_ROOM_SUBJECT);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * 将用户加入房间组
     * @param users User[]
     */
    void setUsers(User[] users) {
        this.users = users;
    }

    /**
     * 刷新用户列表
     */
    void refreshList() {
        // Refreshes by sending a synthetic ACTION_EVENT of room_Choice to the server window, which
        // then lists the users of the selected room.
        chatServer.handleEvent(new Event(room_Choice,Event.ACTION_EVENT,null));
    }

    /**
     * 通过输入的房间名称获得房间ID
     * @param roomName String
     * @return int
     */
    public int getRoomID(String roomName){
        // An unknown name returns 0, the default room ID, not an error value.
        for (int i = 0;i<rooms.length; i++){
            if (rooms[i] == null)
                continue;
            if (rooms[i].getRoomName().equals(roomName) == true)
                return i;
        }
        return DEFAULT_ROOM_ID;
    }

    /**
     * 新建房间，返回该房间的ID
     * @param subject String
     * @return int
     * @throws TooManyRoomsException
     */
    public int newRoom(String subject) throws TooManyRoomsException {
        // Takes the lowest free slot; for example with slots 0 and 2 used, the new room gets ID 1.
        int i = 0;
        for (i = 0; i < rooms.length; i++) {
            if (rooms[i] == null)
                break;
        }
        if (i < rooms.length) {
            rooms[i] = new Room(subject, i);
            room_Choice.addItem(subject);
            room_Choice.repaint();
            return i;
        } else
            throw new TooManyRoomsException();
    }

    /**
     * 加入roomID指定的房间
     * @param roomID int
     * @param user User
     * @throws NoSuchRoomException
     */
    public void join(int roomID, User user) throws NoSuchRoomException {
        // Bad IDs surface as index or null exceptions, which are turned into NoSuchRoomException.
        try {
            rooms[roomID].join(user);
            room_Choice.select(getRoomName(roomID));

            //刷新屏幕用户列表
            refreshList();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new NoSuchRoomException();
        } catch (NullPointerException e) {
            throw new NoSuchRoomException();
        }
    }

    /**
     * 退出roomID指定的房间
     * 判断房中用户数，为0则删除房间
     * 刷新用户列表
     * @param roomID int
     * @param user User
     * @throws NoSuchRoomException
     */
    public void quit(int roomID, User user) throws NoSuchRoomException {
        // The finally block runs even when the user was not a member, so an empty room is still
        // removed.
        try {
            try {
                rooms[roomID].quit(user);
                room_Choice.select(getRoomName(roomID));

                //刷新屏幕用户列表
                refreshList();
            } catch (NotMemberException e) {
                // exception ignored
            } finally {
                if (rooms[roomID].getUserCount() == 0) {
                    // The default room is never removed, even when empty, so room 0 always exists.
                    if (roomID != DEFAULT_ROOM_ID) {
                        room_Choice.remove(rooms[roomID].getRoomName());
                        rooms[roomID] = null;
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new NoSuchRoomException();
        } catch (NullPointerException e) {
            throw new NoSuchRoomException();
        }
    }

    /**
     * 返回roomID指定房间中所有用户的名字（用String[]表示）
     * @param roomID int
     * @throws NoSuchRoomException
     * @return String[]
     */
    public String[] getUsersName(int roomID) throws NoSuchRoomException {
         // An empty slot returns null here instead of throwing, unlike the other lookups.
         try {
             if (rooms[roomID]!=null)
                 return rooms[roomID].getUsersName();
             else
                 return null;
         } catch (ArrayIndexOutOfBoundsException e) {
             throw new NoSuchRoomException();
         }
    }

    /**
     * 返回roomID指定房间中的用户数量
     * @param roomID int
     * @throws NoSuchRoomException
     * @return int
     */
    public int getUserCount(int roomID) throws NoSuchRoomException {
        try {
            return rooms[roomID].getUserCount();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new NoSuchRoomException();
        } catch (NullPointerException e) {
            throw new NoSuchRoomException();
        }
    }

    /**
     * 返回房间名称
     * @param roomID int
     * @throws NoSuchRoomException
     * @return String
     */
    public String getRoomName(int roomID) throws NoSuchRoomException {
        try {
            return rooms[roomID].getRoomName();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new NoSuchRoomException();
        } catch (NullPointerException e) {
            throw new NoSuchRoomException();
        }
    }

    /**
     * 判断roomID指定的房间是否存在
     * @param roomID int
     * @throws NoSuchRoomException
     * @return boolean
     */
    public boolean isActive(int roomID) throws NoSuchRoomException {
        try {
            if (rooms[roomID] == null)
                return false;
            else
                return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new NoSuchRoomException();
        }
    }

    /**
     * 返回房间组可容纳的房间总数
     * @return int
     */
    public int roomCount() {
        return rooms.length;
    }
}
