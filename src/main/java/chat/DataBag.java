/*
 * Holds one message or drawing item: a sender name, text, a colour and a line from (x0,y0) to
 * (x1,y1), all set by the constructor.
 */
package chat;

 class DataBag
{
    String message = null;
    String name = null;
    int color = 0;
    int x0 = 0, y0 = 0, x1 = 0, y1 = 0;

    DataBag(String name, String message, int color, int x0, int y0, int x1, int y1)
    {
        this.name = name;
        this.message = message;
        this.color = color;
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
    }
}
