package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

/**
 * Hands the peer's answer to the request waiting for it, on its own thread, since turning the
 * answer into an object may load classes from the peer.
 */
abstract class ResultThread extends Thread {
  final Logger mf_rLogger;
  final TransportContext mf_rTransportContext;
  private final RequestPacket mf_rRequestPacket;

  ResultThread(TransportContext f_rTransportContext, String f_strName, RequestPacket f_rRequestPacket) {
    // The thread is named after the prefix, kind and request number, such as "X-InvokeResult#7"
    // for prefix "X".
    super(f_rTransportContext.mf_rThreadGroup, "" + f_rTransportContext.mf_strPrefix + "-" + f_strName + "#" + f_rRequestPacket.mf_iCount);
    mf_rLogger = f_rTransportContext.mf_rLogger;
    mf_rTransportContext = f_rTransportContext;
    mf_rRequestPacket = f_rRequestPacket;
    if (mf_rLogger.call) mf_rLogger.memorize(this);
  }

  public void run() {
    if (mf_rLogger.call) mf_rLogger.call(this, "START");
    try {
      // Any Exception from result(), whether the peer's own or a failure to decode, reaches the
      // waiting caller through setException.
      mf_rRequestPacket.setResult(result());
    }
    catch (Exception rE) {
      if (mf_rLogger.call) mf_rLogger.call(this, rE);
      mf_rRequestPacket.setException(rE);
    }
    finally {
      if (mf_rLogger.call) mf_rLogger.call(this, "END");
    }
  }

  /**
   * @return the result of the request
   * @throws Exception the exception the peer answered, or the failure to read the answer
   */
  abstract Object result() throws Exception;
}
