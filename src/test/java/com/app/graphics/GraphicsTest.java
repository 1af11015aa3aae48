/*
 * Runs the GL-dependent checks against one display, created before all tests and destroyed after
 * them. The tests therefore share GL state such as the bound texture, the current colour and the
 * enabled targets. Helpers clear and draw to the screen, read back pixels and render a coloured
 * rectangle into a FrameBuffer. The tests compare the read-back colours with what was drawn, and
 * the saved PNGs with the uploaded texels.
 */
package com.app.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/**
 * The jobs that need GL, on the one display that LWJGL 2 allows a JVM.
 */
public class GraphicsTest {
   
   /**
    * Static, so the same initializer creates the display once and can be asked again to show that
    * a second create fails.
    */
   private static DisplayInitializer initializer = new DisplayInitializer();
   
   @BeforeClass
   public static void createDisplay() {
      initializer.setTitle("Graphics test");
      initializer.setGrabMouse(false);
      initializer.create(false, 1024, 768);
   }
   
   @AfterClass
   public static void destroyDisplay() {
      Display.destroy();
   }
   
   /** Clears the screen to blue and draws the sprite on it at (0, 0), untinted. */
   private static void drawOnScreen(Sprite sprite) {
      // Blue marks the screen pixels the sprite does not cover.
      GL11.glClearColor(0, 0, 1, 1);
      GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
      FrameBuffer.setup2DProjection(0, 0, 1024, 768, 1);
      // Resets any tint left by earlier tests, since Sprite draws in the current colour.
      GL11.glColor4f(1, 1, 1, 1);
      sprite.render(0, 0);
      FrameBuffer.restoreProjection();
   }
   
