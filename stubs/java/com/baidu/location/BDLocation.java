// Stand-in for the Baidu location SDK's location fix.
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final String city;
	private final float radius;

	public BDLocation(double latitude, double longitude, String city, float radius) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
		this.radius = radius;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}

	public float getRadius() {
		return radius;
	}
}
