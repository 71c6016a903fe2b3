/*
 * Tests Video_Receive by showing it in AppletHost while ffmpeg child processes send RTP to
 * 127.0.0.1. Each test starts its senders, then opens the page, whose constructor runs init() and
 * start(). It then checks the applet's fields: address, port, whether data arrived, the session
 * manager, and whether the player's component or the logo is shown. After each test, stop() ends
 * every sender, waits for it, closes the applet and disposes the last page.
 */
package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import host.AppletHost;

/** Video_Receive in the applet host stand-in, with ffmpeg as the RTP sender on this machine. */
public class VideoReceiveTest
{
    static final String PICTURE = "testsrc=size=176x144:rate=10";
    /**
     * sender() splits coding options on single spaces, so no option value here may contain a
     * space.
     */
    static final String MJPEG = "-c:v mjpeg -huffman default -force_duplicated_matrix 1 -pix_fmt yuvj420p";

    /**
     * Every sender started through sender() is kept here so that stop() can end it, including
     * senders a test has already destroyed itself.
     */
    List<Process> senders = new ArrayList<Process>();
    /**
     * sender() reads this target each time it builds a command, so changing it affects only
     * senders started afterwards.
     */
    String to = "rtp://127.0.0.1:30000";   // channel 20000
    Video_Receive video = new Video_Receive();
    AppletHost page;

    @After
    public void stop() throws InterruptedException
    {
        for (Process sender : senders)
            sender.destroy();
        for (Process sender : senders)
            sender.waitFor();   // none sends into the next test
        video.close();
        if (page != null)
            page.dispose();
    }

    /** ffmpeg sends the lavfi input, coded as the space-separated options say, as RTP. */
    Process sender(String input, String coding) throws Exception
    {
        List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-nostdin",
                "-loglevel", "error", "-re", "-f", "lavfi", "-i", input));
        command.addAll(Arrays.asList(coding.split(" ")));
        command.addAll(Arrays.asList("-f", "rtp", to));
        // Each sender's merged output goes to its own log, numbered by order: the first is
        // target/ffmpeg0.log and the second target/ffmpeg1.log.
        Process sender = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/ffmpeg" + senders.size() + ".log")).start();
        senders.add(sender);
        return sender;
    }

    void open(String... params) throws Exception
    {
        // Blocks until the applet's init() and start() have returned, because the AppletHost
        // constructor calls both.
        page = new AppletHost(video, "web", params);
    }

    @Test(timeout = 60000)
    public void showsTheStreamOfItsChannel() throws Exception
    {
        sender(PICTURE, MJPEG);
        // init() returns once the stream has come and its player is made
        open("portid=20000", "addr=127.0.0.1");
        assertEquals("127.0.0.1", video.addr);
        assertEquals(30000, video.port);
        assertTrue(video.dataReceived);
        assertSame(video, video.comp.getParent());

        // leaving the page ends the session
        video.stop();
        video.destroy();
        assertNull(video.mgr);
    }

    @Test(timeout = 60000)
    public void aStreamItCannotPlayLeavesRoomForTheNext() throws Exception
    {
        sender(PICTURE, "-c:v h261 -f_strict experimental");
        // init() waits for a stream it can play, so the page opens on its own thread while this
        // thread starts the MJPEG sender later.
        Thread start = new Thread(() -> {
            try
            {
                open("portid=20000", "addr=127.0.0.1");
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
        });
        start.start();
        Client.waitFor("player made", () -> video.p != null);
        Thread.sleep(2000);   // by now the player has failed to realize
        sender(PICTURE, MJPEG);
        start.join();
        assertTrue(video.dataReceived);
        assertSame(video, video.comp.getParent());
    }

    @Test(timeout = 60000)
    public void aPayloadChangeClosesTheSession() throws Exception
    {
        // A fixed source port and SSRC 4660 make the later audio sender look like the same source
        // changing its payload type.
        to = "rtp://127.0.0.1:30000?localport=45000";   // one source with one SSRC
        Process picture = sender(PICTURE, MJPEG + " -ssrc 4660");
        open("portid=20000", "addr=127.0.0.1");
        assertTrue(video.dataReceived);
        picture.destroy();
        picture.waitFor();
        sender("sine=sample_rate=8000", "-c:a pcm_mulaw -ar 8000 -ac 1 -ssrc 4660");
        Client.waitFor("session closed", () -> video.mgr == null);
    }

    @Test(timeout = 120000)
    public void aBusyPortOrNoSenderEndsInTheNoVideoPicture() throws Exception
    {
        // Holds port 31000 before the page opens; the finally block frees it even if open throws.
        DatagramSocket busy = new DatagramSocket(31000);
        try
        {
            open("portid=20001", "addr=127.0.0.1");
        }
        finally
        {
            busy.close();
        }
        assertNull(video.mgr);
        assertSame(video, video.logo.getParent());
        // The first page is disposed here because the @After method disposes only the page left in
        // the field.
        page.dispose();

        // nobody sends: init() gives up after a minute
        video = new Video_Receive();
        open("portid=20001", "addr=127.0.0.1");
        assertFalse(video.dataReceived);
        assertNull(video.mgr);
        assertSame(video, video.logo.getParent());
    }

    @Test(timeout = 20000)
    public void refusesUnknownChannel() throws Exception
    {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures the applet's error output with autoflush on; the finally block restores the
        // real stream even if open throws.
        System.setErr(new PrintStream(out, true));
        try
        {
            open("portid=20050");
        }
        finally
        {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("Failed to parse the session address given"));
        assertNull(video.mgr);
    }
}
