package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

import host.AppletHost;

/** Video_Receive in the applet host stand-in, with ffmpeg as the RTP sender on this machine. */
public class VideoReceiveTest
{
    @Test(timeout = 60000)
    public void showsTheStreamOfItsChannel() throws Exception
    {
        Process sender = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-re",
                "-f", "lavfi", "-i", "testsrc=size=176x144:rate=10", "-c:v", "mjpeg",
                "-huffman", "default", "-force_duplicated_matrix", "1", "-pix_fmt", "yuvj420p",
                "-f", "rtp", "rtp://127.0.0.1:30000")
                .redirectErrorStream(true).redirectOutput(new File("target/ffmpeg.log")).start();
        Video_Receive video = new Video_Receive();
        AppletHost page = null;
        try
        {
            // init() returns once the stream has come and its player is made
            page = new AppletHost(video, "web", "portid=20000", "addr=127.0.0.1");
            assertEquals("127.0.0.1", video.addr);
            assertEquals(30000, video.port);
            assertTrue(video.dataReceived);
            assertSame(video, video.comp.getParent());
        }
        finally
        {
            sender.destroy();
            video.close();
            if (page != null)
                page.dispose();
        }
    }

    @Test(timeout = 20000)
    public void refusesUnknownChannel() throws Exception
    {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        Video_Receive video = new Video_Receive();
        try
        {
            new AppletHost(video, "web", "portid=20050").dispose();
        }
        finally
        {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("Failed to parse the session address given"));
        assertNull(video.mgrs);
    }
}
