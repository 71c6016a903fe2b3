/*
 * A Vector of RoomData that finds rooms by name and remembers a default room name. setDefault
 * changes the default only when a room of that name is present. getRoomID returns the stored
 * roomID of the first match, or -1 when there is none; getRoomByName returns null when there is
 * none.
 */
package chat;

import java.util.Objects;
import java.util.Vector;

class Rooms extends Vector
{
    String defaultSubject = null;

    public Rooms(int initialCapacity, int capacityIncrement)
    {
        super(initialCapacity, capacityIncrement);
        defaultSubject = "默认";
    }

    public void setDefault(String name)
    {
        if (this.getRoomByName(name) != null)
            defaultSubject = name;
    }

    public String getDefaultRoomName()
    {
        return defaultSubject;
    }

    public int getRoomID(String name)
    {
        for (int i = 0; i < size(); i++)
        {
            if (Objects.equals( ( (RoomData) elementAt(i)).roomName, name))
            {
                return ( (RoomData) elementAt(i)).roomID;
            }
        }
        return -1;
    }

    public RoomData getRoomByName(String name)
    {
        for (int i = 0; i < size(); i++)
        {
            if ( ( (RoomData) elementAt(i)).roomName.equals(name))
            {
                return (RoomData) elementAt(i);
            }
        }
        return null;
    }
}
