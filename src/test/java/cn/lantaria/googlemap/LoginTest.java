/*
 * Drives MapMidlet's server list, login forms, group and vehicle screens in the headless emulator
 * through Phone's helpers, which press commands, type into fields and poll for the screen shown.
 * Every test begins with start(), which empties the record store, and only restart() carries
 * stored logins on to the next run. MapTest and PlayBackTest import these helpers statically to
 * reach their own screens.
 */
package cn.lantaria.googlemap;

import static cn.lantaria.googlemap.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The server list, both logins, groups, vehicles and 清除, through MapMidlet in the emulator
 * against the stand-in server.
 */
public class LoginTest {

    /** Selects an entry of the server list or the user types, then 确定. */
    static void pick(String title, int index) throws Exception {
        ((List) waitFor(title)).setSelectedIndex(index, true);
        // press acts on whatever screen is current, so the list waited for must still be shown
        // when 确定 is pressed.
        press("确定");
    }

    /** Picks the first server and the user type at that index, and returns the login form. */
    static Form loginForm(int userType) throws Exception {
        pick("服务器类型", 0);
        pick("用户类型", userType);
        // User type 0, the enterprise login, gives the form titled 管理员查车; any other index is
        // expected to give 手机查车.
        return (Form) waitFor(userType == 0 ? "管理员查车" : "手机查车");
    }

    static Form personalLogin(String plate, String password) throws Exception {
        Form frm = loginForm(1);
        type(field(frm, "车牌号码"), plate);
        type(field(frm, "输入密码"), password);
        press("登录");
        // The reply fills this same form, so a title wait can't see it; the 登录 command leaving the
        // form marks the reply, after a wrong password as well as a right one.
        waitUntil("the reply", () -> current() == frm && !commands(frm).contains("登录"));
        return frm;
    }

    static List enterpriseLogin(String user, String password) throws Exception {
        Form frmAcc = loginForm(0);
        type(field(frmAcc, "用户名称"), user);
        type(field(frmAcc, "输入密码"), password);
        press("登录");
        // A successful enterprise login opens a new list, so waiting for its title is enough.
        return (List) waitFor("车辆分组");
    }

    static List openGroup(int index) throws Exception {
        ((List) waitFor("车辆分组")).setSelectedIndex(index, true);
        press("查看分组");
        return (List) waitFor("分组车辆");
    }

    /**
     * Prints the entries as Arrays.toString does, so a whole list compares as one string.
     */
    static String entries(List list) {
        String[] s = new String[list.size()];
        for (int i = 0; i < s.length; i++) s[i] = list.getString(i);
        return Arrays.toString(s);
    }

    @Test
    public void serverListThenUserTypes() throws Exception {
        start();
        List servers = (List) waitFor("服务器类型");
        assertEquals("[上海主服务器, 北京备用服务器]", entries(servers));
        press("确定");
        assertEquals("[企业用户, 个人用户]", entries((List) waitFor("用户类型")));
    }

    @Test
    public void personalLoginShowsTheVehicle() throws Exception {
        start();
        Form frm = personalLogin("A12345", "123456");
        // text() puts each item's label and text on its own line, so this string is the whole form
        // in order.
        assertEquals("车牌号码: A12345\n司机: 张伟\n时间: 2026-12-01 04:40:00\n速度: 45\n状态: 行驶\n"
                + "位置信息: 上海市徐汇区漕溪北路88号\n", text(frm));
        assertTrue(commands(frm).contains("查看地图"));
        // After the pause and restart the same form must still be shown with its details, not the
        // server list.
        MIDletAccess app = MIDletBridge.getMIDletAccess(); // a call comes in, then ends
        app.pauseApp();
        app.startApp();
        assertSame(frm, current());
        assertTrue(text(frm).startsWith("车牌号码: A12345\n"));
    }

    @Test
    public void personalWrongPasswordThenLoginAgain() throws Exception {
        start();
        Form frm = personalLogin("A12345", "wrong");
        assertTrue(text(frm), text(frm).startsWith("登录失败: 您的车牌号或密码错误"));
        press("重新登录");
        assertEquals("A12345", field(frm, "车牌号码").getString());
        assertTrue(commands(frm).contains("登录"));
    }

