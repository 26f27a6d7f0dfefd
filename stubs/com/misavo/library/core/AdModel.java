// Stand-in for the ad SDK's core ad model (com.misavo.library.core.AdModel): the tracking
// parameters that RemoteLogger reads.
package com.misavo.library.core;

import java.util.HashMap;

public class AdModel {
	public HashMap<String, String> parameters = new HashMap<String, String>();
}
