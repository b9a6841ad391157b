// Stand-in for the native P2P library's session info structure: only the mode that
// CheckStatusThread reads.
package com.tutk.IOTC;

public class St_SInfo {
	public byte Mode;
}
