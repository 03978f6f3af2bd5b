package ixleNia.genControl.server.shell.connect;

import ixleNia.genControl.Logger;
import ixleNia.genControl.server.shell.protocol.Bond;
import ixleNia.genControl.server.shell.protocol.Transport;
import ixleNia.genControl.server.shell.protocol.TransportContext;

/**
 * Disconnects a failed bond from its transport on a thread of its own, so that the thread which
 * saw the failure does not wait for the transport.
 */
public class DisconnectThread extends Thread {
  private final Logger mf_rLogger;
  private final Transport mf_rTransport;
  private final Bond mf_rBond;

  public DisconnectThread(TransportContext f_rTransportContext, int f_iCount, Transport f_rTransport, Bond f_rBond) {
    // Named like prefix-disconnect#3, with the count given by the caller.
    super(f_rTransportContext.mf_rThreadGroup, "" + f_rTransportContext.mf_strPrefix + "-disconnect#" + f_iCount);
    // Daemon, so a disconnect still waiting never keeps the JVM from exiting.
    setDaemon(true);
    mf_rLogger = f_rTransportContext.mf_rLogger;
    mf_rTransport = f_rTransport;
    mf_rBond = f_rBond;
    // Logged at construction, so the thread's entry comes before its START.
    if (mf_rLogger.connect) mf_rLogger.memorize(this);
  }

  public void run() {
    if (mf_rLogger.connect) mf_rLogger.connect(this, "START");
    try {
      mf_rTransport.disconnect(mf_rBond);
    }
    catch (InterruptedException rE) {
      // An interrupt ends the wait. It is logged, not rethrown, and the thread's interrupt flag
      // stays cleared.
      if (mf_rLogger.connect) mf_rLogger.connect(this, rE);
    }
    finally {
      if (mf_rLogger.connect) mf_rLogger.connect(this, "END");
    }
  }
}
