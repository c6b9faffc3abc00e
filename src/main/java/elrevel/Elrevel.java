/*
 * Declares native entry points, plus a private proxy through which a USBSerial object held on the
 * native side is called from Java. Loading the class touches Seq before _init runs.
 */
package elrevel;

import go.Seq;

public abstract class Elrevel {
  static {
    // Calling a static method on Seq forces its class initialization to finish before the native
    // _init call below.
    Seq.touch();
    _init();
  }
  
  private Elrevel() {} // uninstantiable
  
  /**
   * A call only forces the static initializer above to run.
   */
  public static void touch() {}
  
  private static native void _init();
  
  public static native String background(long swMtx);
  
  public static native void pause();
  
  public static native void resume() throws Exception;
  
  public static native String serve(String request);
  
  public static native void setUSBSerial(USBSerial u);
  
  public static native void start(String filesDir, String timeZone) throws Exception;
  
  public static native String startLocalhost() throws Exception;
  
  public static native void stop();
  private static final class proxyUSBSerial implements Seq.Proxy, USBSerial {
    private final int refnum;
    
    @Override
    public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    /**
     * Registers the refnum with Seq at construction; incRefnum adds another reference and returns
     * the same number.
     */
    proxyUSBSerial(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    @Override public native void close(long handle) throws Exception;
    @Override public native String devices() throws Exception;
    @Override public native long open(String port, long baudRate, long dataBits, long stopBits, String parity, boolean dtr, boolean rts) throws Exception;
    @Override public native byte[] read(long handle, long size, long timeoutMs) throws Exception;
    @Override public native void write(long handle, byte[] data, long timeoutMs) throws Exception;
  }
  
}
