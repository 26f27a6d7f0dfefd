// Stand-in for the pen SDK's drawing engine (com.samsung.samm.lib.engine.core.Engine); used only
// as a type.
package com.samsung.samm.lib.engine.core;

public class Engine {
}
