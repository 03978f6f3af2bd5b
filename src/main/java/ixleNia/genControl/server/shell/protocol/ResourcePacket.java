/*
 * Holds one outgoing resource request and the caller that blocks until the receiver delivers a
 * result or an exception. The answer fields are written and checked under the packet's own
 * monitor, and setResult and setException each notify one waiter. send writes the request to the
 * tube using the pre-encoded resource bytes, and isLike lets a reply be matched back to this
 * packet by exact class and count.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

class ResourcePacket extends Packet {
  private final Logger mf_rLogger;
  final int mf_iCount;
  final int mf_iClassLoader;
  final String mf_strResource;
  /**
   * This flag tells getResult when to stop waiting, and it is set by either answer method.
   */
  private boolean m_bAnswered;
  public final byte[] mf_abyteResourceString;
  private byte[] m_abyteResource;
  private Exception m_rException;
  
  ResourcePacket(Logger f_rLogger, int f_iCount, int f_iClassLoader, String f_strResource, byte[] f_abyteResourceString) {
    mf_rLogger = f_rLogger;
    mf_iCount = f_iCount;
    mf_iClassLoader = f_iClassLoader;
    mf_strResource = f_strResource;
    mf_abyteResourceString = f_abyteResourceString;
    if (mf_rLogger.transport) mf_rLogger.memorize(this);
  }
  
  void setResult(byte[] f_abyteResource) {
    synchronized (this) {
      if (mf_rLogger.transport) mf_rLogger.transport(this, "Set result for ResourcePacket #" + mf_iCount + " ?" + mf_iClassLoader + " (" + mf_strResource + ")");
      m_abyteResource = f_abyteResource;
      m_bAnswered = true;
      if (mf_rLogger.transport) mf_rLogger.transport(this, "NOTIFY waiter for ResourcePacket #" + mf_iCount + " ?" + mf_iClassLoader + " (" + mf_strResource + ")");
      // notify wakes a single thread, so only one caller is expected to wait on getResult.
      notify();
    }
  }
  
  void setException(Exception f_rException) {
    synchronized (this) {
      if (mf_rLogger.transport) mf_rLogger.transport(this, "Set exception for ResourcePacket #" + mf_iCount + " ?" + mf_iClassLoader + " (" + mf_strResource + ")" + " to " + f_rException);
      m_rException = f_rException;
      // The result field is not cleared here, so if both answers arrive the exception wins in
      // getResult.
      m_bAnswered = true;
      if (mf_rLogger.transport) mf_rLogger.transport(this, "NOTIFY waiter for ResourcePacket #" + mf_iCount + " ?" + mf_iClassLoader + " (" + mf_strResource + ")");
      notify();
    }
  }
  
  byte[] getResult() throws InterruptedException, Exception {
    synchronized (this) {
      // The loop re-checks the flag after every wakeup, and it skips waiting entirely when the
      // answer came before the call.
      while (!m_bAnswered) {
        if (mf_rLogger.transport) mf_rLogger.transport(this, "WAIT for ResourcePacket result or exception #" + mf_iCount + " ?" + mf_iClassLoader + " (" + mf_strResource + ") ...");
        try {
          wait();
        }
        catch (InterruptedException rE) {
          if (mf_rLogger.transport) mf_rLogger.memorize(rE);
          throw rE;
        }
        if (mf_rLogger.transport) mf_rLogger.transport(this, "... finished waiting to ResourcePacket result or exception #" + mf_iCount + " ?" + mf_iClassLoader + " (" + mf_strResource + ")");
      }
    }
    if (mf_rLogger.transport) mf_rLogger.transport(this, "ResourcePacket  #" + mf_iCount + " ?" + mf_iClassLoader + " (" + mf_strResource + ")" + " results in " + (m_rException != null ? m_rException.toString() : "OK"));
    // A stored exception is rethrown as the same object and takes precedence over any stored
    // bytes.
    if (m_rException != null) throw m_rException;
    return m_abyteResource;
  }
  
  void send(Tube rTube) throws IOException {
    if (mf_rLogger.transport) mf_rLogger.transport(this, "WRITE ResourcePacket #" + mf_iCount + " ?" + mf_iClassLoader + " (" + mf_strResource + ") packet ...");
    // Only the pre-encoded bytes go on the wire; mf_strResource is used just for logging and
    // toString.
    rTube.writePacketResource(mf_iCount, mf_iClassLoader, mf_abyteResourceString);
    if (mf_rLogger.transport) mf_rLogger.transport(this, "... wrote ResourcePacket #" + mf_iCount + " ?" + mf_iClassLoader + " (" + mf_strResource + ") packet");
  }
  
  boolean isLike(Class f_rClass, int f_iCount) {
    // The class comparison is exact, so a subclass instance never matches.
    return getClass() == f_rClass && mf_iCount == f_iCount;
  }
  
  public String toString() {
    // The status shows only whether an answer arrived; an exception answer also prints "OK".
    return "ResourcePacket #" + mf_iCount + " ?" + mf_iClassLoader + " (" + mf_strResource + "): " + (m_bAnswered ? "OK" : "unanswered");
  }
}
