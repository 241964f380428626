/*
 * Stand-in for the JDK-internal com.sun.image.codec.jpeg.JPEGEncodeParam (removed in JDK 7; no
 * registry serves it). Only the members report/export/AbstractPageBuilder.encodeJpeg calls; the
 * values are used by the javax.imageio JPEG writer behind JPEGCodec.
 */
package com.sun.image.codec.jpeg;

public interface JPEGEncodeParam {

	/** JFIF density unit code: dots per inch. */
	int DENSITY_UNIT_DOTS_INCH = 1;

	void setDensityUnit(int unit);

	/**
	 * @param quality 0.0 to 1.0
	 * @param forceBaseline the javax.imageio writer always writes baseline tables
	 */
	void setQuality(float quality, boolean forceBaseline);
}
