package cn.com.selmenex.chart;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * A chart applet shown in a window by AppletHost, as the README starts it. Needs an X display
 * (run under xvfb-run).
 */
public class ChartAppletTest {

  private static int greenPixels(BufferedImage img) {
    int n = 0;
    for (int y = 0; y < img.getHeight(); y++)
      for (int x = 0; x < img.getWidth(); x++) {
        Color c = new Color(img.getRGB(x, y));
        if (c.getGreen() > 180 && c.getRed() < 70 && c.getBlue() < 70) n++;
      }
    return n;
  }

  /** A legend picture shows once it has loaded, with no other redraw (such as a click) needed. */
  @Test
  public void legendImageShowsWhenLoaded() throws Exception {
    File pic = File.createTempFile("legend", ".png");
    BufferedImage green = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
    Graphics pg = green.getGraphics();
    pg.setColor(Color.GREEN);
    pg.fillRect(0, 0, 12, 12);
    ImageIO.write(green, "png", pic);
    AppletHost.main(new String[] {"BarChartApplet", "width=300", "height=200", "sampleValues=20,80",
        "sampleColors=red", "legendOn=true", "legendLabels=Sales", "legendImage_0=" + pic.getAbsolutePath()});
    Frame frame = null;
    for (Frame f : Frame.getFrames())
      if (f.isDisplayable() && f.getComponentCount() > 0 && f.getComponent(0) instanceof BarChartApplet)
        frame = f;
    assertNotNull(frame);
    try {
      Chart chart = ((ChartApplet) frame.getComponent(0)).theChart;
      BufferedImage shot = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
      for (int i = 0; i < 50 && greenPixels(shot) == 0; i++) {
        chart.paint(shot.getGraphics());
        Thread.sleep(100);
      }
      assertTrue("legend picture drawn", greenPixels(shot) >= 100);
    } finally {
      frame.dispose();
      pic.delete();
    }
  }
}
