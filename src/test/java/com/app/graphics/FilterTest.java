/*
 * Checks the two image filters on one-row images, where each pixel is an ARGB int and the asserted
 * results spell out each filter's rule.
 */
package com.app.graphics;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class FilterTest {

	/**
	 * Builds an image of width n and height 1 from the given ARGB values.
	 */
	private static BufferedImage image(int... argb) {
		BufferedImage image = new BufferedImage(argb.length, 1, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, argb.length, 1, argb, 0, argb.length);
		return image;
	}

	@Test
	public void blackToTransparentClearsOnlyExactBlack() {
		BufferedImage result = new BlackToTransparentFilter().filter(image(0xFF000000, 0x80010000, 0x20FFFFFF));

		assertEquals(0x00000000, result.getRGB(0, 0));
		// Red 1 is not black, so the pixel is kept and its alpha becomes opaque.
		assertEquals(0xFF010000, result.getRGB(1, 0));
		assertEquals(0xFFFFFFFF, result.getRGB(2, 0));
	}

	@Test
	public void redToAlphaMakesWhiteWithAlphaFromRed() {
		BufferedImage result = new RedToAlphaFilter().filter(image(0xFF80FF00, 0xFF0000FF));

		// Red 0x80 becomes alpha 0x80, and the colour turns white.
		assertEquals(0x80FFFFFF, result.getRGB(0, 0));
		assertEquals(0x00FFFFFF, result.getRGB(1, 0));
	}

}
