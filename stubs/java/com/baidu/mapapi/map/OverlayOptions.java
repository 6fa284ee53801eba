// Stand-in for the Baidu map's overlay options: what builds an overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	abstract Overlay build();
}
