/*
 * Declares a whole-image transform that returns a new image rather than changing a single colour.
 */
package com.app.graphics;

import java.awt.image.BufferedImage;

/**
 * Turns an image into a new, filtered image.
 */
public interface ImageFilter {

	BufferedImage filter(BufferedImage image);

}
