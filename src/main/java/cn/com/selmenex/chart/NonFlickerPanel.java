package cn.com.selmenex.chart;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Panel;

public class NonFlickerPanel extends Panel
{
    private Image offscreenImage;

    /**
     * Default constructor. Creates a double-buffered panel.
     */
    public NonFlickerPanel()
    {
        super();
    }

    /**
     * Constructor. Creates a double-buffered panel with the specified layout.
     */
    public NonFlickerPanel(LayoutManager layout)
    {
        super(layout);
    }

    /**
     * Overridden to be sure that buffered image is in sync with
     * the panel's canvas.
     */
    public void invalidate()
    {
        super.invalidate();
        offscreenImage = null;
    }

    public void paint(Graphics g)
    {
        Dimension d = getSize();
        if (offscreenImage == null)
        {
            d.width = Math.max(1, d.width);
            d.height = Math.max(1, d.height);
            offscreenImage = createImage(d.width, d.height);
        }
        try
        {
            Graphics offscreenGraphics = offscreenImage.getGraphics();
            offscreenGraphics.setClip(0, 0, d.width, d.height);
            super.paint(offscreenGraphics);
            g.drawImage(offscreenImage, 0, 0, null);
            offscreenGraphics.dispose();
        }
        catch (NullPointerException e)
        {
            if (offscreenImage != null)
            {
                throw e;
            }
        } // offscreen image could not be created yet
    }

    public void update(Graphics g)
    {
        paint(g);
    }
}
