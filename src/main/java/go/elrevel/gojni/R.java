package go.elrevel.gojni;

public final class R {
    private R() {}
}
