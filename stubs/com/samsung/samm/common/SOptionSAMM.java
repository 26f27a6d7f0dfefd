// Stand-in for the pen SDK's library options (com.samsung.samm.common.SOptionSAMM).
package com.samsung.samm.common;

public class SOptionSAMM {
	public SOptionSAMM() {
	}
}
