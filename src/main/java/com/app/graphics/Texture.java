/*
 * Holds an OpenGL texture name with its target and two sizes that callers set by hand before
 * upload. The storage size is given to GL, and the smaller image size is what Sprite draws. upload
 * only allocates storage; pixels come afterwards through glTexSubImage2D, as Example.toTexture and
 * the tests do.
 */
package com.app.graphics;

import org.lwjgl.opengl.GL11;

/**
 * An OpenGL texture name and its target. The texture size is the power-of-two storage; the image
 * size is the part of it in use.
 */
public class Texture {
   
   private int target;
   
   private int id;
   
   /**
    * The storage size must be set before upload, since these fields start at 0.
    */
   private int textureWidth;
   private int textureHeight;
   
   /**
    * Size of the part holding real pixels, at most the storage size; Sprite uses it for the quad
    * size and the texture coordinates.
    */
   private int imageWidth;
   private int imageHeight;
   
   public Texture(int target, int id) {
      this.target = target;
      this.id = id;
   }
   
   /**
    * Binds the texture to its target and gives it textureWidth x textureHeight of RGBA storage
    * with no pixels. The texture stays bound.
    */
   public void upload() {
      bind(target, id);
      // A null buffer makes GL allocate the level without filling it, so texels outside later
      // sub-image uploads stay undefined.
      GL11.glTexImage2D(target, 0, GL11.GL_RGBA, textureWidth, textureHeight, 0, GL11.GL_RGBA,
            GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
   }
   
   /**
    * Static, so callers can bind by raw target and name without holding a Texture.
    */
   public static void bind(int target, int id) {
      GL11.glBindTexture(target, id);
   }
   
   public int getTarget() {
      return target;
   }
   
   public int getId() {
      return id;
   }
   
   public int getTextureWidth() {
      return textureWidth;
   }
   
   public void setTextureWidth(int textureWidth) {
      this.textureWidth = textureWidth;
   }
   
   public int getTextureHeight() {
      return textureHeight;
   }
   
   public void setTextureHeight(int textureHeight) {
      this.textureHeight = textureHeight;
   }
   
   public int getImageWidth() {
      return imageWidth;
   }
   
   public void setImageWidth(int imageWidth) {
      this.imageWidth = imageWidth;
   }
   
   public int getImageHeight() {
      return imageHeight;
   }
   
   public void setImageHeight(int imageHeight) {
      this.imageHeight = imageHeight;
   }
}
