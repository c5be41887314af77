/*
 * Checks the personal and enterprise map canvases through keys, pointer events and commands,
 * comparing each canvas's centre and zoom with the map requests collected in Phone.requests. A
 * test notes requests.size() before an action and searches only later lines, so an earlier request
 * with the same text can't satisfy the wait. Touch moves are checked against MapUtil.adjust, and
 * the last test checks adjust itself.
 */
package cn.lantaria.googlemap;

import static cn.lantaria.googlemap.LoginTest.*;
import static cn.lantaria.googlemap.Phone.*;
import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The map screens as MapMidlet joins them, and MapUtil's rules. */
public class MapTest {

    /** The stand-in's line for the map request of the canvas's present centre and zoom. */
    static String mapRequest(int from, double lon, double lat, int zoom) throws InterruptedException {
        // Callers pass the latitude first, as GoogleMaps builds center=lat,lng; both sides print
        // doubles by Java's string conversion, so 31.19950 appears as 31.1995, and the trailing &
        // keeps zoom 1 from matching 13.
        return waitForRequest(from, "staticmap?center=" + lon + "," + lat + "&zoom=" + zoom + "&");
    }

    static MyGCanvas personalMap() throws Exception {
        start();
        personalLogin("A12345", "123456");
        press("查看地图");
        return waitFor(MyGCanvas.class);
    }

    @Test
    public void personalMapCentredOnTheVehicle() throws Exception {
        MyGCanvas map = personalMap();
        assertEquals(121.43672, map.getLon(), 0);
        assertEquals(31.18818, map.getLat(), 0);
        assertTrue(mapRequest(0, 31.18818, 121.43672, 13).contains("markers=31.18818,121.43672"));
        int from = requests.size();
        press("刷新");
        // FleetServer prints the posted fields after the path, joined by commas, so this shows 刷新
        // asking for the vehicle again with plate and password.
        waitForRequest(from, "lookupVhc.jsp?logintype=ps A12345,123456");
        press("返回");
        waitUntil("the info form", () -> current() instanceof javax.microedition.lcdui.Form
                && text((javax.microedition.lcdui.Form) current()).contains("张伟"));
    }

    @Test
    public void panZoomAndRelocateOnThePersonalMap() throws Exception {
        MyGCanvas map = personalMap();
        mapRequest(0, map.getLat(), map.getLon(), 13);
        int from = requests.size();
        // Key -4 moves the centre right, so the longitude grows, and each move asks for a map at
        // the new centre.
        map.keyPressed(-4); // right
        assertTrue(map.getLon() > 121.43672);
        mapRequest(from, map.getLat(), map.getLon(), 13);
        from = requests.size();
        map.keyPressed(-2); // down
        assertTrue(map.getLat() < 31.18818);
        mapRequest(from, map.getLat(), map.getLon(), 13);
        // Five presses from 13 would reach 18, so this checks the upper limit.
        for (int i = 0; i < 5; i++) map.keyPressed('1');
        assertEquals(17, map.getZoom()); // keys stop at 17
        map.keyPressed('#');
        from = requests.size();
        press("缩小");
        waitUntil("缩小", () -> map.getZoom() == 15);
        mapRequest(from, map.getLat(), map.getLon(), 15);
        from = requests.size();
        map.keyPressed('5');
        // '5' asks for the vehicle again and for a map whose marker is back at the vehicle's
        // position.
        waitForRequest(from, "lookupVhc.jsp?logintype=ps A12345,123456");
        waitForRequest(from, "markers=31.18818,121.43672");

        // touch: the 大 button, a tap that centres on the point, a drag down and to the right
        int w = map.getWidth(), h = map.getHeight();
        // The 大 button is hit at a third of the width, 50 pixels above the bottom, and raises zoom
        // 15 to 16.
        map.pointerPressed(w * 2 / 6, h - 50);
        map.pointerReleased(w * 2 / 6, h - 50);
        assertEquals(16, map.getZoom());
        double lng = map.getLon(), lat = map.getLat();
        map.pointerPressed(w / 2 + 20, h / 2);
        map.pointerReleased(w / 2 + 20, h / 2);
        // A tap 20 pixels right of centre moves the centre there, as adjust moves it at zoom 16;
        // with no vertical offset the latitude stays exactly as it was.
        assertEquals(MapUtil.adjust(lng, lat, 20, 0, 16)[0], map.getLon(), 1e-12);
        assertEquals(lat, map.getLat(), 0);
        lng = map.getLon();
        from = requests.size();
        map.pointerPressed(50, 50);
        map.pointerReleased(80, 70);
        // Dragging from (50,50) to (80,70) moves the map 30 right and 20 down, so the centre moves
        // the other way: adjust gets -30 and -20, one axis at a time.
        assertEquals(MapUtil.adjust(lng, lat, -30, 0, 16)[0], map.getLon(), 1e-12);
        assertEquals(MapUtil.adjust(lng, lat, 0, -20, 16)[1], map.getLat(), 1e-12);
        mapRequest(from, map.getLat(), map.getLon(), 16);
    }

