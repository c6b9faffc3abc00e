// Stand-in for gomobile's Java runtime (go.Seq), which no registry serves: only the members that
// elrevel.Elrevel uses. The real one loads the Go app's native library and counts the references
// that Go holds to Java objects.
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Seq {
    private static final Map<Integer, Object> goRefs = new ConcurrentHashMap<>();

    private Seq() {}

    public static void touch() {
        System.loadLibrary("gojni");
    }

    public static void trackGoRef(int refnum, Object o) {
        goRefs.put(refnum, o);
    }

    public static void incGoRef(int refnum, Object o) {
        goRefs.put(refnum, o);
    }

    public interface Proxy {
        int incRefnum();
    }
}
