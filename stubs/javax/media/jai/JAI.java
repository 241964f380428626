/*
 * Stand-in for javax.media.jai.JAI of Java Advanced Imaging (Maven Central serves only a jar-less
 * POM). Only the operation report/export/pdf/PdfCell.drawImage calls, "stream": the image bytes are
 * decoded with javax.imageio (jpeg, png, gif, bmp, wbmp, tiff).
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public final class JAI {

	private JAI() {
	}

	public static PlanarImage create(String opName, Object param) {
		if (!"stream".equalsIgnoreCase(opName))
			throw new IllegalArgumentException("JAI operation not supported: " + opName);
		BufferedImage image;
		try {
			image = ImageIO.read((InputStream) param);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (image == null)
			throw new IllegalArgumentException("unknown image format");
		return new PlanarImage(image);
	}
}
