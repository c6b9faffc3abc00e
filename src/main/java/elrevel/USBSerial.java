/*
 * Serial port access by handle: open returns a long handle that close, read and write take, with
 * timeouts in milliseconds.
 */
package elrevel;

public interface USBSerial {
  void close(long handle) throws Exception;
  
  String devices() throws Exception;
  
  long open(String port, long baudRate, long dataBits, long stopBits, String parity, boolean dtr, boolean rts) throws Exception;
  
  byte[] read(long handle, long size, long timeoutMs) throws Exception;
  
  void write(long handle, byte[] data, long timeoutMs) throws Exception;
}
