/*
 * Turns the serialized exception bytes from a resource-exception reply into an Exception object
 * and delivers it to the ResourcePacket that is waiting. If the conversion itself throws any
 * Exception, that failure is delivered instead, so the packet is answered either way and its
 * waiter is released.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;
import ixleNia.genControl.server.shell.protocol.Tube.ResourceExceptionData;

import java.io.IOException;

class ResourceExceptionThread extends Thread {
  private final Logger mf_rLogger;
  private final byte[] mf_abyteException;
  private final ResourcePacket mf_rResourcePacket;
  
  ResourceExceptionThread(TransportContext f_rTransportContext, ResourceExceptionData f_rData, ResourcePacket f_rResourcePacket) {
    super(f_rTransportContext.mf_rThreadGroup, "" + f_rTransportContext.mf_strPrefix + "-ResourceException#" + f_rResourcePacket.mf_iCount);
    mf_rLogger = f_rTransportContext.mf_rLogger;
    mf_abyteException = f_rData.mf_abyteException;
    mf_rResourcePacket = f_rResourcePacket;
    if (mf_rLogger.call) mf_rLogger.memorize(this);
  }
  
  public void run() {
    if (mf_rLogger.call) mf_rLogger.call(this, "START");
    try {
      work();
    } finally {
      if (mf_rLogger.call) mf_rLogger.call(this, "END");
    }
  }
  
  private void work() {
    try {
      if (mf_rLogger.call) mf_rLogger.call(this, "Convert bytes to exception - begin");
      Exception rException;
      try {
        rException = Convert.bytes2exception(mf_abyteException);
        if (mf_rLogger.call) mf_rLogger.memorize(rException);
      }
      catch (java.io.IOException rE) {
        if (mf_rLogger.call) mf_rLogger.memorize(rE);
        throw rE;
      }
      catch (ClassNotFoundException rE) {
        if (mf_rLogger.call) mf_rLogger.memorize(rE);
        throw rE;
      }
      finally {
        if (mf_rLogger.call) mf_rLogger.call(this, "Convert bytes to exception - end");
      }
      // On success, the decoded remote exception becomes the packet's answer.
      mf_rResourcePacket.setException(rException);
    }
    catch (Exception rE) {
      if (mf_rLogger.call) mf_rLogger.memorize(rE);
      if (mf_rLogger.call) mf_rLogger.call(this, rE);
      // Reached when the conversion fails; the conversion's own exception answers the packet, so
      // getResult does not wait forever.
      mf_rResourcePacket.setException(rE);
    }
  }
};
