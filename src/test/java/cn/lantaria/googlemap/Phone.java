package cn.lantaria.googlemap;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: the stand-in server (stubs/FleetServer.java) as the JVM's HTTP proxy, and the
 * MIDlet started headless in MicroEmulator, driven through the emulator as a user drives it.
 */
class Phone {
    static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static final File HOME = new File("target/emulator-home");
    private static Process server;

    /** Starts the MIDlet with an empty record store. */
    static MapMidlet start() throws Exception {
        deleteAll(new File(HOME, ".microemulator"));
        return restart();
    }

    /** Starts the MIDlet again, with the record store that the last run left. */
    static synchronized MapMidlet restart() throws Exception {
        if (server == null) {
            System.setProperty("user.home", HOME.getAbsolutePath()); // where the emulator keeps its record stores
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            server = new ProcessBuilder(java, "stubs/FleetServer.java", "" + port, "stubs/fleet.txt")
                    .redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            String first = out.readLine();
            if (first == null || !first.contains("listening")) throw new IllegalStateException("stand-in: " + first);
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; ) requests.add(line);
                } catch (Exception e) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + port);
        }
        requests.clear();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", MapMidlet.class.getName()});
        waitUntil("the server list", () -> current() != null);
        return (MapMidlet) MIDletBridge.getCurrentMIDlet();
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File child : children) deleteAll(child);
        f.delete();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 160; i++) { // 8 s: less than the loading alert's 10 s timeout
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("waited for " + what + "; showing " + (current() == null ? null : current().getTitle()));
    }

    static Displayable waitFor(String title) throws InterruptedException {
        waitUntil(title, () -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    static <T extends Displayable> T waitFor(Class<T> type) throws InterruptedException {
        waitUntil(type.getSimpleName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    /** The line that the stand-in printed for the first request, from index from on, that holds part. */
    static String waitForRequest(int from, String part) throws InterruptedException {
        String[] found = new String[1];
        waitUntil("a request with " + part, () -> {
            synchronized (requests) {
                for (int i = from; i < requests.size(); i++) {
                    if (requests.get(i).contains(part)) {
                        found[0] = requests.get(i);
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** The commands of a screen, as the emulator holds them. */
    @SuppressWarnings("unchecked")
    static Vector<Command> commandsOf(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<Command>) m.invoke(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static List<String> commands(Displayable d) {
        List<String> labels = new ArrayList<String>();
        for (Command c : commandsOf(d)) labels.add(c.getLabel());
        return labels;
    }

    /** Presses the command with that label on the screen shown, as the emulator does. */
    static void press(String label) {
        Displayable d = current();
        for (Command c : commandsOf(d)) {
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError(label + " is not on " + d.getTitle() + ": " + commands(d));
    }

    /** Presses an item's command, as the emulator does for the focused field. */
    static void press(Item item, String label) throws Exception {
        java.lang.reflect.Field f = Item.class.getDeclaredField("commands");
        f.setAccessible(true);
        for (Object c : (Vector<?>) f.get(item)) {
            if (((Command) c).getLabel().equals(label)) {
                Method listener = Item.class.getDeclaredMethod("getItemCommandListener");
                listener.setAccessible(true);
                ((javax.microedition.lcdui.ItemCommandListener) listener.invoke(item)).commandAction((Command) c, item);
                return;
            }
        }
        throw new AssertionError(label + " is not on " + item.getLabel());
    }

    /** Types into a field as a user does: the text changes and the form's listener hears of it. */
    static void type(TextField field, String text) {
        field.setString(text);
        field.notifyStateChanged();
    }

    static TextField field(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i).getLabel() != null && form.get(i).getLabel().equals(label)) return (TextField) form.get(i);
        }
        throw new AssertionError("no field " + label);
    }

    /** The labels and texts of a form's items, one line each. */
    static String text(Form form) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            sb.append(item.getLabel()).append(item instanceof StringItem ? ((StringItem) item).getText() : "").append('\n');
        }
        return sb.toString();
    }
}
