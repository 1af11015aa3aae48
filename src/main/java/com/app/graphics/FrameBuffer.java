/*
 * Renders OpenGL drawing into an offscreen texture through the EXT_framebuffer_object extension
 * and wraps the result in a Sprite. The constructor allocates one framebuffer object. begin
 * creates a power-of-two texture, attaches it as color attachment 0, binds the framebuffer and
 * sets up a 2D projection, so drawing goes into the texture. end unbinds it, restores the pushed
 * state and builds the sprite that getSprite returns. Calls must come in the order begin, draw,
 * end, and dispose releases the framebuffer object. The static setup2DProjection and
 * restoreProjection pair push and pop the matrices and attributes that 2D drawing changes.
 */
package com.app.graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GLContext;

/**
 * Render OpenGL stuff to a buffer to then draw it as a single image.
 */
public class FrameBuffer {
   
   /**
    * Sprite built from the texture of the last completed begin/end cycle; it stays null until end
    * has run with a texture.
    */
   private Sprite sprite = null;
   
   /**
    * True only when the extension is present and the constructor got a nonzero framebuffer name;
    * while false, begin returns false without touching GL state.
    */
   private boolean fboSupported = false;
   /**
    * Set true once begin has bound a complete framebuffer; end checks it to decide whether to pop
    * the projection and viewport state that begin pushed.
    */
   private boolean attached = false;
   
   /**
    * Color texture of the cycle in progress; end hands it to the new sprite and then resets this
    * field to null.
    */
   private Texture texture = null;
   
   /**
    * Texture of the previous cycle, deleted by end before this field takes the newest one, so a
    * sprite from an earlier cycle loses its texture when the following cycle ends.
    */
   private Texture oldTexture = null;
   
   private Logger log = Logger.getLogger(getClass());
   
   /** if we are rendering to the frame buffer now */
   public static boolean rendering = false;
   
   /**
    * GL name of the framebuffer object; 0 means none was allocated or dispose has released it.
    */
   private int framebufferId = 0;
   
   /**
    * Kept from begin so end knows whether to generate mipmaps.
    */
   private boolean mipmap = false;
   
   /** EXT_framebuffer_object render buffer */
   private int depthBuffer = 0;
   /** EXT_framebuffer_object render buffer */
   private int stencilBuffer = 0;
   
