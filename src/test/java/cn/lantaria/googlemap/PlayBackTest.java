/*
 * Opens the 轨迹回放 date form from the personal map and from an enterprise group, sets its two
 * DateFields as a user would, and checks the playback request, the centre and path
 * MyGCanvasPlayBack takes from the reply, and the map request carrying that path. The last test
 * checks the five-hour limit on the range and FormatDate.
 */
package cn.lantaria.googlemap;

import static cn.lantaria.googlemap.LoginTest.*;
import static cn.lantaria.googlemap.Phone.*;
import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The track replay of both user types, and the rules of the 轨迹回放 form. */
public class PlayBackTest {
    /**
     * The path as FleetServer's track() builds it: a colour style, then lat,lng for each point in
     * range; its first point becomes the centre.
     */
    static final String TRACK = "color:0x0000ffff|31.17620,121.42110|31.18050,121.42600|31.18400,121.43050"
            + "|31.18700,121.43500|31.18818,121.43672";

    /**
     * Months are 1-based here; clear() also zeroes the milliseconds, so Dates built alike compare
     * equal in assertEquals.
     */
    static Date at(int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, month - 1, day, hour, minute, second);
        return c.getTime();
    }

    /** Sets a date field as a user does: the date changes and the form's listener hears of it. */
    static void set(DateField field, Date date) {
        field.setDate(date);
        // Without this call the form's listener, which keeps the range in bounds, would not run.
        field.notifyStateChanged();
    }

    static Form openDateForm(String command) throws Exception {
        press(command);
        return (Form) waitFor("轨迹回放");
    }

    static Form personalDateForm() throws Exception {
        start();
        personalLogin("A12345", "123456");
        press("查看地图");
        waitFor(MyGCanvas.class);
        return openDateForm("轨迹回放");
    }

    @Test
    public void personalTrack() throws Exception {
        Form form = personalDateForm();
        set((DateField) form.get(0), at(12, 1, 0, 0, 0));
        set((DateField) form.get(1), at(12, 1, 5, 0, 0));
        int from = requests.size();
        press("查看");
        MyGCanvasPlayBack track = waitFor(MyGCanvasPlayBack.class);
        // After plate and password come start and end as text in the form FleetServer compares.
        assertTrue(waitForRequest(from, "lookupVhcPlayBack.jsp").endsWith("A12345,123456,2026-12-01 00:00:00,2026-12-01 05:00:00"));
        assertEquals(121.42110, track.getLon(), 0);
        assertEquals(31.17620, track.getLat(), 0);
        assertEquals(TRACK, track.getPath());
        // Centre and marker are the first track point, at zoom 16, and the path follows as it was
        // sent.
        waitForRequest(from, "center=31.1762,121.4211&zoom=16&size=256x256&format=png&markers=31.1762,121.4211&path=" + TRACK);
        press("返回");
        waitFor("轨迹回放");
        set((DateField) form.get(0), at(12, 2, 0, 0, 0)); // no points: the map stays, with no path
        // The new start is after the old end, so the form moves the end to five hours later; with
        // no path the request has &key= straight after the marker.
        from = requests.size();
        press("查看");
        waitForRequest(from, "center=31.1762,121.4211&zoom=16&size=256x256&format=png&markers=31.1762,121.4211&key=");
        assertEquals("", track.getPath());
        press("返回");
        waitFor("轨迹回放");
        press("返回");
        waitFor(MyGCanvas.class);
    }

    @Test
    public void enterpriseTrack() throws Exception {
        start();
        enterpriseLogin("admin", "admin123");
        openGroup(1);
        Form form = openDateForm("轨迹回放");
        set((DateField) form.get(0), at(12, 1, 1, 30, 0));
        set((DateField) form.get(1), at(12, 1, 3, 0, 0));
        int from = requests.size();
        press("查看");
        MyGCanvasPlayBack track = waitFor(MyGCanvasPlayBack.class);
        // The enterprise request posts account, password, group and plate, and the group's only
        // vehicle is the one asked for.
        assertTrue(waitForRequest(from, "lookupGroupVhcInfoMapPlayBack.jsp")
                .endsWith("admin,admin123,二车队,B66789,2026-12-01 01:30:00,2026-12-01 03:00:00"));
        assertEquals(121.39, track.getLon(), 0);
        assertEquals(31.215, track.getLat(), 0);
        assertEquals("color:0x0000ffff|31.21500,121.39000|31.21120,121.39600", track.getPath());
        press("返回");
        waitFor("轨迹回放");
        press("返回");
        waitFor("分组车辆");
    }

    @Test
    public void theRangeIsKeptWithinFiveHoursAndDatesAreFormatted() throws Exception {
        Form form = personalDateForm();
        // From 07:00, 11:59 is within five hours and kept, 12:01 is not and becomes 12:00, and a
        // start of 22:30, after that end, pushes the end to 03:30 the next day.
        DateField start = (DateField) form.get(0), end = (DateField) form.get(1);
        set(start, at(12, 1, 7, 0, 0));
        set(end, at(12, 1, 11, 59, 0));
        assertEquals(at(12, 1, 11, 59, 0), end.getDate()); // within 5 hours: kept
        set(end, at(12, 1, 12, 1, 0));
        assertEquals(at(12, 1, 12, 0, 0), end.getDate()); // over 5 hours: start + 5 hours
        set(start, at(12, 1, 22, 30, 0));
        assertEquals(at(12, 2, 3, 30, 0), end.getDate()); // end before start: start + 5 hours
        // FormatDate is an inner class, so it is made through the running MIDlet; each field
        // prints with two digits.
        MapMidlet.FormatDate format = ((MapMidlet) org.microemu.MIDletBridge.getCurrentMIDlet()).new FormatDate();
        assertEquals("2026-01-02 03:04:05", format.formartDateTime(at(1, 2, 3, 4, 5)));
        assertEquals("2026-12-31 23:59:58", format.formartDateTime(at(12, 31, 23, 59, 58)));
    }
}
