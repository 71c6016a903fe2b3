package chat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;

/* **
 * <p>标题: 发送画图数据</p>
 */

class SendDrawData extends Thread
{
    /**
     * False while a segment is being written, true between writes.
     */
    volatile boolean sended = true;
    DataInputStream io_in = null;
    DataOutputStream io_out = null;

    /**
     * The thread starts from inside the constructor, so it runs as soon as the object exists.
     */
    SendDrawData(PipedInputStream io_in, DataOutputStream io_out)
    {
        this.io_in = new DataInputStream(io_in);
        this.io_out = io_out;
        start();
    }

    public void run()
    {
        int color, x0, x1, y0, y1;
        try
        {
            while (true)
            {
                // Reads five ints from the pipe per segment: color, then x0, y0, x1, y1.
                color = io_in.readInt();
                x0 = io_in.readInt();
                y0 = io_in.readInt();
                x1 = io_in.readInt();
                y1 = io_in.readInt();
                sended = false;
                // Locking on this keeps the "draw" tag and its fields together as one record for
                // writers that also lock this object.
                synchronized (this)
                {
                    io_out.writeUTF("draw");
                    io_out.writeInt(color);
                    // Coordinates go out as shorts, so only the low 16 bits are kept; 70000
                    // arrives as 4464.
                    io_out.writeShort(x0);
                    io_out.writeShort(y0);
                    io_out.writeShort(x1);
                    io_out.writeShort(y1);
                }
                sended = true;
            }
        }
        catch (IOException e)
        {
            // A read or write failure ends the thread and closes both streams, unless quit() has
            // already let them go.
            try
            {
                io_in.close();
                io_in = null;
                io_out.flush();
                io_out.close();
                io_out = null;
            }
            catch (Exception e1)
            {
            }
        }
    }

    /**
     * The socket stream is flushed but left open; the caller closes it. The streams may already
     * be gone if run() failed first. The interrupt ends a read that waits on the pipe.
     */
    public void quit()
    {
        try
        {
            io_in.close();
            io_out.flush();
            io_in = null;
        }
        catch (Exception e)
        {
            System.out.println(e);
        }

        this.interrupt();
    }

}
