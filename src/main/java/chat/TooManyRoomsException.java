/*
 * Thrown by RoomGroup.newRoom when every room slot is taken.
 */
package chat;

class TooManyRoomsException extends Exception {
}
