/*
 * A client-side record of a room: its name, an ID that the constructor leaves at zero, and member
 * names in a Vector. getUsersName returns null when there are no members.
 */
package chat;

import java.util.Vector;

class RoomData
{
    String roomName = null;
    int roomID = 0;
    Vector users = null;

    RoomData(String name)
    {
        this.roomName = name;
        users = new Vector(10, 5);
    }

    public void addUser(String name)
    {
        users.addElement(name);
    }

    public void removeUser(String name)
    {
        // Removes only the first equal name; a missing name leaves the list unchanged.
        users.removeElement(name);
    }

    public String[] getUsersName()
    {
        String[] s = null;

        if (users != null & users.size() > 0)
        {
            s = new String[users.size()];
            for (int i = 0; i < s.length; i++)
            {
                s[i] = (String) users.elementAt(i);
            }
        }
        return s;
    }

    public int usersCount()
    {
        return users.size();
    }
}
