/*
 * Stand-in for com.sun.media.jai.codec.SeekableStream of Java Advanced Imaging (Maven Central
 * serves only a jar-less POM). Only the member report/export/pdf/PdfCell.drawImage calls: it wraps
 * the stream for javax.media.jai.JAI, which decodes it with javax.imageio.
 */
package com.sun.media.jai.codec;

import java.io.FilterInputStream;
import java.io.InputStream;

public class SeekableStream extends FilterInputStream {

	private SeekableStream(InputStream is) {
		super(is);
	}

	public static SeekableStream wrapInputStream(InputStream is, boolean canSeekBackwards) {
		return new SeekableStream(is);
	}
}
