/*
 * Shows a map image from GoogleMaps centred on lat/lon with a marker, two zoom buttons and a red
 * centre cross. Key presses and pointer taps or drags move the centre or change zoom and then call
 * getURL. getURL queues a token and wakes the background run loop, which fetches a new image for
 * the current view and repaints. Key 5 starts FreshenThread, which posts the account and password
 * to url and moves the marker to the position in the reply. The first paint loads the button
 * images and the map on the paint thread itself.
 */
package cn.lantaria.googlemap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MyGCanvas extends Canvas implements Runnable{
	private GoogleMaps gMap = null;
	private String apiKey="YOUR_GOOGLE_MAPS_API_KEY";
	private String acc;
	private String pass;
	private double lat=31.188179526512172;
	private double lon = 121.43672347068787; 
	/**
	 * The marker starts at the map centre and moves only through its setters, which FreshenThread
	 * calls.
	 */
	private double markerlat = 31.188179526512172;
	private double markerlng = 121.43672347068787; 
	private String url="";
	/**
	 * Key and pointer handlers keep zoom within 1..17; setZoom does not clamp it.
	 */
	private int zoom=13;
	
	double center[];
	
	Image mapImg,da,xiao;
	
	/**
	 * Each element stands for one pending refetch; only the count matters, the objects are never
	 * read.
	 */
	Vector m_cmd;

	public MyGCanvas() {
		gMap = new GoogleMaps(apiKey);
		center = new double[]{lat,lon};
		
		m_cmd = new Vector(1);
		// The loop waits until the first getURL; the first image comes from paint instead.
		new Thread(this).start();
	}
	
	/**
	 * While no image is cached, each paint tries the fetch again, so a failed first fetch is
	 * retried on the next repaint.
	 */
	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		if(mapImg!=null){
			g.drawImage(mapImg, 0, 0, 0);
			// Buttons are anchored top-centre at one and two sixths of the width, 60 px above the
			// bottom; on a 240-wide screen xiao is centred at x=40 and da at x=80. pointerReleased
			// hit-tests these same rectangles.
			g.drawImage(xiao, getWidth()/6, getHeight()-60, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(da, getWidth()*2/6, getHeight()  -60, Graphics.TOP | Graphics.HCENTER);
		}else{
			try {
				da=Image.createImage("/da.png");
				xiao=Image.createImage("/xiao.png");
				mapImg = gMap.retrieveStaticImage(getWidth(), getHeight(),
						lat, lon, markerlat, markerlng, zoom, "png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if(mapImg!=null){
				g.drawImage(mapImg, 0, 0, 0);
			}
			g.drawImage(xiao, getWidth()/6, getHeight()-60, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(da, getWidth()*2/6, getHeight()-60, Graphics.TOP | Graphics.HCENTER);
		}

		g.setColor(0xFF0000);
		int crossSize = 3;
		g.drawLine(getWidth() / 2 - crossSize, getHeight() / 2, getWidth() / 2 + crossSize, getHeight() / 2);
		g.drawLine(getWidth() / 2, getHeight() / 2 - crossSize, getWidth() / 2, getHeight() / 2 + crossSize);
	}
	
	/**
	 * Synchronized so notify holds the monitor the run loop waits on; each call adds one token, so
	 * n quick presses lead to n fetches.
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
				// The fetch reads lat, lon and zoom as they are now, so several queued tokens can
				// fetch the same view.
				mapImg = gMap.retrieveStaticImage(getWidth(), getHeight(),lat, lon, markerlat, markerlng, zoom, "png");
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
		}else if(keycode==Canvas.KEY_NUM5){//5
			// Runs on its own thread so the network call does not block key handling.
			FreshenThread ft=new FreshenThread(this);
			ft.start();
		} 
	}
	/**
	 * 重新定位
	 * 
	 */
	static class FreshenThread extends Thread {
		/**
		 * Posts the account and password as two writeUTF strings and expects a reply of the form
		 * "lng&lat", e.g. "121.4&31.2" gives lng 121.4 and lat 31.2. A reply without '&' or with
		 * non-numeric parts throws a runtime exception, which the IOException catch does not
		 * handle.
		 */
		final MyGCanvas canvas;

		FreshenThread(MyGCanvas canvas) {
			this.canvas = canvas;
		}

		public void run() {
			try {
				// url starts empty and must be set through setUrl before key 5 is used.
				HttpConnection hc = (HttpConnection) Connector.open(canvas.url);
				hc.setRequestMethod(HttpConnection.POST);

				DataOutputStream dos = hc.openDataOutputStream();
				dos.writeUTF(canvas.getAcc());
				dos.writeUTF(canvas.getPass());
				dos.flush();
				DataInputStream dis2 = hc.openDataInputStream();
				byte[] b = MapMidlet.readReply(dis2);

				dos.close();
				dis2.close();
				hc.close();
				
				String str = new String(b);
				int dex = str.indexOf("&");
				String lng = str.substring(0, dex);
				String lat = str.substring(dex+1,str.length());
				canvas.setMarkerlng(Double.parseDouble(lng));
				canvas.setMarkerlat(Double.parseDouble(lat));
				// Only the marker moves; the queued fetch redraws it with the centre unchanged.
				canvas.getURL();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The press point lets pointerReleased tell a tap, where release equals press, from a drag.
	 */
	int pressedX = 0;
	int pressedY = 0;
	
	protected void pointerPressed(int x, int y){
		pressedX=x;
		pressedY=y;
	}
	protected void pointerDragged(int x, int y){
	}
	/**
	 * Tests run in order: xiao zooms out, da zooms in, then tap, then drag; the bounds are strict,
	 * so a release on a button's edge counts as a tap or drag.
	 */
	protected void pointerReleased(int x, int y){
		if(x>getWidth()/6-xiao.getWidth()/2 && x<getWidth()/6+xiao.getWidth()/2
				&& y>getHeight()-60 && y<getHeight()-60+xiao.getHeight()){
			if (zoom > 1){
				zoom--;
			}
			getURL();
			return;
		}else if(x>getWidth()*2/6-da.getWidth()/2 && x<getWidth()*2/6+da.getWidth()/2
				&& y>getHeight()-60 && y<getHeight()-60+da.getHeight()){
			if (zoom < 17){
				zoom++;
			}
			getURL();
			return;
		}else if(x==pressedX && y==pressedY){// 单击，定位
			// A tap recentres on the tapped point: on a 240-wide screen, a tap at x=200 pans by 80
			// px.
			lon = MapUtil.adjust(lon, lat, x-getWidth()/2, 0, zoom)[0];
			lat = MapUtil.adjust(lon, lat, 0, y-getHeight()/2, zoom)[1];
			getURL();
			return;
		}else{
			// The release point is shifted so the pan equals pressedX-x, opposite to the drag;
			// press at 100 and release at 140 on a 240-wide screen gives x=160 and a pan of -40.
			x = x-pressedX+getWidth()/2;//x已经处于释放位置，以下标准化
			y = y-pressedY+getHeight()/2;
			lon = MapUtil.adjust(lon, lat, getWidth()/2-x, 0, zoom)[0];
			lat = MapUtil.adjust(lon, lat, 0, getHeight()/2-y, zoom)[1];
			getURL();
			pressedX=0;
			pressedY=0;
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

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}
}
