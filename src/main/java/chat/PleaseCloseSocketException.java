/*
 * Thrown by ChatLogin.commandCenter when writing to the server socket fails.
 */
package chat;

class PleaseCloseSocketException extends Exception {
}
