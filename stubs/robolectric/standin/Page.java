// Stand-in for the page in Capacitor's WebView, whose JavaScript Robolectric can't run: a shadow
// of WebView that posts what Capacitor's page-side bridge posts and keeps every answer and event
// handed to window.Capacitor.fromNative (Robolectric's own WebView keeps only the last script).
package standin;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Page extends ShadowWebView {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    final List<String> heard = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (script.startsWith(FROM_NATIVE)) heard.add(script.substring(FROM_NATIVE.length(), script.length() - 1));
    }

    /**
     * The message is posted on the caller's thread; in a real WebView, the page's postMessage
     * reaches the Java interface on a separate background thread.
     */
    void call(String callbackId, String method, JSONObject options) throws Exception {
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", "Zalranor")
                .put("methodName", method).put("options", options);
        ((MessageHandler) getJavascriptInterface("androidBridge")).postMessage(message.toString());
    }
}
