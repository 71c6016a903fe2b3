/*
 * Applet that receives an RTP stream and shows it with a JMF Player. init chooses a session
 * address from the portid parameter, optionally swapping in the host from the addr parameter.
 * initialize opens an RTPManager session on that address and then waits up to a minute for data.
 * The receive-stream callback creates and realizes a Player for each new stream, shows its visual
 * component and signals dataSync to release that wait, while controllerUpdate sets the flags the
 * realize loop polls. close puts up the logo placeholder and tears down the player and the
 * session.
 */
package chat;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.InetAddress;

import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.media.control.BufferControl;
import javax.media.protocol.DataSource;
import javax.media.rtp.Participant;
import javax.media.rtp.RTPControl;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.SessionListener;
import javax.media.rtp.event.NewParticipantEvent;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.RemotePayloadChangeEvent;
import javax.media.rtp.event.SessionEvent;
import javax.media.rtp.event.StreamMappedEvent;

// RTP video receiving applet
public class Video_Receive extends Applet
        implements ReceiveStreamListener, SessionListener, ControllerListener {
    // Session address in the form addr/port[/ttl]
    String sessionAddress = null;
    /**
     * Null until initialize creates it and again after close disposes it.
     */
    RTPManager mgr = null;
    /**
     * The current player, closed and replaced when a new stream arrives.
     */
    Player p = null;
    /**
     * Written by controllerUpdate and polled by the loop in update, hence volatile.
     */
    volatile boolean realized = false;
    volatile boolean realizeFailed = false;
    /**
     * addr, port and ttl are filled by parseSessionAddress; ttl keeps 1 when the address gives
     * none.
     */
    public String addr = null;
    public int port;
    public int ttl = 1;
    Component comp = null;
    /**
     * Guarded by dataSync: set by update once a stream plays, waited on by initialize.
     */
    boolean dataReceived = false;
    /**
     * Marks that a stream was already shown, so its visual component is removed before the next
     * one is added.
     */
    boolean next = false;
    Object dataSync = new Object();
    Logo logo;

    public Video_Receive() { }

    public void init() {
        Image img = getImage(getCodeBase(), "images/No_Video.gif");
        MediaTracker mt = new MediaTracker(this);
        mt.addImage(img, 0);
        logo = new Logo(img, 260, 220);
        logo.setBounds(0, 0, 145, 110);
        // portid must be present and numeric or parseInt throws. Values 20000 to 20010 map to
        // session port 30000 + 1000 × (portid − 20000), for example 20003 to 33000. Any other
        // value leaves sessionAddress null, so initialize fails to parse and returns false.
        int k = Integer.parseInt(getParameter("portid"));

        if (k == 20000) {
            sessionAddress = "255.255.255.255/30000";
        } else if (k == 20001) {
            sessionAddress = "255.255.255.255/31000";
        } else if (k == 20002) {
            sessionAddress = "255.255.255.255/32000";
        } else if (k == 20003) {
            sessionAddress = "255.255.255.255/33000";
        } else if (k == 20004) {
            sessionAddress = "255.255.255.255/34000";
        } else if (k == 20005) {
            sessionAddress = "255.255.255.255/35000";
        } else if (k == 20006) {
            sessionAddress = "255.255.255.255/36000";
        } else if (k == 20007) {
            sessionAddress = "255.255.255.255/37000";
        } else if (k == 20008) {
            sessionAddress = "255.255.255.255/38000";
        } else if (k == 20009) {
            sessionAddress = "255.255.255.255/39000";
        } else if (k == 20010) {
            sessionAddress = "255.255.255.255/40000";
        }
        // Only the host part is replaced and the port stays; an addr parameter of host turns the
        // 33000 case into host/33000.
        if (sessionAddress != null && getParameter("addr") != null)
            sessionAddress = sessionAddress.replace("255.255.255.255", getParameter("addr"));
        // Blocks init for up to a minute until a stream arrives; the result is not used.
        initialize();

    }

    /**
     * Returns true only after a stream has been received and started. It returns false on a parse
     * failure, on a session setup error or after the timeout, closing the session in the last two
     * cases.
     */
    protected boolean initialize() {

        InetAddress ipAddr;

        try {
            SessionAddress localAddr = new SessionAddress();
            SessionAddress destAddr;

            try {
                parseSessionAddress(sessionAddress);
            } catch (IllegalArgumentException e) {
                System.err.println("Failed to parse the session address given: " + sessionAddress);
                return false;
            }

            System.err.println("  - Open RTP session for: addr: "
                    + addr + " port: " + port + " ttl: " + ttl);
            mgr = RTPManager.newInstance();

            mgr.addSessionListener(this);
            mgr.addReceiveStreamListener(this);

            ipAddr = InetAddress.getByName(addr);
            // For multicast, both ends use the group address with the ttl; otherwise the session
            // binds the local host on the same port and targets the remote address.
            if (ipAddr.isMulticastAddress()) {
                localAddr = new SessionAddress(ipAddr, port, ttl);
                destAddr = new SessionAddress(ipAddr, port, ttl);
            } else {
                localAddr = new SessionAddress(InetAddress.getLocalHost(), port);
                destAddr = new SessionAddress(ipAddr, port);
            }


            mgr.initialize(localAddr);
            // You can try out some other buffer size to see
            // if you can get better smoothness.
            BufferControl bc = (BufferControl) mgr.getControl(
                    "javax.media.control.BufferControl");
            // If the manager offers a BufferControl its length is set to 350; otherwise the
            // defaults stay.
            if (bc != null)
                bc.setBufferLength(350);

            // Adding the target starts the session, so NewReceiveStreamEvents can arrive from here
            // on.
            mgr.addTarget(destAddr);
        } catch (Exception e) {
            System.err.println("Cannot create the RTP Session: " + e.getMessage());
            close();
            return false;
        }

        // Wait for data to arrive before moving on.

        long waitingPeriod = 1000;  // re-check interval in milliseconds
        long deadline = System.currentTimeMillis() + 60000;  // give up after a minute

        try {
            synchronized (dataSync) {
                // Waits in one-second slices, so the deadline is rechecked even when no notify
                // comes; it leaves early once update sets dataReceived.
                while (!dataReceived && System.currentTimeMillis() < deadline) {
                    if (!dataReceived) {
                        dataSync.wait(waitingPeriod);
                    }
                }
            }
        } catch (Exception e) {
        }

        if (!dataReceived) {
            System.err.println("No RTP data was received.");
            close();
            return false;
        }


        return true;
    }


    // Leaving the page ends the RTP session.
    public void destroy() {
        close();
    }

    /**
     * p is null if no stream ever came; the exception then also skips setVisible. The session part
     * runs only once, because mgr is nulled.
     */
    protected void close() {
        try {
            add(logo);
            p.close();
            setVisible(false);
        } catch (Exception e) {
        }
        if (mgr != null) {
            mgr.removeTargets("Closing session from AVReceive2");
            mgr.dispose();
            mgr = null;
        }


    }


    /**
     * Only new participants are reported; other session events are ignored.
     */
    public synchronized void update(SessionEvent evt) {
        if (evt instanceof NewParticipantEvent) {
            Participant p = ((NewParticipantEvent) evt).getParticipant();
            System.err.println("  - A new participant had just joined: " + p.getCNAME());
        }
    }


    /**
     * Synchronized, so stream events are handled one at a time.
     */
    public synchronized void update(ReceiveStreamEvent evt) {

        Participant participant = evt.getParticipant();     // could be null.
        ReceiveStream stream = evt.getReceiveStream();  // could be null.

        // A payload change is not supported, so the whole session is closed.
        if (evt instanceof RemotePayloadChangeEvent) {

            System.err.println("  - Received an RTP PayloadChangeEvent.");
            System.err.println("Sorry, cannot handle payload change.");
            close();

        } else if (evt instanceof NewReceiveStreamEvent) {
            // A later stream replaces the earlier one: its visual component is removed here and
            // its player closed below.
            if (next && comp != null)
                remove(comp);
            try {
                next = true;
                stream = ((NewReceiveStreamEvent) evt).getReceiveStream();
                DataSource ds = stream.getDataSource();

                // Find out the formats.
                RTPControl ctl = (RTPControl) ds.getControl("javax.media.rtp.RTPControl");
                if (ctl != null) {
                    System.err.println("  - Recevied new RTP stream: " + ctl.getFormat());
                } else
                    System.err.println("  - Recevied new RTP stream");

                if (participant == null)
                    System.err.println("      The sender of this stream had yet to be identified.");
                else {
                    System.err.println("      The stream comes from: " + participant.getCNAME());
                }

                // create a player by passing datasource to the Media Manager
                if (p != null)
                    p.close();
                p = Manager.createPlayer(ds);
                if (p == null)
                    return;

                p.addControllerListener(this);
                realized = false;
                realizeFailed = false;
                p.realize();
                // Wait for realize to complete or fail.

                while (!realized && !realizeFailed) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                    }
                }
                // On a failed realize it returns without signalling dataSync, so initialize keeps
                // waiting until its deadline.
                if (!realized)
                    return;

                // Display the visual component if there's one.

                if ((comp = p.getVisualComponent()) != null) {
                    add(comp);
                    // The applet is resized to 200 by 170 once there is video to show.
                    setSize(200, 170);
                    setVisible(true);
                }


                p.start();

                // Notifying under the monitor initialize waits on means the wakeup cannot slip in
                // between its check and its wait.
                synchronized (dataSync) {
                    dataReceived = true;
                    dataSync.notifyAll();
                }
            } catch (Exception e) {
                System.err.println("NewReceiveStreamEvent exception " + e.getMessage());
                return;
            }

        } else if (evt instanceof StreamMappedEvent) {
            // The stream is now tied to a sender, so this branch only logs the format and sender.
            if (stream != null && stream.getDataSource() != null) {
                DataSource ds = stream.getDataSource();
                RTPControl ctl = (RTPControl) ds.getControl("javax.media.rtp.RTPControl");
                System.err.println("  - The previously unidentified stream ");
                if (ctl != null)
                    System.err.println("      " + ctl.getFormat());
                System.err.println("      had now been identified as sent by: " + participant.getCNAME());
            }
        }
    }


    /**
     * Only the realize outcome matters here; a ControllerErrorEvent at any time sets
     * realizeFailed, and update clears both flags before each realize, while end of media is
     * ignored.
     */
    public void controllerUpdate(ControllerEvent evt) {
        if (evt instanceof RealizeCompleteEvent) {
            realized = true;
        } else if (evt instanceof ControllerErrorEvent) {
            realizeFailed = true;
        } else if (evt instanceof EndOfMediaEvent) {

        }
    }

    /**
     * Parses addr/port[/ttl] into the fields, after stripping leading slashes and ignoring
     * anything past the third part. For example, host/33000/4 gives addr host, port 33000 and ttl
     * 4, while host/33000 leaves ttl unchanged. A missing address or port, or a non-numeric port
     * or ttl, throws IllegalArgumentException.
     */
    void parseSessionAddress(String session) {

        String portStr = null;
        String ttlStr = null;

        if (session != null && session.length() > 0) {

            // Strip leading '/' characters.

            while (session.length() > 1 && session.charAt(0) == '/')
                session = session.substring(1);

            // The address is everything up to the first '/':

            int slashAt = session.indexOf('/');

            // With no slash the whole string is the address and there is no port, so parsing fails
            // further down.
            if (slashAt == -1) {
                if (!session.equals(""))
                    addr = session;
                // else error case: addr stays null
            } else {
                addr = session.substring(0, slashAt);
                session = session.substring(slashAt + 1);

                // session contains stuff after the session address

                slashAt = session.indexOf('/');

                if (slashAt == -1) {
                    if (!session.equals(""))
                        portStr = session;
                    // else error case: portStr stays null
                } else {
                    portStr = session.substring(0, slashAt);
                    session = session.substring(slashAt + 1);

                    // ttl is everything up to the next '/'

                    slashAt = session.indexOf('/');
                    if (slashAt == -1) {
                        if (!session.equals(""))
                            ttlStr = session;
                    } else
                        ttlStr = session.substring(0, slashAt);

                }
            }
        }

        // addr is a field, so this check sees whatever value it already had when this call sets
        // none.
        if (addr == null)
            throw new IllegalArgumentException();

        // A port is required; the ttl is optional.

        if (portStr != null) {

            try {
                port = Integer.parseInt(portStr);
            } catch (Throwable tee) {
                throw new IllegalArgumentException();
            }

            if (ttlStr != null) {
                try {
                    ttl = Integer.parseInt(ttlStr);
                } catch (Throwable tee) {
                    throw new IllegalArgumentException();
                }
            }
        } else {
            throw new IllegalArgumentException();
        }
    }


}