    @Test
    public void loginsAreRememberedAndRefillEmptiesThem() throws Exception {
        start();
        personalLogin("A12345", "123456");
        press("退出");
        // restart() keeps the record store, so the forms opened below are filled from what the
        // logins stored.
        restart();
        enterpriseLogin("admin", "admin123");
        press("退出");
        restart();
        // Each kind of login was stored in turn, and each form refills with its own account rather
        // than the last one used.
        Form frm = loginForm(1);
        assertEquals("A12345", field(frm, "车牌号码").getString());
        assertEquals("123456", field(frm, "输入密码").getString());
        press("重填");
        // Comparing the joined fields with the empty string checks that 重填 cleared both.
        assertEquals("", field(frm, "车牌号码").getString() + field(frm, "输入密码").getString());
        restart();
        Form frmAcc = loginForm(0);
        assertEquals("admin", field(frmAcc, "用户名称").getString());
        assertEquals("admin123", field(frmAcc, "输入密码").getString());
        press("重填");
        assertEquals("", field(frmAcc, "用户名称").getString() + field(frmAcc, "输入密码").getString());
    }

    @Test
    public void enterpriseLoginListsTheUsersGroups() throws Exception {
        start();
        assertEquals("[一车队, 二车队]", entries(enterpriseLogin("admin", "admin123")));
    }

    @Test
    public void enterpriseWrongPasswordThenLoginAgain() throws Exception {
        start();
        Form frmAcc = loginForm(0);
        type(field(frmAcc, "用户名称"), "admin");
        type(field(frmAcc, "输入密码"), "wrong");
        press("登录");
        // The failure is shown on the same form, so the wait is for 重新登录 to appear there.
        waitUntil("登录失败", () -> current() == frmAcc && commands(frmAcc).contains("重新登录"));
        assertTrue(text(frmAcc).startsWith("登录失败: 您的用户名或密码错误"));
        press("重新登录");
        assertEquals("admin", field(frmAcc, "用户名称").getString());
    }

    @Test
    public void groupVehiclesAndBackToTheGroups() throws Exception {
        start();
        enterpriseLogin("admin", "admin123");
        assertEquals("[B66789]", entries(openGroup(1)));
        press("返回");
        assertEquals("[一车队, 二车队]", entries((List) waitFor("车辆分组")));
    }

    @Test
    public void vehicleDetailsAndBack() throws Exception {
        start();
        enterpriseLogin("admin", "admin123");
        openGroup(0).setSelectedIndex(1, true);
        press("查看车辆");
        Form info = (Form) waitFor("车辆信息");
        assertEquals("车牌号码: A23456\n司机: 李强\n时间: 2026-12-01 09:28:12\n速度: 0\n状态: 停车\n"
                + "位置信息: 上海市徐汇区肇嘉浜路1065号\n", text(info));
        press("返回");
        // Back from the details, the vehicle list keeps the entry chosen before, index 1.
        assertEquals(1, ((List) waitFor("分组车辆")).getSelectedIndex());
    }

    @Test
    public void clearDeletesBeforeTheCaretThenExitComesBack() throws Exception {
        start();
        Form frm = loginForm(1);
        type(field(frm, "车牌号码"), "AB");
        // While the field holds text the form offers no 退出; each 清除 removes the character before
        // the caret, here at the end, and once the field is empty 退出 returns.
        assertTrue(commands(frm).toString(), !commands(frm).contains("退出"));
        press(field(frm, "车牌号码"), "清除");
        assertEquals("A", field(frm, "车牌号码").getString());
        press(field(frm, "车牌号码"), "清除");
        assertEquals("", field(frm, "车牌号码").getString());
        assertTrue(commands(frm).contains("退出"));
        // Taken before 退出 so the wait can tell when this MIDlet is gone.
        MapMidlet midlet = (MapMidlet) MIDletBridge.getCurrentMIDlet();
        press("退出");
        waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void serverThatIsNotOpenGivesTheAlert() throws Exception {
        start();
        pick("服务器类型", 1);
        pick("用户类型", 1);
        Form frm = (Form) waitFor("手机查车");
        type(field(frm, "车牌号码"), "A12345");
        type(field(frm, "输入密码"), "123456");
        press("登录");
        // FleetServer answers 502 when the host has no serve record; the alert is matched by its
        // text, since waitFor only compares titles.
        waitUntil("the alert", () -> current() instanceof Alert && "此服务器未开通!".equals(((Alert) current()).getString()));
    }
}
