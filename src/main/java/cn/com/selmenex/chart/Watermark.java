/*
 * Paints an advertising watermark onto a chart's drawing area in one of two modes chosen by
 * showFullBanner. One mode is a white full-area banner of centred text lines with a border. The
 * other is a small red mark in the bottom-left corner plus a gray caption whose position persists
 * in x and y between calls, and frames counts paints until that caption jumps to a new random
 * spot.
 */
package cn.com.selmenex.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.Serializable;

/**
 * Watermark 广告的POJO
 */
class Watermark implements Serializable {
    static final long serialVersionUID = -694187893287951439L;
    int x;
    int y;
    /**
     * Paints left before the caption moves; its default 0 makes the first paint pick a position.
     */
    int frames;

    boolean showFullBanner;
    String productName;

    /* Paints the watermark. */
    final void paint(Graphics g, Dimension size) {
        if (g == null || size == null) return;

        // Either paint the full banner, or a small mark and the site name in gray at random places.
        if (showFullBanner) {
            int midHeight = size.height / 2;
            int midWidth = size.width / 2;
            g.setColor(Color.white);
            g.fillRect(0, 0, size.width, size.height);
            g.setColor(Color.black);
            g.setFont(new Font("Dialog", Font.BOLD, 20));
            FontMetrics fm = g.getFontMetrics();

            String s = "webGraph " + productName;
            // Each line is centred by subtracting half its width from the middle, e.g. width 400
            // and a 100-pixel string start at x 150.
            g.drawString(s, midWidth - fm.stringWidth(s) / 2, midHeight - 20);
            g.setFont(new Font("Dialog", Font.PLAIN, 10));
            fm = g.getFontMetrics();

            s = "(注册后广告条将被移走！)";
            g.drawString(s, midWidth - fm.stringWidth(s) / 2, midHeight - 5);
            s = "Copyright 2002-2003";
            g.drawString(s, midWidth - fm.stringWidth(s) / 2, midHeight + 10);
            s = "Acme Charts, Inc. - 版权所有";
            g.drawString(s, midWidth - fm.stringWidth(s) / 2, midHeight + 25);
            s = "www.acme-charts.example";
            g.drawString(s, midWidth - fm.stringWidth(s) / 2, midHeight + 40);
            g.setColor(Color.black);
            g.drawRect(0, 0, size.width - 1, size.height - 1);
        } else {
            g.setColor(Color.red.darker());
            g.fill3DRect(0, size.height - 8, 8, 8, true);
            g.setColor(Color.gray);
            if (frames <= 0) {
                // y is a text baseline anywhere from 0 up to the height, so the caption can sit
                // partly above the top edge.
                x = (int) (Math.random() * size.width);
                y = (int) (Math.random() * size.height);
            }
            g.setFont(new Font("Dialog", Font.BOLD, 12));
            g.drawString("acme-charts.example", x, y);

            frames--;
            // Reset to 20 after reaching -1, so after the first paint the caption moves once every
            // 21 paints.
            if (frames < 0) frames = 20;
        }
    }
}
