package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.client.server.Invoke;
import ixleNia.genControl.server.shell.protocol.Tube.InvokeData;

/**
 * Calls the object a roblet offers to the peer; the call's classes come from the peer's own class
 * loader (number 0).
 */
class InvokeThread extends AnswerThread {
  private final InvokeData mf_rData;
  private final ClassLoaderMap mf_rClassLoaderMap;

  InvokeThread(TransportContext f_rTransportContext, Queues f_rQueues, InvokeData f_rData, ClassLoaderMap f_rClassLoaderMap, boolean f_bMarshalled) {
    super(f_rTransportContext, f_rQueues, "Invoke", f_rData.mf_iCount, Tube.INVOKE_RESULT, Tube.INVOKE_EXCEPTION, f_bMarshalled);
    mf_rData = f_rData;
    mf_rClassLoaderMap = f_rClassLoaderMap;
  }

  byte[] answer() throws Exception {
    // The call is decoded with loader 0, run on the slot's object, and its result serialized. A
    // result that cannot be serialized fails only after the call has run.
    Invoke rInvoke = (Invoke)mf_rTransportContext.mf_rConvert.bytes2object_marshalled(mf_rData.mf_abyteInvoke, mf_rClassLoaderMap.getClassLoader(0), mf_bMarshalled);
    Object rResult = mf_rTransportContext.mf_rSlotsEngine.invoke(mf_rData.mf_iSlot, mf_rData.mf_iEngine, rInvoke);
    return Convert.object2bytes_marshalled(rResult, mf_bMarshalled);
  }
}
