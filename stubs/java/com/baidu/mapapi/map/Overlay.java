// Stand-in for an overlay on the Baidu map.
package com.baidu.mapapi.map;

public class Overlay {
	int zIndex;

	public int getZIndex() {
		return zIndex;
	}
}
