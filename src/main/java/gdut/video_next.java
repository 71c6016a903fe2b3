package gdut;

/**
 * The video channel of one accepted connection; it keeps the video port id it is given.
 */
public class video_next
{
    int portid = 0;

    /**
     * Keeps the port id exactly as given; no range is checked.
     */
    public video_next(int portid)
    {
        this.portid = portid;
    }
}
