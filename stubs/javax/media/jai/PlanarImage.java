/*
 * Stand-in for javax.media.jai.PlanarImage of Java Advanced Imaging (Maven Central serves only a
 * jar-less POM). Only the member report/export/pdf/PdfCell.drawImage calls: it holds the image
 * JAI.create decoded with javax.imageio.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class PlanarImage {

	private final BufferedImage image;

	PlanarImage(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getAsBufferedImage() {
		return image;
	}
}
