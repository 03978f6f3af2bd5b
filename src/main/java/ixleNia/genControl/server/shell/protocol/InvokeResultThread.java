package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.server.shell.protocol.Tube.InvokeResultData;

class InvokeResultThread extends ResultThread {
  private final ClassLoaderMap mf_rClassLoaderMap;
  private final byte[] mf_abyteResult;
  private final boolean mf_bMarshalled;

  InvokeResultThread(TransportContext f_rTransportContext, ClassLoaderMap f_rClassLoaderMap, InvokeResultData f_rData, InvokePacket f_rInvokePacket, boolean f_bMarshalled) {
    super(f_rTransportContext, "InvokeResult", f_rInvokePacket);
    mf_rClassLoaderMap = f_rClassLoaderMap;
    mf_abyteResult = f_rData.mf_abyteResult;
    mf_bMarshalled = f_bMarshalled;
  }

  Object result() throws Exception {
    // The result's classes are resolved with class loader 0, the same loader InvokeThread decodes
    // calls with. A failure becomes the request's exception.
    return mf_rTransportContext.mf_rConvert.bytes2object_marshalled(mf_abyteResult, mf_rClassLoaderMap.getClassLoader(0), mf_bMarshalled);
  }
}
