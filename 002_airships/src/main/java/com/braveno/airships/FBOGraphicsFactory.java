package com.braveno.airships;

import org.lwjgl.opengl.GLContext;

/** Makes graphics contexts for drawing into off-screen buffers. */
public strictfp class FBOGraphicsFactory {
	/** Whether the current GL context offers frame-buffer objects, which lighting draws into. */
	public static boolean init() {
		return GLContext.getCapabilities().GL_EXT_framebuffer_object;
	}
}
