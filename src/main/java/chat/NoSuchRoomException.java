/*
 * Thrown by RoomGroup when a room ID is out of range or unused.
 */
package chat;

class NoSuchRoomException extends Exception {
}
