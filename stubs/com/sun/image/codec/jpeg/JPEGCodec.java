/*
 * Stand-in for the JDK-internal com.sun.image.codec.jpeg.JPEGCodec (removed in JDK 7; no
 * registry serves it). Only the member report/export/AbstractPageBuilder.encodeJpeg calls; the
 * encoder hands on to the JDK's javax.imageio JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;

public class JPEGCodec {

	private JPEGCodec() {
	}

	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return new Encoder(out);
	}

	private static class Param implements JPEGEncodeParam {
		int densityUnit = -1;
		float quality = 0.75f;

		public void setDensityUnit(int unit) {
			densityUnit = unit;
		}

		/**
		 * This stub ignores forceBaseline, and only the quality value reaches the javax.imageio
		 * writer, whereas the JDK-internal codec used the flag to limit its quantization tables to
		 * baseline range.
		 */
		public void setQuality(float quality, boolean forceBaseline) {
			this.quality = quality;
		}
	}

	private static class Encoder implements JPEGImageEncoder {
		private final OutputStream out;

		Encoder(OutputStream out) {
			this.out = out;
		}

		/**
		 * The image argument is ignored in this stub, which returns quality 0.75 and an unset
		 * density unit, whereas the JDK-internal codec took its defaults from the image's color
		 * model.
		 */
		public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
			return new Param();
		}

		public void encode(BufferedImage image, JPEGEncodeParam jep) throws IOException {
			Param p = (Param) jep;
			// The JDK writer rejects images with alpha: draw them onto an RGB image.
			if (image.getType() != BufferedImage.TYPE_INT_RGB) {
				BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = rgb.createGraphics();
				g.drawImage(image, 0, 0, null);
				g.dispose();
				image = rgb;
			}
			ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
			ImageWriteParam wp = writer.getDefaultWriteParam();
			wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			wp.setCompressionQuality(p.quality);
			IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), wp);
			if (p.densityUnit >= 0) {
				String format = "javax_imageio_jpeg_image_1.0";
				org.w3c.dom.Node tree = meta.getAsTree(format);
				Element jfif = (Element) ((Element) tree).getElementsByTagName("app0JFIF").item(0);
				jfif.setAttribute("resUnits", String.valueOf(p.densityUnit));
				meta.setFromTree(format, tree);
			}
			ImageOutputStream ios = ImageIO.createImageOutputStream(out);
			try {
				writer.setOutput(ios);
				writer.write(null, new IIOImage(image, null, meta), wp);
			} finally {
				writer.dispose();
				ios.close();
			}
		}
	}
}
