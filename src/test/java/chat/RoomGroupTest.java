/*
 * Checks RoomGroup directly, without a server or sockets: new rooms take the lowest free slot,
 * emptied rooms are removed except the default room, room count is capped, and bad ids raise
 * NoSuchRoomException.
 */
package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Choice;

import org.junit.Test;

/** The room rules that joining, creating and leaving rooms rest on. */
public class RoomGroupTest
{
    /**
     * The Choice receives the room names, so its item count tracks the live rooms.
     */
    RoomGroup group = new RoomGroup(ChatServer.DEFAULT_USERCOUNT, new Choice(), null);

    @Test
    public void newRoomTakesLowestFreeSlotUpToThirty() throws Exception
    {
        assertEquals(1, group.newRoom("a"));
        assertEquals(2, group.newRoom("b"));
        assertEquals(3, group.newRoom("c"));
        // Room 2 has no members, so leaving it removes it.
        group.quit(2, null);   // emptied: removed
        assertFalse(group.isActive(2));
        // The freed slot 2 is reused before any higher slot.
        assertEquals(2, group.newRoom("d"));

        // Fills every slot from 4 up, so with the default room and rooms 1 to 3 all
        // DEFAULT_USERCOUNT slots are taken.
        for (int i = 4; i < ChatServer.DEFAULT_USERCOUNT; i++)
            group.newRoom("room" + i);
        try
        {
            group.newRoom("one too many");
            fail();
        }
        catch (TooManyRoomsException e)
        {
        }
        // The failed attempt added no item: the default room plus every other slot.
        assertEquals(ChatServer.DEFAULT_USERCOUNT, group.room_Choice.getItemCount());
    }

    @Test
    public void defaultRoomStaysAndTakesUnknownNames() throws Exception
    {
        // Leaving the default room never removes it.
        group.quit(RoomGroup.DEFAULT_ROOM_ID, null);
        assertTrue(group.isActive(0));
        assertEquals("默认", group.getRoomName(0));
        // Names that match no room resolve to the default room, id 0.
        assertEquals(0, group.getRoomID("no such room"));
    }

    @Test
    public void badRoomIdsRaiseNoSuchRoom() throws Exception
    {
        // -1 and DEFAULT_USERCOUNT are out of range; 5 is in range but was never made.
        int[] bad = {-1, 5, ChatServer.DEFAULT_USERCOUNT};
        for (int id : bad)
        {
            try
            {
                group.getRoomName(id);
                fail("getRoomName " + id);
            }
            catch (NoSuchRoomException e)
            {
            }
            try
            {
                group.quit(id, null);
                fail("quit " + id);
            }
            catch (NoSuchRoomException e)
            {
            }
        }
        try
        {
            // The user list lookup rejects an out-of-range id too.
            group.getUsersName(ChatServer.DEFAULT_USERCOUNT);
            fail();
        }
        catch (NoSuchRoomException e)
        {
        }
    }
}
