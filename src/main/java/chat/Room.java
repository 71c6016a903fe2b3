/*
 * A chat room with a subject and a fixed ID that keeps its members in a Vector in join order.
 * Joining and leaving also update the user's roomID and belongRoom fields, so those fields follow
 * membership; quit on a non-member throws NotMemberException.
 */
package chat;

import java.util.Vector;

class Room
{
    String subject = null;
    int ID = 0;
    Vector users = null;

    Room(String s, int ID)
    {
        subject = s;
        this.ID = ID;
        users = new Vector(10, 5);
    }

    /**
     * Joining also sets the user's roomID and belongRoom and clears paused; nothing prevents
     * adding the same user twice.
     */
    public void join(User user)
    {
        users.addElement(user);
        user.roomID = ID;
        user.belongRoom = true;
        user.paused = false;
    }

    public void quit(User user) throws NotMemberException
    {
        if (users.contains(user))
        {
            // removeElement drops only the first matching entry, so a user added twice stays
            // listed once.
            users.removeElement(user);
            user.belongRoom = false;
        }
        else
            throw new NotMemberException();
    }

    public String[] getUsersName()
    {
        String[] usersName = null;

        // An empty room gives null rather than an empty array.
        if (users.size() != 0)
        {
            usersName = new String[users.size()];
            for (int i = 0; i < usersName.length; i++)
                usersName[i] = ( (User) users.elementAt(i)).name;
            return usersName;
        }
        return null;
    }

    public String getRoomName()
    {
        return subject;
    }

    public int getUserCount()
    {
        return users.size();
    }

}
