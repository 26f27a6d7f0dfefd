// Stand-in for the pen SDK's object source (com.samsung.spen.core.object.ObjectSource), the
// super-interface of ObjectProvider.
package com.samsung.spen.core.object;

public interface ObjectSource {
}
