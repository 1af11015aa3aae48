/*
 * Copies an image into a new ARGB image. Each pixel whose first three bands are all 0 becomes
 * fully transparent black. Every other pixel keeps those three values, and its alpha is forced to
 * 255, so any source alpha is discarded.
 */
package com.app.graphics;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class BlackToTransparentFilter implements ImageFilter {

	@Override
	public BufferedImage filter(BufferedImage image) {
		WritableRaster read = image.getRaster();
		
		BufferedImage buffered = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		
		WritableRaster write = buffered.getRaster();
		
		int [] readPixels = new int [4];
		int [] writePixels = new int [4];
		for (int x=0; x<image.getWidth(); x++) {
			for (int y=0; y<image.getHeight(); y++) {
				read.getPixel(x, y, readPixels);
				
				// Only an exact match counts as black, so (0,0,1) stays opaque.
				boolean black = (readPixels[0] == 0) && (readPixels[1] == 0) && (readPixels[2] == 0);
				
				if (black) {
					writePixels[0] = 0;
					writePixels[1] = 0;
					writePixels[2] = 0;
					writePixels[3] = 0;
				} else {
					writePixels[0] = readPixels[0];
					writePixels[1] = readPixels[1];
					writePixels[2] = readPixels[2];
					writePixels[3] = 255;
				}
				
				write.setPixel(x, y, writePixels);
			
			}
		}
		
		return buffered;
	}

}
