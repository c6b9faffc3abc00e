/*
 * Robolectric tests of the app's startup and plumbing, each on a fresh standin.Phone. They check
 * that the Go app gets the files directory and default time zone, that serve calls reach it or are
 * rejected, and that the splash waits for "ready" or four seconds. They also check that
 * switched-off features return their config hints, that a relaunch delivers each USB event once,
 * and that pause and resume reach the Go side. The static helper answer reduces a step's output to
 * one string, and UsbSerialHostTest uses it too.
 */
package dev.zalranor.baoprog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    // The page's answer to a step: the Go app's response, or why the call was rejected.
    static String answer(Phone phone, String step) throws Exception {
        // A step's output lists log lines and earlier events before the call's own reply, so the
        // reply is taken as the last line; its JSON carries either error.message or data.response.
        List<String> out = phone.step(step);
        JSONObject a = new JSONObject(out.get(out.size() - 1));
        return a.has("error") ? a.getJSONObject("error").getString("message") : a.getJSONObject("data").getString("response");
    }

    @Test
    public void startsTheGoAppWithTheFilesDirectoryAndTimeZone() throws Exception {
        Phone phone = new Phone();
        assertTrue(phone.settle().contains("Zalranor: Go app started"));
        String dir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        // GoApp's status case builds "running", the directory and the zone ID joined by spaces, so
        // this equality shows that start received both values.
        assertEquals("running " + dir + " " + TimeZone.getDefault().getID(), answer(phone, "serve {\"request\":\"status\"}"));
    }

    @Test
    public void servesRequestsAndRejectsACallWithoutOne() throws Exception {
        Phone phone = new Phone();
        assertEquals("[]", answer(phone, "serve {\"request\":\"devices\"}"));
        assertEquals("request is required", answer(phone, "serve {}"));
    }

    @Test
    public void splashStaysUntilTheFirstScreenIsReady() throws Exception {
        Phone phone = new Phone();
        assertEquals("splash: kept", phone.step("draw").get(0));
        phone.step("ready");
        assertEquals("splash: gone", phone.step("draw").get(0));
    }

    @Test
    public void splashLeavesAfterFourSecondsWithoutReady() throws Exception {
        Phone phone = new Phone();
        // The waits total 3800 + 200 = 4000 ms, so the splash is still kept at 3800 ms and gone
        // once the clock reaches 4000 ms.
        phone.step("wait 3800");
        assertEquals("splash: kept", phone.step("draw").get(0));
        phone.step("wait 200");
        assertEquals("splash: gone", phone.step("draw").get(0));
    }

    @Test
    public void turnedOffFeaturesAreRejected() throws Exception {
        Phone phone = new Phone();
        assertEquals("Turn on \"pictureInPicture\" in zalranor.json", answer(phone, "pictureInPicture"));
        assertEquals("Add \"foreground\" with its \"types\" to zalranor.json", answer(phone, "keepRunning"));
        assertEquals("Add \"cameraStream\": true to zalranor.json", answer(phone, "streamCamera"));
    }

    @Test
    public void aRelaunchHearsEachPlugEventOnce() throws Exception {
        // A first activity is launched and destroyed before Phone launches its own. The plug below
        // must yield exactly one line, so a listener left over from the destroyed instance would
        // show up as a second event.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        Phone phone = new Phone();
        phone.step("addListener {\"eventName\":\"usbSerial\"}");
        assertEquals(1, phone.step("plug /dev/bus/usb/001/001 granted Acme|Cable").size());
    }

    @Test
    public void pauseAndResumeReachTheGoApp() throws Exception {
        Phone phone = new Phone();
        phone.step("pause");
        // Only the first word of the status line is checked, since the rest is the directory and
        // zone.
        assertTrue(answer(phone, "serve {\"request\":\"status\"}").startsWith("paused "));
        phone.step("resume");
        assertTrue(answer(phone, "serve {\"request\":\"status\"}").startsWith("running "));
    }
}
