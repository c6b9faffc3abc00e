// Stand-in for gomobile's Java runtime (go.Seq), which no registry serves: only the members that
// elrevel.Elrevel uses. The real one loads the Go app's native library and counts the references
// that Go holds to Java objects; without that library there are none to count.
package go;

public abstract class Seq {
    private Seq() {}

    public static void touch() {
        System.loadLibrary("gojni");
    }

    public static void trackGoRef(int refnum, Object o) {}

    public static void incGoRef(int refnum, Object o) {}

    public interface Proxy {
        int incRefnum();
    }
}
