/*
 * A canvas that takes its first size from the constructor and paints the given image scaled to its
 * current size over a white background.
 */
package chat;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

class Logo extends Canvas
{
    Image logo_Image = null;

    Logo(Image logo_Image, int width, int height)
    {
        this.logo_Image = logo_Image;
        resize(width, height);
    }

    public void paint(Graphics g)
    {
        g.drawImage(logo_Image, 0, 0,
                    this.size().width,
                    this.size().height,
                    Color.white, this);
    }
}
