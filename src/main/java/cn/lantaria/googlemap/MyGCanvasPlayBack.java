/*
 * Shows a 256x256 map image centred on the canvas, using the same queue and background fetch as
 * MyGCanvas but passing path to each retrieveStaticImage call. Only keys are handled: arrows pan,
 * and '1'/'*' and '3'/'#' change zoom, each change queueing a refetch through getURL. There are no
 * buttons or pointer handling, and zoom starts at 16. starttime, endtime, acc, pass and url are
 * only stored and returned by their accessors here.
 */
package cn.lantaria.googlemap;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MyGCanvasPlayBack extends Canvas implements Runnable{
	private GoogleMaps gMap = null;
	private String apiKey="YOUR_GOOGLE_MAPS_API_KEY";
	private String acc;
	private String pass;
	private double lat=31.188179526512172;
	private double lon = 121.43672347068787; 
	private double markerlat = 31.188179526512172;
	private double markerlng = 121.43672347068787; 
	private String url="";
	private String starttime;
	private String endtime;
	private String path;
	private int zoom=16;
	
	double center[];
	
	/**
	 * Only set by the first paint or the run loop; while null, each paint tries to fetch it again.
	 */
	Image mapImg;
	
	/**
	 * Each element stands for one pending refetch; only the count matters.
	 */
	Vector m_cmd;

	public MyGCanvasPlayBack() {
		gMap = new GoogleMaps(apiKey);
		center = new double[]{lat,lon};
		
		m_cmd = new Vector(1);
		new Thread(this).start();
	}
 
	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		if(mapImg!=null){
			// The image is centred by offsetting half the spare space: on a 240x320 canvas it is
			// drawn at (-8, 32), so narrow screens crop it at both sides.
			g.drawImage(mapImg, (getWidth()-256)/2, (getHeight()-256)/2, Graphics.TOP | Graphics.LEFT);
		}else{
			try {
				// The first fetch uses whatever path holds at first paint; a later setPath takes
				// effect only at the next queued request.
				mapImg = gMap.retrieveStaticImage(256, 256,lat, lon, markerlat, markerlng, zoom, "png",path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(mapImg!=null){
				g.drawImage(mapImg, (getWidth()-256)/2, (getHeight()-256)/2, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setColor(0xFF0000);
		int crossSize = 3;
		g.drawLine(getWidth() / 2 - crossSize, getHeight() / 2, getWidth() / 2 + crossSize, getHeight() / 2);
		g.drawLine(getWidth() / 2, getHeight() / 2 - crossSize, getWidth() / 2, getHeight() / 2 + crossSize);
	}
	
	/**
	 * Synchronized so notify holds the monitor the run loop waits on; each call queues exactly one
	 * fetch.
	 */
	protected synchronized void getURL(){
		m_cmd.addElement(new Object());
		notify();
	}
	
	public void run(){
		while(true){
			// The unlocked check lets the loop go straight on while tokens are pending.
			if(m_cmd.size()==0){
				try{
					synchronized(this){
						if(m_cmd.size()==0){//getURL may have queued one since the check above
							this.wait();
						}
					}
				} catch (InterruptedException e){
				}
			}
			try{
				m_cmd.removeElementAt(0);//a failed fetch is not tried again until the next request
				// Reads lat, lon, zoom and path as they are at fetch time, so several queued
				// tokens may fetch the same view.
				mapImg = gMap.retrieveStaticImage(256, 256,lat, lon, markerlat, markerlng, zoom, "png",path);
				repaint();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	protected void keyPressed(int keycode) {
		String actionName = getKeyName(keycode);
		int action = getGameAction(keycode);
		if (action == Canvas.UP) {
			// Arrows pan 30 px per press; lat comes from a second adjust call that already sees
			// the new lon.
			lon = MapUtil.adjust(lon, lat, 0, -30, zoom)[0];
			lat = MapUtil.adjust(lon, lat, 0, -30, zoom)[1];		
			getURL();
		} else if (action == Canvas.DOWN) {
			lon = MapUtil.adjust(lon, lat, 0, 30, zoom)[0];
			lat = MapUtil.adjust(lon, lat, 0, 30, zoom)[1];
			getURL();
		} else if (action == Canvas.LEFT) {
			lon = MapUtil.adjust(lon, lat, -30, 0, zoom)[0];
			lat = MapUtil.adjust(lon, lat, -30, 0, zoom)[1];
			getURL();
		} else if (action == Canvas.RIGHT) {
			lon = MapUtil.adjust(lon, lat, 30, 0, zoom)[0];
			lat = MapUtil.adjust(lon, lat, 30, 0, zoom)[1];
			getURL();
		} else if (actionName.equals("1") || keycode == Canvas.KEY_STAR) {
			if (zoom < 17){
				zoom++;
			}
			getURL();
		} else if (actionName.equals("3")|| keycode == Canvas.KEY_POUND) {
			if (zoom > 1){
				zoom--;
			}
			getURL();
		}
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public double getMarkerlat() {
		return markerlat;
	}

	public void setMarkerlat(double markerlat) {
		this.markerlat = markerlat;
	}

	public double getMarkerlng() {
		return markerlng;
	}

	public void setMarkerlng(double markerlng) {
		this.markerlng = markerlng;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAcc() {
		return acc;
	}

	public void setAcc(String acc) {
		this.acc = acc;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public String getPath() {
		return path;
	}

	/**
	 * No fetch is queued here; the new path shows only after the next key press or the first
	 * paint.
	 */
	public void setPath(String path) {
		this.path = path;
	}


	
}
