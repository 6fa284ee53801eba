// Stand-in for a point of interest on the Baidu map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {
	public String name;
	public LatLng position;
}
