// Stand-in for the pen SDK's level setter (com.samsung.samm.lib.engine.control.LevelSetter).
package com.samsung.samm.lib.engine.control;

public interface LevelSetter {
	void adjust(boolean increase, float amount);

	void stop();
}
