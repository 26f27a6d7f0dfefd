// Stand-in for the ad SDK's ad adapter base (com.misavo.library.adapters.AbstractAdapter).
package com.misavo.library.adapters;

public abstract class AbstractAdapter {
	public abstract boolean supportsFeature(AdapterFeature feature);
}
