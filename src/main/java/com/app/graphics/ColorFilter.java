/*
 * Declares the per-colour hook that TextureExporter takes: one Color in, one Color out.
 */
package com.app.graphics;

import java.awt.Color;

/**
 * Changes one colour; TextureExporter applies it to every pixel it saves.
 */
public interface ColorFilter {

	Color filter(Color color);

}
