package com.app.graphics;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.apache.log4j.Logger;
import org.lwjgl.LWJGLException;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;

/**
 * An initializer for LWJGL2D which automates all of the boring details
 * such as create()'ing the display, and initializing 2D OpenGL.
 */
public class DisplayInitializer {
	
	protected String title = "Default";
	protected boolean fullscreen = false;
	protected boolean grabMouse = true;
	protected boolean vsync = false;
	
	/** the size of the window. default 1024, 768 */
	public static int width = 1024;
	/** the size of the window. default 1024, 768 */
	public static int height = 768;
	
	private Logger log = Logger.getLogger(getClass());
	
	/**
	 * True until create() runs; create() sets it to false so a second call throws.
	 */
	private boolean canCreate = true;
	private int colorDepth = 32;
	
	/** the number of multisampling samples (0 for none). */
	private int samples = 0;
	
	/**
	 * Overwritten in applyDisplayMode() whenever the desktop mode is known; use
	 * setForcedRefreshRate() to override it.
	 */
	private int refreshRate = 60;
	
	/**
	 * Values of 0 or below mean the desktop rate is used.
	 */
	private int forcedRefreshRate = 0;
	
	/**
	 * Performs the boring stuff like create()'ing the display, and 
	 * initializing rendering.
	 */
	public void create(boolean fullscreen, int displayWidth, int displayHeight) {
		if (!canCreate) {
			throw new RuntimeException("Attempted to call LWJGL2DInitializer twice");
		}
		canCreate = false;
		
		try {
			// A failure here is only logged; creation continues with the current display mode.
			applyDisplayMode(fullscreen, displayWidth, displayHeight); 
			
			Display.setTitle(this.title);
			// Uses the field set through setFullscreen(), not the create() parameter, which only
			// picks the display mode.
			Display.setFullscreen(this.fullscreen);
			Display.setVSyncEnabled(vsync);
			
			// Arguments are bits per pixel, 8 alpha bits, 24 depth bits, 8 stencil bits and the
			// sample count.
			PixelFormat pixelFormat = new PixelFormat(
			      Display.getDisplayMode().getBitsPerPixel(), 8, 24, 
			      8, samples);
			
			// The GL calls below need the context this creates.
			Display.create(pixelFormat);
			Mouse.setGrabbed(this.grabMouse);
			
			// turn off 3D stuff
			GL11.glDisable(GL11.GL_DEPTH_TEST);
			GL11.glDisable(GL11.GL_LIGHTING);
	
			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glLoadIdentity();
			// FrameBuffer.end() restores this same mask.
			GL11.glColorMask(true, true, true, false);
			
		} catch (LWJGLException exception) {
			log.error("Exiting - exception in LWJGL initialization", exception);
			throw new RuntimeException("Exiting - exception in LWJGL initialization", exception);
		}
	}
	
	/**
	 * Returns the number of multisampling samples; 0 means
	 * no anti-aliasing. 
	 */
	public int getSamples() {
		return samples;
	}

	/**
	 * Sets the number of multisampling samples; 0 means
	 * no anti-aliasing. 
	 */
	public void setSamples(int samples) {
		this.samples = samples;
	}

	public void setColorDepth(int colorDepth) {
		this.colorDepth = colorDepth;
	}
	
	private void logStencilInfo() {
		GL11.glEnable(GL11.GL_STENCIL_TEST);
		
		boolean stencilTestEnabled = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
		
		ByteBuffer rawBuffer = ByteBuffer.allocateDirect(32 * 4);
		IntBuffer props = rawBuffer.asIntBuffer();
		
		log.debug("Stencil test enabled: " + stencilTestEnabled);
		GL11.glGetInteger(GL11.GL_STENCIL_BITS, props);
		log.debug("Stencil bits: " + rawBuffer.get());
	}
	
	private boolean applyDisplayMode(boolean fullscreen, int displayWidth, int displayHeight) {

		try {
			DisplayMode expDisp = null;
			DisplayMode[] modes = null;
			// Fullscreen builds one mode at the requested size; windowed asks only for modes
			// exactly width x height, with any depth and frequency.
			if (fullscreen) {
				modes = new DisplayMode[1];
				expDisp = new DisplayMode(displayWidth, displayHeight);
				// DisplayMode offers no setter for its fullscreen flag
				Field f = DisplayMode.class.getDeclaredField("fullscreen");
				f.setAccessible(true);
				f.set(expDisp, true);
				modes[0] = expDisp;

			} else {
				modes = org.lwjgl.util.Display.getAvailableDisplayModes(
						width,
						height,
						width,
						height, 
						-1, 
						-1, 
						-1, 
						-1);
			}

			// use the desktop refresh rate unless one is forced
			if (Display.getDesktopDisplayMode() != null) {
				refreshRate = Display.getDesktopDisplayMode().getFrequency();
				
				// A forced rate replaces the desktop rate, but only when a desktop mode is known.
				if (this.forcedRefreshRate > 0) {
				   refreshRate = this.forcedRefreshRate;
				}
				
				log.info("Using refresh rate:" + refreshRate);
				if (refreshRate <= 0) {
					refreshRate = 60; // some systems don't detect refresh rate
					log.info("Invalid refresh rate detected, defaulting to 60");
				}
			}

			// An empty list falls back to a single mode at the static width and height.
			if (modes.length <= 0) {
				expDisp = new DisplayMode(width, height);
				modes = new DisplayMode[1];
				modes[0] = expDisp;
			}

			// Selection uses the static width and height, not the displayWidth and displayHeight
			// parameters.
			org.lwjgl.util.Display.setDisplayMode(
					modes,
					new String[] { 
							"width=" + width, 
							"height=" + height,
							"freq=" + refreshRate,
							"bpp=" + Display.getDisplayMode().getBitsPerPixel()
					});

			return true;

		} catch (Exception e) {
			log.error(e);
			log.error(String.format(
					"Unable to set display mode [%dx%d, %dbpp, %dHz]", width,
					height, Display.getDisplayMode().getBitsPerPixel(), 60));

		}
		return false;
	}
	
	/**
	 * @param fullscreen the fullscreen to set
	 */
	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}

	/**
	 * @param height the height to set
	 */
	public void setHeight(int height) {
		DisplayInitializer.height = height;
	}

	/**
	 * @param grabMouse the grabMouse to set
	 */
	public void setGrabMouse(boolean grabMouse) {
		this.grabMouse = grabMouse;
	}

	/**
	 * @param width the width to set
	 */
	public void setWidth(int width) {
		// Static, so it changes the size for every instance; it only affects the mode chosen if
		// called before create().
		DisplayInitializer.width = width;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the fullscreen
	 */
	public boolean isFullscreen() {
		return fullscreen;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @return the grabMouse
	 */
	public boolean isGrabMouse() {
		return grabMouse;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	public boolean isVsync() {
		return vsync;
	}

	public void setVsync(boolean vsync) {
		this.vsync = vsync;
	}

	public void setRefreshRate(int newRate) {
	   this.refreshRate = newRate;
	}
	
	public void setForcedRefreshRate(int newRate) {
	   this.forcedRefreshRate = newRate;
	}
}