    @Test
    public void enterpriseMapWithItsKeysAndTouch() throws Exception {
        start();
        enterpriseLogin("admin", "admin123");
        openGroup(0).setSelectedIndex(1, true);
        press("查看地图");
        MyUserCanvas map = waitFor(MyUserCanvas.class);
        assertEquals(121.44810, map.getLon(), 0);
        assertEquals(31.19950, map.getLat(), 0);
        mapRequest(0, 31.1995, 121.4481, 13);
        int from = requests.size();
        map.keyPressed(-1); // up
        assertTrue(map.getLat() > 31.1995);
        map.keyPressed('*');
        mapRequest(from, map.getLat(), map.getLon(), 14);
        press("放大");
        waitUntil("放大", () -> map.getZoom() == 15);
        from = requests.size();
        map.keyPressed('5');
        waitForRequest(from, "lookupGroupVhcInfoMap.jsp admin,admin123,一车队,A23456");
        int w = map.getWidth(), h = map.getHeight();
        map.pointerPressed(w / 6, h - 50); // the 小 button
        map.pointerReleased(w / 6, h - 50);
        assertEquals(14, map.getZoom());
        double lng = map.getLon(), lat = map.getLat();
        map.pointerPressed(50, 50);
        map.pointerReleased(80, 70);
        assertEquals(MapUtil.adjust(lng, lat, -30, 0, 14)[0], map.getLon(), 1e-12);
        assertEquals(MapUtil.adjust(lng, lat, 0, -20, 14)[1], map.getLat(), 1e-12);
        press("返回");
        assertEquals(1, ((List) waitFor("分组车辆")).getSelectedIndex());
        press("查看车辆");
        waitFor("车辆信息");
        press("查看地图");
        waitFor(MyUserCanvas.class);
    }

    @Test
    public void withoutNetworkTheMapsPaintAndDropTheRequest() throws Exception {
        start();
        String proxyPort = System.getProperty("http.proxyPort");
        // Port 0 gives a free port, closed again before use, so connections through this proxy are
        // refused; finally restores the port for the tests that follow.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + s.getLocalPort()); // closed below: nothing answers
        }
        try {
            Graphics g = Image.createImage(240, 320).getGraphics();
            MyGCanvas personal = new MyGCanvas();
            MyUserCanvas enterprise = new MyUserCanvas();
            MyGCanvasPlayBack playBack = new MyGCanvasPlayBack();
            personal.paint(g); // each first paint fetches its map, and that fails
            enterprise.paint(g);
            playBack.paint(g);
            personal.getURL();
            enterprise.getURL();
            playBack.getURL();
            // Each canvas must empty its m_cmd queue once its fetch has failed.
            waitUntil("the failed fetches to leave the queues", () -> personal.m_cmd.isEmpty()
                    && enterprise.m_cmd.isEmpty() && playBack.m_cmd.isEmpty());
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    @Test
    public void mapUtilMovesOnGooglesMercatorMap() {
        double[] east = MapUtil.adjust(121.4, 31.2, 10, 0, 13);
        assertTrue(east[0] > 121.4);
        assertEquals(31.2, east[1], 1e-12);
        double[] south = MapUtil.adjust(121.4, 31.2, 0, 10, 13);
        assertEquals(121.4, south[0], 1e-12);
        assertTrue(south[1] < 31.2);
        double[] nextZoom = MapUtil.adjust(121.4, 31.2, 10, 10, 14);
        // At zoom 14 the scale 2π/(256<<14) is half of zoom 13's, so the same pixels cover half
        // the angle: exactly for longitude, and within 1e-7 for latitude, which Mercator doesn't
        // move linearly.
        assertEquals((east[0] - 121.4) / 2, nextZoom[0] - 121.4, 1e-12);
        assertEquals((south[1] - 31.2) / 2, nextZoom[1] - 31.2, 1e-7);
        assertArrayEquals(new double[] {121.4, 31.2}, MapUtil.adjust(121.4, 31.2, 0, 0, 13), 1e-12);
        // At zoom 0 the scale is 2π/256, so 256 pixels are 2π radians, that is 360 degrees.
        assertEquals(360, MapUtil.adjust(0, 0, 256, 0, 0)[0], 1e-9); // the world is 256 px at zoom 0
        // Moving -128 pixels gives t = tanh(π) with s = 0, and the latitude whose sine is tanh(π)
        // is about 85.05113 degrees.
        assertEquals(85.05113, MapUtil.adjust(0, 0, 0, -128, 0)[1], 1e-5); // half of it north: the edge
    }
}
