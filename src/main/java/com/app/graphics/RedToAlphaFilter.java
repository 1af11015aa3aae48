package com.app.graphics;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Converts an image into a white image whose alpha channel is taken
 * from the red channel of the source. EG:
 * BEFORE: red:255 green:0 blue:0 alpha:255
 * AFTER : red:255 green:255 blue:255 alpha:255
 * 
 * This allows you to color the image in the game engine (ie glcolor).
 */
public class RedToAlphaFilter implements ImageFilter {

	/**
	 * Output alpha is the source's first band, red for the usual RGB types; red 128 becomes white
	 * with alpha 128.
	 */
	@Override
	public BufferedImage filter(BufferedImage image) {
		WritableRaster read = image.getRaster();
		
		// TYPE_INT_ARGB raster bands are red, green, blue, alpha, so index 3 is alpha.
		BufferedImage buffered = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		
		WritableRaster write = buffered.getRaster();
		
		int [] readPixels = new int [4];
		int [] writePixels = new int [4];
		for (int x=0; x<image.getWidth(); x++) {
			for (int y=0; y<image.getHeight(); y++) {
				read.getPixel(x, y, readPixels);
				
				int redValue = readPixels[0];
				
				writePixels[0] = 255;
				writePixels[1] = 255;
				writePixels[2] = 255;
				writePixels[3] = redValue;
				
				write.setPixel(x, y, writePixels);
			
			}
		}
		
		return buffered;
	}

}
