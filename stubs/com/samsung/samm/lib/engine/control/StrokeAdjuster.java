// Stand-in for the pen SDK's stroke adjuster (com.samsung.samm.lib.engine.control.StrokeAdjuster);
// used only as a type.
package com.samsung.samm.lib.engine.control;

public interface StrokeAdjuster {
}
