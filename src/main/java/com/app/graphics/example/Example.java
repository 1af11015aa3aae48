/*
 * Opens a 1024x768 window, paints a small image with Java2D and turns two filtered copies of it
 * into textures. It draws both into a FrameBuffer, the second one tinted. The buffer's sprite is
 * then drawn on screen under a 2D projection, and the first texture is saved twice through
 * TextureExporter. GL state carries from step to step: the tint colour must be reset before the
 * buffer is drawn, and the display must exist before any texture call.
 */
package com.app.graphics.example;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import org.apache.log4j.BasicConfigurator;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

import com.app.graphics.BlackToTransparentFilter;
import com.app.graphics.DisplayInitializer;
import com.app.graphics.FrameBuffer;
import com.app.graphics.RedToAlphaFilter;
import com.app.graphics.RgbaColor;
import com.app.graphics.Sprite;
import com.app.graphics.Texture;
import com.app.graphics.TextureExporter;

/**
 * Uses every part of the library as a game would. Arguments: the PNG to save the texture to, and
 * the PNG to save it to through a ColorFilter.
 */
public class Example {
   
   public static void main(String[] args) {
      BasicConfigurator.configure();
      DisplayInitializer initializer = new DisplayInitializer();
      initializer.setTitle("Graphics example");
      initializer.setGrabMouse(false);
      initializer.create(false, 1024, 768);
      
      // a few coloured shapes on black
      BufferedImage image = new BufferedImage(100, 60, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = image.createGraphics();
      graphics.setColor(Color.BLACK);
      graphics.fillRect(0, 0, 100, 60);
      graphics.setColor(Color.RED);
      graphics.fillOval(5, 5, 50, 50);
      graphics.setColor(new Color(40, 200, 90));
      graphics.fillRect(60, 10, 30, 40);
      graphics.dispose();
      
      // Both textures come from the same image: in the first, black becomes transparent; in the
      // second, red becomes the alpha of white, so the tint gives it its colour.
      Texture texture = toTexture(new BlackToTransparentFilter().filter(image));
      Texture tintable = toTexture(new RedToAlphaFilter().filter(image));
      
      FrameBuffer buffer = new FrameBuffer();
      buffer.begin(0, 0, 300, 200, false);
      new Sprite(texture).render(0, 0);
      RgbaColor tint = new RgbaColor();
      tint.red = (byte)255;
      tint.green = (byte)160;
      tint.blue = 0;
      tint.alpha = (byte)255;
      // scale also scales alpha, as GraphicsTest shows, so the tinted sprite is drawn partly
      // see-through under the default blend.
      tint.scale(0.8f);
      tint.applyGl();
      new Sprite(tintable).render(120, 0);
      buffer.end();
      
      // Sprite.render draws in the current colour, so the tint is reset to white before the
      // buffer's sprite is drawn.
      GL11.glColor4f(1, 1, 1, 1);
      FrameBuffer.setup2DProjection(0, 0, Display.getWidth(), Display.getHeight(), 1);
      buffer.getSprite().render(0, 0);
      FrameBuffer.restoreProjection();
      Display.update();
      
      // Both arguments must be given; if one is missing, main ends with an index exception after
      // the drawing is done.
      TextureExporter.saveTexture(texture, args[0]);
      TextureExporter.saveTexture(texture, args[1],
            color -> new Color(color.getBlue(), color.getGreen(), color.getRed(), color.getAlpha()));
      System.out.println("Wrote " + args[0] + " and, with red and blue swapped, " + args[1]);
      buffer.dispose();
      Display.destroy();
   }
   
   /** Puts the image into a new texture of power-of-two size. */
   private static Texture toTexture(BufferedImage image) {
      int width = image.getWidth();
      int height = image.getHeight();
      Texture texture = new Texture(GL11.GL_TEXTURE_2D, GL11.glGenTextures());
      // Rounds up to a power of two: 100 gives highestOneBit(99) = 64, doubled to 128; 60 gives
      // 64; an exact power such as 64 stays 64.
      texture.setTextureWidth(Integer.highestOneBit(width - 1) * 2);
      texture.setTextureHeight(Integer.highestOneBit(height - 1) * 2);
      texture.setImageWidth(width);
      texture.setImageHeight(height);
      texture.upload();
      // Set after upload, which leaves the texture bound; nearest filtering keeps pixel edges
      // sharp.
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
      
      ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
      // getRGB returns rows top first, so image row 0 lands at texture row 0, which Sprite draws
      // at y.
      for (int argb : image.getRGB(0, 0, width, height, null, 0, width)) {
         // Repacks each ARGB int as R, G, B, A bytes; the byte cast keeps the low eight bits, and
         // >>> keeps sign bits out of alpha.
         pixels.put((byte)(argb >> 16)).put((byte)(argb >> 8)).put((byte)argb).put((byte)(argb >>> 24));
      }
      pixels.flip();
      // Writes only the image corner of the larger storage; the padding stays as upload left it.
      GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, width, height, GL11.GL_RGBA,
            GL11.GL_UNSIGNED_BYTE, pixels);
      return texture;
   }
}
