/*
 * Draws a texture's image area as a screen quad with OpenGL fixed-function calls, using a blend
 * function that each sprite can change. The quad's size comes from the texture's image size. Its
 * texture coordinates stop at the image's share of the power-of-two storage.
 */
package com.app.graphics;

import org.lwjgl.opengl.GL11;

/**
 * Draws a Texture as a 2D quad of its image size. The current colour tints it.
 */
public class Sprite {
   
   private Texture texture;
   
   /**
    * The default blend mixes by source alpha, so transparent texels leave what is beneath them
    * unchanged.
    */
   private int blendSource = GL11.GL_SRC_ALPHA;
   private int blendDestination = GL11.GL_ONE_MINUS_SRC_ALPHA;
   
   public Sprite(Texture texture) {
      this.texture = texture;
   }
   
   /**
    * Takes effect at the next render, which sets the blend function on every call.
    */
   public void setBlendFunc(int source, int destination) {
      blendSource = source;
      blendDestination = destination;
   }
   
   public float getWidth() {
      return texture.getImageWidth();
   }
   
   public float getHeight() {
      return texture.getImageHeight();
   }
   
   /**
    * Draws the quad from (x, y) to (x + width, y + height); texture coordinate (0, 0) is at (x, y),
    * so the texture's first row is drawn at y.
    */
   public void render(float x, float y) {
      // Blending and the texture target are enabled here and left enabled after the call, so later
      // untextured drawing must disable the target itself.
      GL11.glEnable(GL11.GL_BLEND);
      GL11.glBlendFunc(blendSource, blendDestination);
      Texture.bind(texture.getTarget(), texture.getId());
      GL11.glEnable(texture.getTarget());
      
      // This is the fraction of storage that holds the image: a 100-wide image in 128-wide storage
      // gives s = 0.78125, so the unused padding is never sampled.
      float s = (float)texture.getImageWidth() / texture.getTextureWidth();
      float t = (float)texture.getImageHeight() / texture.getTextureHeight();
      float width = getWidth();
      float height = getHeight();
      
      GL11.glBegin(GL11.GL_QUADS);
      GL11.glTexCoord2f(0, 0);
      GL11.glVertex2f(x, y);
      GL11.glTexCoord2f(s, 0);
      GL11.glVertex2f(x + width, y);
      GL11.glTexCoord2f(s, t);
      GL11.glVertex2f(x + width, y + height);
      GL11.glTexCoord2f(0, t);
      GL11.glVertex2f(x, y + height);
      GL11.glEnd();
   }
}
