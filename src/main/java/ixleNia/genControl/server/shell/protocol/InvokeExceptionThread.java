package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.server.shell.protocol.Tube.InvokeExceptionData;

class InvokeExceptionThread extends ResultThread {
  private final ClassLoaderMap mf_rClassLoaderMap;
  private final byte[] mf_abyteException;
  private final boolean mf_bMarshalled;

  InvokeExceptionThread(TransportContext f_rTransportContext, ClassLoaderMap f_rClassLoaderMap, InvokeExceptionData f_rData, InvokePacket f_rInvokePacket, boolean f_bMarshalled) {
    super(f_rTransportContext, "InvokeException", f_rInvokePacket);
    mf_rClassLoaderMap = f_rClassLoaderMap;
    mf_abyteException = f_rData.mf_abyteException;
    mf_bMarshalled = f_bMarshalled;
  }

  Object result() throws Exception {
    // The peer's exception is decoded with class loader 0 and thrown, so ResultThread.run hands it
    // to the waiting request. A decoding failure is handed on the same way.
    throw (Exception)mf_rTransportContext.mf_rConvert.bytes2object_marshalled(mf_abyteException, mf_rClassLoaderMap.getClassLoader(0), mf_bMarshalled);
  }
}
