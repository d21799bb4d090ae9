package com.braveno.airships;

import com.braveno.catengine.Input;

/**
 * A UI callback that receives the input of the step in which it fires.
 */
public strictfp interface InputRunnable {
	void run(Input in);
}
