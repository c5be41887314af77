/*
 * Shows a map image fetched through GoogleMaps at the current center and zoom, with a red
 * crosshair at the screen center and two zoom buttons along the bottom. Key and pointer handlers
 * change lat, lon or zoom and then call getURL, which queues a token and wakes the background
 * thread in run; that thread fetches a fresh image and repaints. Pressing 5 starts
 * FreshenUserThread, which posts the account fields to url, reads back a marker position and
 * queues a fetch of its own. The worker thread reads lat, lon, markerlat, markerlng and zoom that
 * the UI handlers and the refresh thread write.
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

public class MyUserCanvas extends Canvas implements Runnable {
    private GoogleMaps gMap = null;
    
    //google maps APIKEY
     private String apiKey = "YOUR_GOOGLE_MAPS_API_KEY";
    private String acc;
    private String pass;
    private String group;
    private String vhc;
    /**
     * The map starts centered on the same point as the marker, so the marker first shows under the
     * crosshair.
     */
    private double lat=31.188179526512172;
    private double lon=121.43672347068787;
    
    private double markerlat=31.188179526512172;
    private double markerlng=121.43672347068787;
    
    private String url="";
    /**
     * The handlers keep zoom between 1 and 17; setZoom does not clamp.
     */
    private int zoom=13;
    public MyUserCanvas() {
        gMap = new GoogleMaps(apiKey);
        center=new double []{lat,lon};
        m_cmd=new Vector(1);
        // The worker thread starts at once and blocks in wait until the first getURL call.
        new Thread(this).start();
    }
    double[] center;
    Image mapImg;
    Image da;
    Image xiao;
    
    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (mapImg != null) {
            
            g.drawImage(mapImg, 0, 0, 0);
            // The zoom-out image xiao is centered at one sixth of the width and the zoom-in image
            // da at two sixths, both with their tops 60 pixels above the bottom; pointerReleased
            // hit-tests the same rectangles.
            g.drawImage(xiao,getWidth()/6,getHeight()-60,Graphics.TOP|Graphics.HCENTER);
            g.drawImage(da,getWidth()*2/6,getHeight()-60,Graphics.TOP|Graphics.HCENTER);
        } else {
            // The first paint loads both button images and fetches the map on the painting thread.
            try {
                da=Image.createImage("/da.png");
                xiao=Image.createImage("/xiao.png");
                mapImg = gMap.retrieveStaticImage(getWidth(), getHeight(),
                        this.lat, this.lon,markerlat,markerlng, zoom,"png");

            } 
                catch (IOException e) {
                e.printStackTrace();
            }

            if (mapImg != null) {
                g.drawImage(mapImg, 0, 0, 0);
            }
            
            g.drawImage(xiao,getWidth()/6,getHeight()-60,Graphics.TOP|Graphics.HCENTER);
            g.drawImage(da,getWidth()*2/6,getHeight()-60,Graphics.TOP|Graphics.HCENTER);
        }
        g.setColor(0xff0000);
        int crossSize=3;
        // Two 7-pixel lines with 3-pixel arms mark the center that lat and lon describe.
        g.drawLine(getWidth()/2-crossSize, getHeight()/2, getWidth()/2+crossSize,getHeight()/2);
        g.drawLine(getWidth()/2, getHeight()/2-crossSize,getWidth()/2,getHeight()/2+crossSize);
    }
    Vector m_cmd;
    /**
     * Must be synchronized because notify requires holding this monitor, the same one run waits
     * on.
     */
    protected synchronized void getURL(){
        m_cmd.addElement(new Object());
            notify();
    }
    /**
     * Waits only while the queue is empty. Each token is taken before its fetch, so a fetch that
     * throws is not tried again until the next request.
     */
    public void run() {
        while(true){
             if (m_cmd.size() == 0) {
                    try {
                            synchronized(this) {
                                    if (m_cmd.size() == 0) { // getURL may have queued one since the check above
                                            wait();
                                    }
                            }
                    } catch(InterruptedException iex) {
                    }
            }
             
            try{
          m_cmd.removeElementAt(0);
          // Each fetch reads the fields as they are at fetch time, so queued tokens all render the
          // latest center and zoom.
          mapImg = gMap.retrieveStaticImage(getWidth(), getHeight(),
                        this.lat, this.lon,markerlat,markerlng, zoom,"png");
          repaint();
          
          }catch(Exception e){
              e.printStackTrace();
          }
             
        }
    }
    
    //键盘控制
     protected void keyPressed(int keycode) {
        String actionName = getKeyName(keycode);
        int action = getGameAction(keycode);
       if (action == Canvas.UP) {
        	    // Index 0 of the result is taken as longitude and index 1 as latitude. Latitude is
        	    // computed after lon has already been updated, so the second call sees the new
        	    // longitude.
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
        	    if (zoom < 17) zoom++; 
        	
        	
            getURL();
        } else if (actionName.equals("3") || keycode == Canvas.KEY_POUND) {
         	    if (zoom > 1) zoom--;

            getURL();
        }else if(keycode==Canvas.KEY_NUM5){
            FreshenUserThread ft=new FreshenUserThread(this);
            ft.start();
        }
      
    }
    int pressedX=0;
    int pressedY=0;
    //触摸屏
    protected void pointerPressed(int x, int y) {
        // The press point is kept so pointerReleased can tell a tap from a drag.
        pressedX=x;
        pressedY=y;
    }
    protected void pointerDragged(int x, int y) {
    }
    protected void pointerReleased(int x, int y) {
        System.out.print(x+","+y);
        // Bounds are strict, so a release exactly on a button edge falls through to the pan
        // branches.
        if(x>getWidth()/6-xiao.getWidth()/2&&x<getWidth()/6+xiao.getWidth()/2&&
                y>getHeight()-60&&y<getHeight()-60+xiao.getHeight()){
            if (zoom > 1) zoom--;

            getURL();
            
        }else if(x>getWidth()*2/6-da.getWidth()/2&&x<getWidth()*2/6+da.getWidth()/2&&
                y>getHeight()-60&&y<getHeight()-60+da.getHeight()){
            if (zoom < 17) zoom++; 
        	
        	
            getURL();
            
        }
        else if(x!=pressedX||y!=pressedY){
        // The drag vector is re-expressed as a point relative to the center. On a 240x320 screen,
        // a press at (100,100) and a release at (130,90) give x=150 and y=150. The offsets passed
        // below are then -30 and 10, opposite to the drag.
        x=(x-pressedX)+getWidth()/2;
            y=(y-pressedY)+getHeight()/2;
            
            lon = MapUtil.adjust(lon, lat, getWidth()/2 - x, 0, zoom)[0];
	        lat = MapUtil.adjust(lon, lat, 0, getHeight() / 2 - y, zoom)[1];

        getURL();
            // Resetting to 0 means a release with no new press is measured from the top-left
            // corner.
            pressedX=0;
            pressedY=0;
            }else{
            // A tap that did not move recenters toward the tapped point. Tapping (180,160) on a
            // 240x320 screen passes an x offset of 60 and a y offset of 0.
            lon = MapUtil.adjust(lon, lat, x - getWidth() / 2, 0, zoom)[0];
	        lat = MapUtil.adjust(lon, lat, 0, y-getHeight() / 2, zoom)[1];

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

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getVhc() {
        return vhc;
    }

    public void setVhc(String vhc) {
        this.vhc = vhc;
    }
    /**
     * Runs the network exchange off the UI thread and writes its result back through the canvas
     * setters.
     */
    static class FreshenUserThread extends Thread{
        final MyUserCanvas canvas;
        FreshenUserThread(MyUserCanvas canvas){
            this.canvas=canvas;
        }
          public void run() {
        	 HttpConnection hc=null;
            try{
                hc=(HttpConnection)Connector.open(canvas.url);
                hc.setRequestMethod(HttpConnection.POST);
                DataOutputStream dos =hc.openDataOutputStream();
                // The four strings go out with writeUTF in this fixed order, so the server has to
                // read them back in the same order.
                dos.writeUTF(canvas.getAcc());
                dos.writeUTF(canvas.getPass());
                dos.writeUTF(canvas.getGroup());
                dos.writeUTF(canvas.getVhc());
                dos.flush();
                DataInputStream dis=hc.openDataInputStream();
                // The whole reply is read before any stream is closed.
                byte[] data=MapMidlet.readReply(dis);
                dos.close();
                dis.close();
                hc.close();
                String text=new String(data);
                
                // response is "lng&lat"
                text=text.trim();
                // The reply is split at the first '&'. For "121.4&31.2", lng is 121.4 and lat is
                // 31.2. With no '&', indexOf returns -1, substring throws, and the catch below
                // leaves the marker unchanged.
                int dex=text.indexOf("&");
                String lng=text.substring(0,dex);
                String lat=text.substring(dex+1,text.length());
                canvas.setMarkerlng(Double.parseDouble(lng));
                canvas.setMarkerlat(Double.parseDouble(lat));
                
                // A fetch is queued only after both marker values parse, so the new marker is
                // drawn on the next image.
                canvas.getURL();
                
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }
}
