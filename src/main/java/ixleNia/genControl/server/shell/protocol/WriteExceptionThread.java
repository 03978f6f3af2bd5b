/*
 * Carries the peer's failure answer to a write: the exception bytes taken from the data are
 * rebuilt into an exception and thrown by result().
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.server.shell.protocol.Tube.WriteExceptionData;

class WriteExceptionThread extends ResultThread {
  private final byte[] mf_abyteException;

  WriteExceptionThread(TransportContext f_rTransportContext, WriteExceptionData f_rData, WritePacket f_rWritePacket) {
    super(f_rTransportContext, "WriteException", f_rWritePacket);
    mf_abyteException = f_rData.mf_abyteException;
  }

  Object result() throws Exception {
    throw Convert.bytes2exception(mf_abyteException);
  }
}
