/*
 * Serves one peer request on its own thread. A subclass computes the result bytes in answer(), and
 * run wraps them in an AnswerPacket of the result kind with the request's number. If answer()
 * throws, the exception is marshalled into a packet of the exception kind instead. In either case,
 * the packet is appended to the shared Queues.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

/**
 * Serves one request of the peer on its own thread and queues the answer: the result, or the
 * exception that serving threw.
 */
abstract class AnswerThread extends Thread {
  final Logger mf_rLogger;
  final TransportContext mf_rTransportContext;
  private final Queues mf_rQueues;
  final int mf_iCount;
  private final byte mf_byteResult;
  private final byte mf_byteException;
  final boolean mf_bMarshalled;

  AnswerThread(TransportContext f_rTransportContext, Queues f_rQueues, String f_strName, int f_iCount, byte f_byteResult, byte f_byteException, boolean f_bMarshalled) {
    super(f_rTransportContext.mf_rThreadGroup, "" + f_rTransportContext.mf_strPrefix + "-" + f_strName + "#" + f_iCount);
    mf_rLogger = f_rTransportContext.mf_rLogger;
    mf_rTransportContext = f_rTransportContext;
    mf_rQueues = f_rQueues;
    mf_iCount = f_iCount;
    mf_byteResult = f_byteResult;
    mf_byteException = f_byteException;
    mf_bMarshalled = f_bMarshalled;
    if (mf_rLogger.call) mf_rLogger.memorize(this);
  }

  public void run() {
    if (mf_rLogger.call) mf_rLogger.call(this, "START");
    try {
      Packet rPacket;
      try {
        // answer() is called inside the try, so any exception it throws is turned into an
        // exception packet rather than escaping the thread.
        rPacket = new AnswerPacket(mf_rLogger, mf_byteResult, mf_iCount, answer());
      }
      catch (Exception rE) {
        if (mf_rLogger.call) mf_rLogger.call(this, rE);
        // mf_bMarshalled picks the exception's encoding; subclasses may override exceptionPacket.
        rPacket = exceptionPacket(Convert.exception2bytes_marshalled(rE, mf_bMarshalled));
      }
      mf_rQueues.append(rPacket);
    }
    finally {
      if (mf_rLogger.call) mf_rLogger.call(this, "END");
    }
  }

  /**
   * @return the bytes of the result record
   */
  abstract byte[] answer() throws Exception;

  Packet exceptionPacket(byte[] f_abyteException) {
    return new AnswerPacket(mf_rLogger, mf_byteException, mf_iCount, f_abyteException);
  }
}
