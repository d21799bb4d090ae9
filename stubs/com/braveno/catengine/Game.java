// Stand-in for the engine, written from the project's calls; not the engine itself.
package com.braveno.catengine;

/** What the game object implements; the engine calls it every frame: hooks dispatch, input, then render. */
public interface Game {
	/** Once per frame, before render; ms since the last frame. */
	void input(Input in, int ms);

	/** The game builds its Draw on f and renders. */
	void render(Frame f);
}
