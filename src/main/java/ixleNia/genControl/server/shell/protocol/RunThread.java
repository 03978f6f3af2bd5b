package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.server.shell.protocol.Tube.RunData;
import ixleNia.genControl.server.slots.RobletDescription;

import org.roblet.Roblet;

/**
 * Runs the peer's roblet, whose classes come from the peer's class loader the request names.
 */
class RunThread extends AnswerThread {
  private final RunData mf_rData;
  private final ClassLoaderMap mf_rClassLoaderMap;
  private final InputStreamMap mf_rInputStreamMap;
  private final OutputStreamMap mf_rOutputStreamMap;
  private final Transport mf_rTransport;
  private final boolean mf_bUseSerial;

  RunThread(TransportContext f_rTransportContext, Queues f_rQueues, RunData f_rData, ClassLoaderMap f_rClassLoaderMap, InputStreamMap f_rInputStreamMap, OutputStreamMap f_rOutputStreamMap, Transport f_rTransport, boolean f_bUseSerial, boolean f_bMarshalled) {
    super(f_rTransportContext, f_rQueues, "Run", f_rData.mf_iCount, Tube.RUN_RESULT, Tube.RUN_EXCEPTION, f_bMarshalled);
    mf_rData = f_rData;
    mf_rClassLoaderMap = f_rClassLoaderMap;
    mf_rInputStreamMap = f_rInputStreamMap;
    mf_rOutputStreamMap = f_rOutputStreamMap;
    mf_rTransport = f_rTransport;
    mf_bUseSerial = f_bUseSerial;
  }

  byte[] answer() throws Exception {
    int iSlot = mf_rData.mf_iSlot;
    // The loader is the one the request names, made on first use; different numbers give different
    // loaders.
    ClassLoader rClassLoader = mf_rClassLoaderMap.getClassLoader(mf_rData.mf_iClassLoader);
    // The roblet itself is always read plain (false); only the result follows the marshalled
    // setting.
    Roblet rRoblet = (Roblet)mf_rTransportContext.mf_rConvert.bytes2object_marshalled(mf_rData.mf_abyteRoblet, rClassLoader, false);
    // The stream maps give null for a slot without a stream. Host and port come from the
    // connection, not from the peer's record.
    Object rResult = mf_rTransportContext.mf_rSlotsEngine.run(new RobletDescription(iSlot, rRoblet), mf_rInputStreamMap.getSlotInputStream(iSlot), mf_rOutputStreamMap.getSlotOutputStream(iSlot), mf_rTransport, mf_rData.mf_strHostname, mf_rData.mf_iPort, mf_bUseSerial);
    return Convert.object2bytes_marshalled(rResult, mf_bMarshalled);
  }
}
