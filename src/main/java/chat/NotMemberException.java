/*
 * Thrown by Room.quit when the user is not in that room.
 */
package chat;

class NotMemberException extends Exception {
}
