/*
 * Handles the peer's write for a slot. answer() finds the slot's input stream and appends the
 * bytes, then answers with no value. A failure goes back as a write exception packet with the same
 * count.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.server.shell.protocol.Tube.WriteData;

import java.io.IOException;

/**
 * Puts the peer's bytes into the input stream of a slot.
 */
class WriteThread extends AnswerThread {
  private final WriteData mf_rData;
  private final InputStreamMap mf_rInputStreamMap;

  WriteThread(TransportContext f_rTransportContext, Queues f_rQueues, WriteData f_rData, InputStreamMap f_rInputStreamMap) {
    super(f_rTransportContext, f_rQueues, "Write", f_rData.mf_iCount, Tube.WRITE_RESULT, Tube.WRITE_EXCEPTION, false);
    mf_rData = f_rData;
    mf_rInputStreamMap = f_rInputStreamMap;
  }

  byte[] answer() throws Exception {
    InputStreamMap.SlotInputStream rSlotInputStream = mf_rInputStreamMap.getSlotInputStream(mf_rData.mf_iSlot);
    // An unknown slot fails the write with an IOException, so the bytes are not silently dropped.
    if (rSlotInputStream == null) throw new IOException("No input stream for slot @" + mf_rData.mf_iSlot);
    rSlotInputStream.append(mf_rData.mf_abyteBuffer);
    return null;
  }

  Packet exceptionPacket(byte[] f_abyteException) {
    return new WriteExceptionPacket(mf_rLogger, mf_iCount, f_abyteException);
  }
}
