/*
 * Replaces every fully transparent pixel (alpha byte 0) with opaque white and leaves all others
 * unchanged. filter builds the new image from the source's producer through one shared instance.
 */
package cn.com.selmenex.report.export.pdf;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;

/**
 * 将图片中完全透明的像素替换为不透明的白色。
 *
 */
public class ImageTransparencyFilter extends RGBImageFilter{
	static ImageTransparencyFilter INSTANCE=new ImageTransparencyFilter();
	
	public ImageTransparencyFilter(){
		// Lets the filter recolor an indexed palette once instead of recoloring each pixel.
		this.canFilterIndexColorModel=true;
	}
	
	public static Image filter(Image img){
		ImageProducer prod=img.getSource();
		FilteredImageSource source=new FilteredImageSource(prod,INSTANCE);
		img=Toolkit.getDefaultToolkit().createImage(source);
		return img;
	}

	public int filterRGB(int x,int y,int rgb){
		if((rgb&0xff000000)!=0){
			return rgb;
		}
		return 0xffffffff;
	}
}