   /** The RGB of one pixel of the screen, as 0xRRGGBB. */
   private static int pixel(int x, int y) {
      ByteBuffer rgb = BufferUtils.createByteBuffer(3);
      GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, rgb);
      // & 0xFF undoes Java's signed bytes, so 255 reads as 0xFF rather than -1.
      return (rgb.get(0) & 0xFF) << 16 | (rgb.get(1) & 0xFF) << 8 | (rgb.get(2) & 0xFF);
   }
   
   /** Renders one pass into the buffer: a rectangle of the colour on its cleared black. */
   private static void renderPass(FrameBuffer buffer, float red, float green) {
      assertTrue(buffer.begin(0, 0, 300, 200, false));
      // Sprite.render leaves GL_TEXTURE_2D enabled; without this, the rectangle would be textured
      // by whatever texture is bound.
      GL11.glDisable(GL11.GL_TEXTURE_2D);
      GL11.glColor3f(red, green, 0);
      // Covers buffer pixels 10..50 by 10..40, which includes the probed point (20, 20).
      GL11.glRectf(10, 10, 50, 40);
      buffer.end();
   }
   
   @Test
   public void displayIsCreatedOnceWithItsTitle() {
      assertTrue(Display.isCreated());
      assertEquals("Graphics test", Display.getTitle());
      try {
         // The AssertionError is not a RuntimeException, so if create returns it escapes the catch
         // and fails the test.
         initializer.create(false, 1024, 768);
         throw new AssertionError("a second create() passed");
      } catch (RuntimeException expected) {
      }
   }
   
   @Test
   public void frameBufferRendersIntoItsSprite() {
      assertTrue(FrameBuffer.isSupported());
      FrameBuffer buffer = new FrameBuffer();
      renderPass(buffer, 1, 0);
      
      Sprite sprite = buffer.getSprite();
      // The sprite takes the buffer's 300x200 size, not a power-of-two size.
      assertEquals(300, sprite.getWidth(), 0);
      assertEquals(200, sprite.getHeight(), 0);
      drawOnScreen(sprite);
      assertEquals(0xFF0000, pixel(20, 20));
      // (500, 500) lies outside the 300x200 sprite, so it keeps the blue clear colour.
      assertEquals(0x0000FF, pixel(500, 500));
      buffer.dispose();
   }
   
   @Test
   public void frameBufferDeletesTheTextureOfTheSpriteItReplaces() {
      FrameBuffer buffer = new FrameBuffer();
      assertTrue(buffer.begin(0, 0, 300, 200, false));
      // Reads the texture name bound while the buffer is active, which the test treats as the
      // buffer's texture.
      int first = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
      buffer.end();
      renderPass(buffer, 0, 1);
      
      // The second pass must have freed the first texture; the green pixel then shows that the new
      // one is drawn.
      assertFalse(GL11.glIsTexture(first));
      drawOnScreen(buffer.getSprite());
      assertEquals(0x00FF00, pixel(20, 20));
      buffer.dispose();
   }
   
   @Test
   public void saveTextureWritesItsPixelsWithAndWithoutFilter() throws Exception {
      int[] argb = { 0xFFFF0000, 0x8000FF00, 0x400000FF, 0xFFFFFFFF, 0xC0102030, 0x00000000 };
      ByteBuffer pixels = BufferUtils.createByteBuffer(argb.length * 4);
      for (int color : argb) {
         pixels.put((byte)(color >> 16)).put((byte)(color >> 8)).put((byte)color).put((byte)(color >>> 24));
      }
      pixels.flip();
      // A 3x2 image in 4x2 storage.
      Texture texture = new Texture(GL11.GL_TEXTURE_2D, GL11.glGenTextures());
      // Storage wider than the image checks that the exporter reads only the image columns.
      texture.setTextureWidth(4);
      texture.setTextureHeight(2);
      texture.setImageWidth(3);
      texture.setImageHeight(2);
      texture.upload();
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
      GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 3, 2, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
      GL11.glColor4f(1, 1, 1, 1);
      
      File plain = File.createTempFile("texture", ".png");
      File filtered = File.createTempFile("filtered", ".png");
      TextureExporter.saveTexture(texture, plain.getPath());
      TextureExporter.saveTexture(texture, filtered.getPath(),
            color -> new Color(color.getBlue(), color.getGreen(), color.getRed(), color.getAlpha()));
      
      BufferedImage plainImage = ImageIO.read(plain);
      BufferedImage filteredImage = ImageIO.read(filtered);
      assertEquals(3, plainImage.getWidth());
      assertEquals(2, plainImage.getHeight());
      for (int i = 0; i < argb.length; i++) {
         // Keeps alpha and green and swaps red and blue, so 0xC0102030 becomes 0xC0302010; the &
         // 0xFF drops the sign bits that >> 16 copies in.
         int swapped = argb[i] & 0xFF00FF00 | (argb[i] >> 16) & 0xFF | (argb[i] & 0xFF) << 16;
         // Pixel i sits at column i % 3, row i / 3, matching the row-major upload; alpha must
         // round-trip, including 0x00 and 0x40.
         assertEquals(Integer.toHexString(argb[i]), argb[i], plainImage.getRGB(i % 3, i / 3));
         assertEquals(Integer.toHexString(swapped), swapped, filteredImage.getRGB(i % 3, i / 3));
      }
      plain.delete();
      filtered.delete();
   }
   
   private static String channels(RgbaColor color) {
      // & 0xFF prints bytes as unsigned, so (byte)200 shows as 200, not -56.
      return (color.red & 0xFF) + "," + (color.green & 0xFF) + "," + (color.blue & 0xFF) + ","
            + (color.alpha & 0xFF);
   }
   
   private static RgbaColor color(int red, int green, int blue, int alpha) {
      RgbaColor color = new RgbaColor();
      color.red = (byte)red;
      color.green = (byte)green;
      color.blue = (byte)blue;
      color.alpha = (byte)alpha;
      return color;
   }
   
   @Test
   public void colorAppliesAndScalesChannelsAsUnsignedBytes() {
      RgbaColor color = color(200, 255, 10, 255);
      color.applyGl();
      // glGetFloat gets a 16-float buffer; only the first four floats hold the colour.
      FloatBuffer current = BufferUtils.createFloatBuffer(16);
      GL11.glGetFloat(GL11.GL_CURRENT_COLOR, current);
      // Multiplying by 255 and rounding turns GL's floats back into byte values, so 200/255 reads
      // as 200.
      assertEquals("200,255,10,255", Math.round(current.get(0) * 255) + "," + Math.round(current.get(1) * 255)
            + "," + Math.round(current.get(2) * 255) + "," + Math.round(current.get(3) * 255));
      
      color.scale(0.5f);
      // Scaling truncates and also scales alpha: 255 * 0.5 = 127.5 gives 127, and 10 gives 5.
      assertEquals("100,127,5,127", channels(color));
      
      color = color(200, 255, 10, 255);
      color.scaleClamped(2f);
      // Products above 255 are clamped: 200 * 2 = 400 gives 255, 10 gives 20, and alpha 255 stays
      // 255.
      assertEquals("255,255,20,255", channels(color));
      
      color = color(200, 255, 10, 255);
      color.scaleAlpha(0.5f);
      // Only alpha changes.
      assertEquals("200,255,10,127", channels(color));
   }
}
