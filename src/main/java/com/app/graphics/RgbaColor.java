/*
 * Holds a color as four bytes that applyGl sends with glColor4ub, and scales them in place.
 */
package com.app.graphics;

import org.lwjgl.opengl.GL11;

public class RgbaColor {
   
   public byte red;
   public byte green;
   public byte blue;
   public byte alpha;
   
   public void applyGl() {
      GL11.glColor4ub(red, green, blue, alpha);
   }
   
   /**
    * Scales the colors
    */
   public void scale(float scale) {      
      // Masking with 0xFF reads each byte as 0 to 255 rather than -128 to 127.
      int r = (int)((red & 0xFF) * scale);
      int g = (int)((green & 0xFF) * scale);
      int b = (int)((blue & 0xFF) * scale);
      int a = (int)((alpha & 0xFF) * scale);
      
      // There is no clamping here: the cast keeps the low 8 bits, so 200 scaled by 1.5 gives 300
      // and stores 44.
      red = (byte)r;
      green = (byte)g;
      blue = (byte)b;
      alpha = (byte)a;
   }
   
   public void scaleAlpha(float scale) {
      int s = (int)((alpha & 0xFF) * scale);
      
      if (s > 255) {
         s = 255;
      }
      
      alpha = (byte)s;
   }
   
   /**
    * Scales the colors, clamping them at 255
    */
   public void scaleClamped(float scale) {      
      int r = (int)((red & 0xFF) * scale);
      int g = (int)((green & 0xFF) * scale);
      int b = (int)((blue & 0xFF) * scale);
      int a = (int)((alpha & 0xFF) * scale);
      
      // Only the upper end is clamped, so 200 scaled by 1.5 stores 255.
      if (r > 255) {
         r = 255;
      }
      if (g > 255) {
         g = 255;
      }
      if (b > 255) {
         b = 255;
      }
      if (a > 255) {
         a = 255;
      }
      
      red = (byte)r;
      green = (byte)g;
      blue = (byte)b;
      alpha = (byte)a;
   }
   
}
