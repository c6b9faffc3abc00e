/*
 * Robolectric tests of the app's USB serial host, driven through GoApp.serve requests on a Phone.
 * Adapters are plugged into the Adapters shadow, and LoopbackAdapter hands back whatever is
 * written. Each test instance builds its own Phone in the field, so handles and plugged devices
 * start empty. GoApp splits a request into space-separated words; open takes a device name, baud
 * rate, data bits, stop bits, parity and two flags.
 */
package dev.zalranor.baoprog;

import static dev.zalranor.baoprog.AppTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialHostTest {
    /**
     * The prefix ends at "00", so a test appends the last digit of the device name and the rest of
     * the JSON: OPEN + "1 ..." opens /dev/bus/usb/001/001.
     */
    private static final String OPEN = "serve {\"request\":\"open /dev/bus/usb/001/00";
    private final Phone phone = new Phone();

    private String serve(String request) throws Exception {
        return answer(phone, "serve {\"request\":\"" + request + "\"}");
    }

    @Test
    public void listsAdaptersWithALabelOnlyOnceAllowed() throws Exception {
        phone.step("plug /dev/bus/usb/001/001 granted Acme|Cable");
        phone.step("plug /dev/bus/usb/001/002 granted Acme|Acme Cable");
        phone.step("plug /dev/bus/usb/001/003 granted |Cable");
        phone.step("plug /dev/bus/usb/001/004 granted Acme|");
        phone.step("plug /dev/bus/usb/001/005 granted |");
        phone.step("plug /dev/bus/usb/001/006 ask Acme|Cable");
        JSONArray list = new JSONArray(serve("devices"));
        Map<String, String> labels = new TreeMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject d = list.getJSONObject(i);
            assertEquals("CdcAcm", d.getString("driver"));
            // "/dev/bus/usb/001/00" is 19 characters, so substring(19) keeps the device's last
            // digit, for example "6". A device without a label records "" if allowed and "-" if
            // not, so missing labels on refused devices show up in the map.
            labels.put(d.getString("name").substring(19), d.optString("label", d.getBoolean("allowed") ? "" : "-"));
        }
        // The labels join maker and product with a space, but drop the maker when the product
        // already begins with it (device 2). Either part alone is used when the other is empty,
        // and only the ungranted device 6 gets no label.
        assertEquals("{1=Acme Cable, 2=Acme Cable, 3=Cable, 4=Acme, 5=, 6=-}", labels.toString());
    }

    @Test
    public void opensWritesReadsAndCloses() throws Exception {
        phone.step("plug /dev/bus/usb/001/001 granted Acme|Cable");
        // The answer "1" is the handle of the first open port; the later write, read and close
        // requests refer to it.
        assertEquals("1", answer(phone, OPEN + "1 115200 8 1 none true false\"}"));
        assertEquals("ok", serve("write 1 hello there"));
        // The read asks for up to 64 bytes with a 1000 ms timeout, and the loopback returns
        // exactly the bytes written.
        assertEquals("hello there", serve("read 1 64 1000"));
        assertEquals("ok", serve("close 1"));
        // Once closed, handle 1 is unknown, so the same read now fails.
        assertEquals("error: The USB adapter was closed or pulled out", serve("read 1 64 1000"));
    }

    @Test
    public void asksPermissionWhenNeeded() throws Exception {
        phone.step("plug /dev/bus/usb/001/001 ask Acme|Cable");
        phone.step("plug /dev/bus/usb/001/002 ask Acme|Cable");
        // The open waits on the permission dialog, so settle stops early and the step returns
        // nothing; the reply comes with the user's answer in the next step.
        assertEquals(List.of(), phone.step(OPEN + "1 9600 8 2 even false false\"}"));
        assertEquals("1", answer(phone, "allow"));
        assertEquals(List.of(), phone.step(OPEN + "2 9600 8 1 none false false\"}"));
        assertEquals("error: Permission to use the USB adapter was refused", answer(phone, "refuse"));
    }

    @Test
    public void openFailsOnAMissingAdapterOrBadDataBits() throws Exception {
        phone.step("plug /dev/bus/usb/001/001 granted Acme|Cable");
        assertEquals("error: The USB adapter isn't plugged in", answer(phone, OPEN + "9 9600 8 1 none false false\"}"));
        // Adapter 1 is present here, and the failure comes from the 5 to 8 data-bit check in
        // setParameters, its message passed through unchanged.
        assertEquals("error: Unsupported data bits: 9", answer(phone, OPEN + "1 9600 9 1 none false false\"}"));
        // The failed open took no handle and left the adapter free.
        assertEquals("1", answer(phone, OPEN + "1 9600 8 1 none false false\"}"));
    }

    @Test
    public void pageHearsPlugEventsAfterPortsOfAPulledAdapterClose() throws Exception {
        phone.step("addListener {\"eventName\":\"usbSerial\"}");
        // Plugging sends the page a usbSerial event with attached true; unplugging sends one with
        // attached false.
        assertEquals(true, attached(phone.step("plug /dev/bus/usb/001/001 granted Acme|Cable")));
        assertEquals("1", answer(phone, OPEN + "1 9600 8 1 none false false\"}"));
        assertEquals(false, attached(phone.step("unplug /dev/bus/usb/001/001")));
        // After the unplug, handle 1 no longer works, so the read fails rather than waiting out
        // its 10 ms timeout.
        assertEquals("error: The USB adapter was closed or pulled out", serve("read 1 64 10"));
    }

    private static boolean attached(List<String> heard) throws Exception {
        // At least one event must have reached the page; the last line heard is the event being
        // checked.
        assertFalse(heard.isEmpty());
        return new JSONObject(heard.get(heard.size() - 1)).getJSONObject("data").getBoolean("attached");
    }
}
