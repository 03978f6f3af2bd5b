package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.server.shell.protocol.Tube.ResourceData;

/**
 * Answers the peer's request for a resource of one of this side's class loaders.
 */
class ResourceThread extends AnswerThread {
  private final ResourceData mf_rData;
  private final ClassLoaderMap mf_rClassLoaderMap;

  ResourceThread(TransportContext f_rTransportContext, Queues f_rQueues, ResourceData f_rData, ClassLoaderMap f_rClassLoaderMap) {
    // false: the resource goes out as its raw bytes, not serialized.
    super(f_rTransportContext, f_rQueues, "Resource", f_rData.mf_iCount, Tube.RESOURCE_RESULT, Tube.RESOURCE_EXCEPTION, false);
    mf_rData = f_rData;
    mf_rClassLoaderMap = f_rClassLoaderMap;
  }

  byte[] answer() throws Exception {
    // The name is decoded as UTF-8. Any class loader number other than 0 fails in
    // getResourceBytes.
    return mf_rClassLoaderMap.getResourceBytes(mf_rData.mf_iClassLoader, Convert.bytes2str(mf_rData.mf_abyteName));
  }
}
