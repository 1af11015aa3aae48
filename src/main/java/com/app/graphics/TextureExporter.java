/*
 * Writes a texture to a PNG file by drawing it through a FrameBuffer and reading the pixels back.
 * saveTexture renders the texture as a sprite into the offscreen buffer and reads it as RGBA
 * floats. It passes each pixel through an optional ColorFilter, stores it in a BufferedImage and
 * has ImageIO write that image.
 */
package com.app.graphics;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class TextureExporter {
   
   private static Logger logger = Logger.getLogger(TextureExporter.class);
   
   /**
    * Saves the texture as a PNG file. Note; this overrides and ignores
    * the blend function settings of the sprite.
    */
   public static void saveTexture(Texture texture, String filename) {
      saveTexture(texture, filename, null);
   }
   
   public static void saveTexture(Texture texture, String filename, ColorFilter filter) {
      Sprite sprite = new Sprite(texture);
      // GL_ONE with GL_ZERO copies source color and alpha unchanged, replacing the cleared black.
      sprite.setBlendFunc(GL11.GL_ONE, GL11.GL_ZERO);
      FrameBuffer buffer = new FrameBuffer();

      buffer.begin(0,0, (int)sprite.getWidth(), (int)sprite.getHeight(),false);
      
      sprite.render(0,0);
      // Each pixel takes four floats of four bytes, so a 10 by 10 sprite needs 1600 bytes.
      FloatBuffer floats = BufferUtils.createByteBuffer(4*4 * (int)sprite.getWidth() * (int)sprite.getHeight()).asFloatBuffer();
      // The read happens before end unbinds the framebuffer, so the pixels come from the offscreen
      // texture.
      GL11.glReadPixels(0, 0, (int)sprite.getWidth(), (int)sprite.getHeight(), GL11.GL_RGBA, GL11.GL_FLOAT, floats);

      floats.rewind();
      buffer.end();
      
      BufferedImage image = createBlankImage((int)sprite.getWidth(), (int)sprite.getHeight());      
      
      WritableRaster raster = image.getRaster();

      // Goes row by row to follow the row-major order of glReadPixels, taking four floats per
      // pixel.
      for (int y=0; y<image.getHeight(); y++) {
         for (int x=0; x<image.getWidth(); x++) {
            float red = floats.get();
            float green = floats.get();
            float blue = floats.get();
            float alpha = floats.get();
            
            Color color = new Color(red, green, blue, alpha);
            
            if (filter != null) {
               color = filter.filter(color);
            }
            
            setPixelColor(raster, x, y, color);
         }
      }
      
      File outputfile = new File(filename);
      try {
         ImageIO.write(image, "png", outputfile);
      } catch (IOException exception) {
         // A write failure is only logged, and the caller gets no signal of it.
         logger.error(exception, exception);
      }
   }
   
   /**
    * Sets RGBA value as a red, green, blue and alpha colors in an image raster.
    */
   public static void setPixelColor(WritableRaster raster, int x, int y, Color color) {
      int [] colors = new int[4];
      colors[0] = color.getRed();
      colors[1] = color.getGreen();
      colors[2] = color.getBlue();
      colors[3] = color.getAlpha();
      raster.setPixel(x, y, colors);
   }

   /**
    * Creates a white, opaque image of the specified size.
    */
   public static BufferedImage createBlankImage(int width, int height) {
      // Every pixel is set to opaque white; saveTexture then overwrites each of them.
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
      WritableRaster raster = image.getRaster();
      
      for (int x=0; x<image.getWidth(); x++) {
         for (int y=0; y<image.getHeight(); y++) {
            setPixelColor(raster, x, y, new Color(255, 255, 255, 255));
         }
      }
      
      
      return image;
   }   
}