   public FrameBuffer() {
      // Needs a current GL context, since it queries capabilities and generates a framebuffer
      // name.
      fboSupported = GLContext.getCapabilities().GL_EXT_framebuffer_object;
      
      if (fboSupported) {
         IntBuffer intBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()
               ).asIntBuffer();
         EXTFramebufferObject.glGenFramebuffersEXT(intBuffer);
         // The single generated name is read from the direct buffer, which uses native byte order
         // as GL requires.
         framebufferId = intBuffer.get();
         
         // no FBO could be allocated
         if (framebufferId == 0) {
            log.info("Error allocating FBO");
            fboSupported = false;
         }
      }
   }
   
   /**
    * Checks only the extension; an instance can still end up unsupported if allocating its
    * framebuffer name fails.
    */
   public static boolean isSupported() {
      return GLContext.getCapabilities().GL_EXT_framebuffer_object;
   }
   
   /**
    * Returns true when later drawing goes into the new texture. It returns false when the
    * extension is missing or the framebuffer is incomplete, and in the incomplete case the default
    * framebuffer is bound again first.
    */
   public boolean begin(int x, int y, int width, int height, boolean mipmap) {
      rendering = true;
      
      this.mipmap = mipmap;
      
      // round the texture dimensions up to powers of two
      int texWidth = nextPowerOfTwo(width);
      // For example, width 100 and height 64 give a 128 by 64 texture, while the image size set
      // below stays 100 by 64.
      int texHeight = nextPowerOfTwo(height);
      
      GL11.glGetInteger(GL11.GL_MAX_VIEWPORT_DIMS,
            BufferUtils.createByteBuffer(16 * 4).asIntBuffer());
      if (fboSupported) {
         
         // new opengl uses textures for the color buffer
         IntBuffer intBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()
               ).asIntBuffer();
         GL11.glGenTextures(intBuffer);
         
         // Reads by absolute index 0, so the buffer position does not matter.
         int textureId = intBuffer.get(0);
         
         texture = new Texture(GL11.GL_TEXTURE_2D, textureId);
         texture.setTextureWidth(texWidth);
         texture.setTextureHeight(texHeight);
         texture.setImageWidth(width);
         texture.setImageHeight(height);
         texture.upload();
         
         if (mipmap) {
         GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
               GL11.GL_LINEAR_MIPMAP_LINEAR);
         GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
               GL11.GL_LINEAR);
         // mip map generation support (nice quality downscale)
         GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_GENERATE_MIPMAP,
               GL11.GL_TRUE);
         } else {
            
            // plain linear filtering
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                  GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
                  GL11.GL_LINEAR);
            // no mip map generation
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_GENERATE_MIPMAP,
                  GL11.GL_FALSE);
         }
         
         // Allocates storage for the full power-of-two size with no initial data, because a
         // texture attachment without storage would leave the framebuffer incomplete.
         GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, texWidth,
               texHeight, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
               (ByteBuffer) null);
      
         // bind framebuffer
         EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, framebufferId);
         // Attaches mip level 0 of the texture as color attachment 0 of the framebuffer bound just
         // above.
         EXTFramebufferObject.glFramebufferTexture2DEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT,
               EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT, GL11.GL_TEXTURE_2D,
               textureId, 0);
         
         try {
            // Throws for any status other than complete; the catch turns that into a false return.
            checkFramebufferStatus(framebufferId);
         } catch (RuntimeException e) {
            // incomplete framebuffer: go back to the main framebuffer
            EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, 0);
            attached = false;
            
            log.info(e,e);
            return false;
         }
         attached = true;
         // Saves the viewport so that end can restore it with its glPopAttrib after
         // restoreProjection has run.
         GL11.glPushAttrib(GL11.GL_VIEWPORT_BIT);
         // The viewport covers the whole power-of-two texture, not only the requested width and
         // height.
         GL11.glViewport(0, 0, texWidth, texHeight);
         
         // Maps x to x+texWidth and y to y+texHeight onto the viewport, with a depth range of
         // -1000 to 1000.
         setup2DProjection(x,y,texWidth, texHeight,1000);
         
         
         // disable the scissor test
         GL11.glDisable(GL11.GL_SCISSOR_TEST);
         
         // clear the color buffer
         GL11.glClearColor(0, 0, 0, 1.0f);
         // Clears to opaque black, so areas that are not drawn keep an alpha of 1.
         GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
         
         // Alpha writes are enabled only while rendering into the texture; end masks alpha again.
         GL11.glColorMask(true, true, true, true);
         
         return true;
         
      } else {
         
         return false;
      
      }
   }
   
   public void end() {
      rendering = false;
      // so when we render tile stuff, we don't affect everything else.
      GL11.glColorMask(true, true, true, false);
      
      if (attached) {

         // restores the previous projection
         restoreProjection();
         
         // Pops the viewport pushed in begin. restoreProjection has already popped the attributes
         // pushed by setup2DProjection, which keeps the attribute stack in order.
         GL11.glPopAttrib();

      }
      
      // After dispose the id is 0, so this block is skipped.
      if (fboSupported && framebufferId != 0) {
         
         // De-bind FBO
         EXTFramebufferObject.glFramebufferTexture2DEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT,
               EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT, GL11.GL_TEXTURE_2D,
               0, 0);
         EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, 0);
         
         
         // generate mipmaps on our texture
         if (mipmap && texture != null) {
            // Mipmaps are generated after drawing so that the lower levels reflect the rendered
            // content; the texture binding is reset to 0 afterwards.
            Texture.bind(GL11.GL_TEXTURE_2D, texture.getId());
            EXTFramebufferObject.glGenerateMipmapEXT(GL11.GL_TEXTURE_2D);
            Texture.bind(GL11.GL_TEXTURE_2D, 0);
         }
         
         // delete old texture
         if (oldTexture != null) {
            GL11.glDeleteTextures(oldTexture.getId());
         }
         
         deleteRenderbuffers();
         
         // now we wrap up our data in sprites the usual way
         if (texture != null) {
            // The sprite wraps the just-rendered texture, and the texture field stays null until
            // the next begin.
            sprite = new Sprite(texture);
            oldTexture = texture;
            texture = null;
         }
         
      }
   }
   
   @Override
   protected void finalize() throws Throwable {
   }
   
   public void dispose() {
      // Repeated calls do nothing, because the id is reset to 0 after deletion.
      if (framebufferId != 0) {
         IntBuffer intBuffer = BufferUtils.createByteBuffer(4).asIntBuffer();
         intBuffer.put(framebufferId);
         // rewind moves the position back to 0 so that GL reads the name just put.
         intBuffer.rewind();
         EXTFramebufferObject.glDeleteFramebuffersEXT(intBuffer);
         framebufferId = 0;
      }
   }
   
   /**
    * Deletes the depth and stencil render buffers, if any.
    */
   private void deleteRenderbuffers() {
      if (depthBuffer != 0) {
         IntBuffer intBuffer = BufferUtils.createByteBuffer(4).asIntBuffer();
         intBuffer.put(depthBuffer);
         intBuffer.rewind();
         EXTFramebufferObject.glDeleteRenderbuffersEXT(intBuffer);
         depthBuffer = 0;
      }
      if (stencilBuffer != 0) {
         IntBuffer intBuffer = BufferUtils.createByteBuffer(4).asIntBuffer();
         intBuffer.put(stencilBuffer);
         intBuffer.rewind();
         EXTFramebufferObject.glDeleteRenderbuffersEXT(intBuffer);
         stencilBuffer = 0;
      }
   }
   
   /**
    * Checks whichever framebuffer is currently bound; fboId only labels the exception message.
    */
   private void checkFramebufferStatus(int fboId) {
      // throws if the bound framebuffer is not complete
      int status = EXTFramebufferObject.glCheckFramebufferStatusEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT);
      
      switch (status) {
      case EXTFramebufferObject.GL_FRAMEBUFFER_COMPLETE_EXT:
         break;
      case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_EXT:
         throw new RuntimeException(
               "FrameBuffer: " + fboId
                     + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_EXT exception");
      case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT:
         throw new RuntimeException(
               "FrameBuffer: " + fboId
                     + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT exception");
      case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_EXT:
         throw new RuntimeException(
               "FrameBuffer: " + fboId
                     + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_EXT exception");
      case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_FORMATS_EXT:
         throw new RuntimeException(
               "FrameBuffer: " + fboId
                     + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_FORMATS_EXT exception");
      case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER_EXT:
         throw new RuntimeException(
               "FrameBuffer: " + fboId
                     + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER_EXT exception");
      case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER_EXT:
         throw new RuntimeException(
               "FrameBuffer: " + fboId
                     + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER_EXT exception");
      // Any status not listed above also throws.
      default:
         throw new RuntimeException("Unexpected reply from glCheckFramebufferStatusEXT: " + status);
      }
   }
   
   public Sprite getSprite() {
      return sprite;
   }

   /**
    * Returns the smallest power of two that is at least width, and never less than 2: 1 gives 2,
    * 100 gives 128, and 128 stays 128.
    */
   private int nextPowerOfTwo(int width) {
      int ret = 2;
      while (ret < width) {
         ret *= 2;
      }
      return ret;
   }
   
   
   
   /**
    * Sets up an orthographic 2D projection and disables blending,
    * depth testing and lighting.
    * 
    * Requires calling restoreProjection to restore the previous
    * states and matrices.
    */
   public static void setup2DProjection(int x, int y, int width, int height, int depth) {
      // Saves the blend, enable and depth state so that the disables below are undone by the final
      // glPopAttrib in restoreProjection.
      GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_DEPTH_BUFFER_BIT);
      // Push the current matrix
      GL11.glPushMatrix();
      // Resets the matrix pushed just above, which belongs to whatever mode was current on entry;
      // restoreProjection's first pop matches it only if that mode was GL_MODELVIEW.
      GL11.glLoadIdentity();
      GL11.glMatrixMode(GL11.GL_PROJECTION);

      GL11.glPushMatrix();
      GL11.glLoadIdentity();

      
      // Sets left x, right x+width, bottom y and top y+height, so y grows upward; x=0, y=0, width
      // 128 and height 64 cover a 128 by 64 area.
      GL11.glOrtho(x,x+width, y, y+height, -depth, depth);

      // turn off the states that may interfere with 2D drawing
      GL11.glDisable(GL11.GL_BLEND);
      GL11.glDisable(GL11.GL_DEPTH_TEST);
      GL11.glDisable(GL11.GL_LIGHTING);
      
      // Select/Reset The Modelview Matrix
      GL11.glMatrixMode(GL11.GL_MODELVIEW);
      GL11.glPushMatrix();
      GL11.glLoadIdentity();

      GL11.glTranslatef(0.01f, 0.01f, 0);
   }
   
   /* see setup2DProjection() */
   public static void restoreProjection() {
      // Pop the modelview matrix, then the projection matrix
      GL11.glPopMatrix();
      GL11.glMatrixMode(GL11.GL_PROJECTION);
      GL11.glPopMatrix();

      // Return to the modelview matrix
      GL11.glMatrixMode(GL11.GL_MODELVIEW);
      // This second modelview pop undoes the push made on entry to setup2DProjection, and the
      // attribute pop after it restores the blend, depth and lighting state.
      GL11.glPopMatrix();
      GL11.glPopAttrib();
   }
   
   
}
