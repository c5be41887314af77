package cn.lantaria.googlemap;

/**
 * Moves a map point by a screen offset on Google's Mercator map of 256-pixel tiles. It takes the
 * longitude first and the latitude second, and gives them back in that order. CLDC 1.1's Math
 * has no log, exp or atan, so the latitude is moved through sin and tanh, which need only what it
 * has.
 */
public class MapUtil {

	public static double[] adjust(double lng, double lat, int deltaX, int deltaY, int zoom) {
		// Mercator radians per pixel: the whole world is 256 * 2^zoom pixels wide
		double scale = 2 * Math.PI / (256L << zoom);
		double movedLng = lng + Math.toDegrees(deltaX * scale);
		// Mercator y is atanh(sin(latitude)); y grows northwards while the screen's y grows down
		double s = Math.sin(Math.toRadians(lat));
		double t = tanh(-deltaY * scale);
		double moved = (s + t) / (1 + s * t);
		// the latitude whose sine that is, found by bisection: sin rises on -90..90 degrees
		double low = -Math.PI / 2, high = Math.PI / 2;
		for (int i = 0; i < 60; i++) {
			double mid = (low + high) / 2;
			if (Math.sin(mid) < moved) {
				low = mid;
			} else {
				high = mid;
			}
		}
		return new double[] { movedLng, Math.toDegrees((low + high) / 2) };
	}

	private static double tanh(double x) {
		int halvings = 0;
		while (Math.abs(x) > 1e-3) {
			x /= 2;
			halvings++;
		}
		double t = x - x * x * x / 3;
		for (int i = 0; i < halvings; i++) {
			t = 2 * t / (1 + t * t);
		}
		return t;
	}
}
