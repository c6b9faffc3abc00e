// Stand-in for the Go app (elrevel, a gomobile binding whose native library is not in this
// repository): a Robolectric shadow of elrevel.Elrevel. It keeps what it is handed, and serve
// answers one-line requests, each computed from the request.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import elrevel.Elrevel;
import elrevel.USBSerial;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Elrevel.class)
public class GoApp {
    private static volatile USBSerial usb;
    private static volatile String dir, zone;
    private static volatile boolean paused;

    // Keeps gomobile's runtime and the native library, which aren't here, from loading.
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    public static void setUSBSerial(USBSerial u) {
        usb = u;
    }

    @Implementation
    public static void start(String filesDir, String timeZone) {
        dir = filesDir;
        zone = timeZone;
        paused = false;
    }

    @Implementation
    public static void pause() {
        paused = true;
    }

    @Implementation
    public static void resume() {
        paused = false;
    }

    @Implementation
    public static String serve(String request) {
        String[] w = request.split(" ", request.startsWith("write ") ? 3 : 0);
        try {
            switch (w[0]) {
            case "status": return (paused ? "paused " : "running ") + dir + " " + zone;
            case "devices": return usb.devices();
            case "open": return "" + usb.open(w[1], Long.parseLong(w[2]), Long.parseLong(w[3]), Long.parseLong(w[4]), w[5],
                    Boolean.parseBoolean(w[6]), Boolean.parseBoolean(w[7]));
            case "write": usb.write(Long.parseLong(w[1]), w[2].getBytes(UTF_8), 1000); return "ok";
            case "read": return new String(usb.read(Long.parseLong(w[1]), Long.parseLong(w[2]), Long.parseLong(w[3])), UTF_8);
            case "close": usb.close(Long.parseLong(w[1])); return "ok";
            }
        } catch (Exception e) {
            return "error: " + e.getMessage();
        }
        return "error: unknown request";
    }
}
