/*
 * Stand-in for the JDK-internal com.sun.image.codec.jpeg.JPEGImageEncoder (removed in JDK 7; no
 * registry serves it). Only the members report/export/AbstractPageBuilder.encodeJpeg calls;
 * JPEGCodec implements it with the javax.imageio JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {

	JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image);

	void encode(BufferedImage image, JPEGEncodeParam param) throws IOException;
}
