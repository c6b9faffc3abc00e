// Stand-in for the phone around the app, under Robolectric: it launches MainActivity as Android
// does, then takes the page's and the user's steps and tells what reached the page meanwhile, with
// the app's own log lines (tag Zalranor).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import dev.zalranor.baoprog.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

public class Phone {
    // How long a step waits for the answers to its calls; a call that waits on the user is answered later.
    private static final long ANSWER_MS = 5000;

    private final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    private final Page page = Shadow.extract(activity.get().getBridge().getWebView());
    private final Adapters usb = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    private final Set<String> waiting = ConcurrentHashMap.newKeySet();
    private int calls, heard, logged;

    /**
     * One step a line: "METHOD [JSON]" calls that method of the Zalranor plugin; "pause", "resume";
     * "draw" draws one frame and tells whether the splash is kept; "wait MS" moves the clock on;
     * "plug NAME granted|ask MAKER|PRODUCT", "unplug NAME"; "allow", "refuse" answer a permission request.
     */
    public List<String> step(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 2);
        List<String> out = new ArrayList<>();
        switch (w[0]) {
        case "pause": activity.pause(); break;
        case "resume": activity.resume(); break;
        case "draw":
            // Only the pre-draw listeners run, with no layout or drawing. dispatchOnPreDraw
            // returns true when a listener cancels the draw, which is how a held splash shows up
            // as "kept".
            boolean kept = activity.get().findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
            out.add("splash: " + (kept ? "kept" : "gone"));
            break;
        case "plug":
            String[] p = w[1].split(" ", 3), label = p[2].split("\\|", -1);
            usb.plug(p[0], p[1].equals("granted"), label[0], label[1]);
            break;
        case "unplug": usb.unplug(w[1]); break;
        case "allow": usb.answer(true); break;
        case "refuse": usb.answer(false); break;
        case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(w[1]))); break;
        default:
            String id = "" + ++calls;
            // Listeners hear events under their call's id for as long as they listen.
            if (!w[0].equals("addListener")) waiting.add(id);
            page.call(id, w[0], new JSONObject(w.length > 1 ? w[1] : "{}"));
        }
        out.addAll(settle());
        return out;
    }

    // What reached the page and the log lines since last asked, once the calls are answered.
    public List<String> settle() throws Exception {
        List<String> out = new ArrayList<>();
        long end = System.currentTimeMillis() + ANSWER_MS;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Zalranor");
            for (; logged < logs.size(); logged++) out.add("Zalranor: " + logs.get(logged).msg);
            for (; heard < page.heard.size(); heard++) {
                String answer = page.heard.get(heard);
                waiting.remove(new JSONObject(answer).getString("callbackId"));
                out.add(answer);
            }
            if (waiting.isEmpty() || usb.asking()) break;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return out;
    }
}
