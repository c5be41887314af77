package cn.lantaria.googlemap;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Fetches a map image from Google's Static Maps service. The coordinates are latitude and
 * longitude in that order.
 */
public class GoogleMaps {
	private static final String URL = "http://maps.google.com/maps/api/staticmap";
	private static final String HEX = "0123456789ABCDEF";
	private String apiKey;

	public GoogleMaps(String apiKey) {
		this.apiKey = apiKey;
	}

	public Image retrieveStaticImage(int width, int height, double lat, double lng,
			double markerLat, double markerLng, int zoom, String format) throws IOException {
		return retrieveStaticImage(width, height, lat, lng, markerLat, markerLng, zoom, format, null);
	}

	/** path: a track "style|lat,lng|lat,lng..." drawn on the map; none when null or empty. */
	public Image retrieveStaticImage(int width, int height, double lat, double lng,
			double markerLat, double markerLng, int zoom, String format, String path)
			throws IOException {
		String url = URL + "?center=" + lat + "," + lng + "&zoom=" + zoom + "&size=" + width + "x"
				+ height + "&format=" + format + "&markers=" + markerLat + "," + markerLng;
		if (path != null && path.length() > 0) {
			url += "&path=" + encode(path);
		}
		url += "&key=" + encode(apiKey);
		HttpConnection hc = (HttpConnection) Connector.open(url);
		try {
			InputStream in = hc.openInputStream();
			byte[] data = MapMidlet.readReply(in);
			in.close();
			return Image.createImage(data, 0, data.length);
		} finally {
			hc.close();
		}
	}

	/** Escapes each character that a URL's query can't carry as %XX of its UTF-8 bytes. */
	private static String encode(String s) throws IOException {
		StringBuffer sb = new StringBuffer();
		byte[] bytes = s.getBytes("UTF-8");
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| "-_.,:".indexOf(b) >= 0) {
				sb.append((char) b);
			} else {
				sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
			}
		}
		return sb.toString();
	}
}
