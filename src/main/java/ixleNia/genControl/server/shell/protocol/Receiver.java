/*
 * Runs a daemon thread that reads packets from one tube in an endless loop and dispatches each by
 * its type. A confirm packet passes its number to the queues, and every other packet first
 * triggers a plain confirm. Incoming requests are handled in one of two ways: a slot request is
 * answered inline, and run, resource, write and invoke requests each start their own worker
 * thread. Replies are matched to the waiting packet in the queues by class and count. The loop
 * only ends by an exception: an IOException is logged and reported to the bond, while an
 * InterruptedException is only logged.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;
import ixleNia.genControl.server.shell.protocol.Tube.ConfirmData;
import ixleNia.genControl.server.shell.protocol.Tube.Data;
import ixleNia.genControl.server.shell.protocol.Tube.InvokeData;
import ixleNia.genControl.server.shell.protocol.Tube.InvokeExceptionData;
import ixleNia.genControl.server.shell.protocol.Tube.InvokeResultData;
import ixleNia.genControl.server.shell.protocol.Tube.ResourceData;
import ixleNia.genControl.server.shell.protocol.Tube.ResourceExceptionData;
import ixleNia.genControl.server.shell.protocol.Tube.ResourceResultData;
import ixleNia.genControl.server.shell.protocol.Tube.RunData;
import ixleNia.genControl.server.shell.protocol.Tube.SlotData;
import ixleNia.genControl.server.shell.protocol.Tube.WriteData;
import ixleNia.genControl.server.shell.protocol.Tube.WriteExceptionData;
import ixleNia.genControl.server.shell.protocol.Tube.WriteResultData;

import java.io.IOException;

class Receiver extends Thread {
  private final TransportContext mf_rTransportContext;
  private final Logger mf_rLogger;
  private final Queues mf_rQueues;
  private final Tube mf_rTube;
  private final Bond mf_rBond;
  private final ClassLoaderMap mf_rClassLoaderMap;
  private final InputStreamMap mf_rInputStreamMap;
  private final Transport mf_rTransport;
  private final OutputStreamMap mf_rOutputStreamMap;
  
  Receiver(TransportContext f_rTransportContext, Queues f_rQueues, Tube  f_rTube, int f_iCount, Bond f_rBond, ClassLoaderMap f_rClassLoaderMap, InputStreamMap f_rInputStreamMap, OutputStreamMap f_rOutputStreamMap, Transport f_rTransport) {
    // The thread name joins prefix, count and socket address, so prefix "p" and count 2 give
    // "p-receiver#2(" plus the address and ")".
    super(f_rTransportContext.mf_rThreadGroup, "" + f_rTransportContext.mf_strPrefix + "-receiver#" + f_iCount + "(" + f_rTube.getSocketAddress() + ")");
    setPriority(f_rTransportContext.mf_iPriority);
    // As a daemon, this thread does not keep the JVM alive when it is blocked reading.
    setDaemon(true);
    mf_rTransportContext = f_rTransportContext;
    mf_rLogger = f_rTransportContext.mf_rLogger;
    mf_rQueues = f_rQueues;
    mf_rTube = f_rTube;
    mf_rBond = f_rBond;
    mf_rClassLoaderMap = f_rClassLoaderMap;
    mf_rInputStreamMap = f_rInputStreamMap;
    mf_rOutputStreamMap = f_rOutputStreamMap;
    mf_rTransport = f_rTransport;
    if (mf_rLogger.transport) mf_rLogger.memorize(this);
  }
  
  public void run() {
    if (mf_rLogger.transport) mf_rLogger.transport(this, "START");
    try {
      work();
    }
    finally {
      if (mf_rLogger.transport) mf_rLogger.transport(this, "END");
    }
  }
  
  private void work() {
    try {
      Data rData = null;
      do {
        // The "READ" line is skipped after a confirm packet unless confirm logging is on, so a
        // stream of confirms does not flood the log; on the first pass rData is null and the line
        // is always logged.
        if (mf_rLogger.transport && (rData == null || !(rData instanceof ConfirmData) || mf_rLogger.confirm)) mf_rLogger.transport(this, "READ next packet ...");
        rData = mf_rTube.readPacket();
        if (mf_rLogger.transport && (!(rData instanceof ConfirmData) || mf_rLogger.confirm)) mf_rLogger.transport(this, "... read next packet " + rData);
        // Confirm packets are consumed here and never reach the dispatch chain below.
        if (rData instanceof ConfirmData) mf_rQueues.confirm(((ConfirmData)rData).mf_iConfirm);
        else {
          // Any packet that is not a confirm calls the no-argument confirm before it is handled,
          // including an unknown one that then fails.
          mf_rQueues.confirm();
          if (rData instanceof SlotData) handleSlot((SlotData)rData);
          else if (rData instanceof RunData) handleRun((RunData)rData);
          else if (rData instanceof ResourceData) handleResource((ResourceData)rData);
          else if (rData instanceof ResourceResultData) handleResourceResult((ResourceResultData)rData);
          else if (rData instanceof ResourceExceptionData) handleResourceException((ResourceExceptionData)rData);
          else if (rData instanceof WriteData) handleWrite((WriteData)rData);
          else if (rData instanceof WriteResultData) handleWriteResult((WriteResultData)rData);
          else if (rData instanceof WriteExceptionData) handleWriteException((WriteExceptionData)rData);
          else if (rData instanceof InvokeData) handleInvoke((InvokeData)rData);
          else if (rData instanceof InvokeResultData) handleInvokeResult((InvokeResultData)rData);
          else if (rData instanceof InvokeExceptionData) handleInvokeException((InvokeExceptionData)rData);
          else {
            // An unknown packet type becomes an IOException, so it ends the loop through the same
            // bond path as a broken connection.
            String strEMessage = "Unexpected packet " + rData;
            if (mf_rLogger.transport) mf_rLogger.memorize(strEMessage);
            IOException rEIO = new IOException(strEMessage);
            if (mf_rLogger.transport) mf_rLogger.memorize(rEIO);
            throw rEIO;
          }
        }
      }
      while (true);
    } catch (IOException rE) {
      if (mf_rLogger.transport) mf_rLogger.transport(this, rE);
      // Only I/O failures reach the bond; the InterruptedException branch below stops the thread
      // without telling it.
      mf_rBond.handleIOException();
    } catch (InterruptedException rE) {
      if (mf_rLogger.transport) mf_rLogger.transport(this, rE);
    }
  }
  
  private void handleSlot(SlotData f_rData) {
    if (mf_rLogger.call) mf_rLogger.call(this, "handleSlot (" + f_rData + ")");
    int iSlot = mf_rTransportContext.mf_rSlotsEngine.getSlot();
    // Under protocol 1 no per-slot streams are created; under any other value, an input and an
    // output stream are registered for the new slot before the reply is queued.
    if (mf_rTube.mf_byteProtocol != 1) {
      mf_rInputStreamMap.createSlotInputStream(iSlot);
      mf_rOutputStreamMap.createSlotOutputStream(iSlot);
    }
    // The allocated slot number goes back to the peer as a queued result packet.
    SlotResultPacket rSlotResultPacket = new SlotResultPacket(mf_rLogger, iSlot);
    mf_rQueues.append(rSlotResultPacket);
  }
  
  private void handleRun(RunData f_rData) {
    if (mf_rLogger.call) mf_rLogger.call(this, "handleRun (" + f_rData + ")");
    // The protocol byte turns into two flags: level 3 or higher enables the first, and level 4 or
    // higher enables the second.
    RunThread rRunThread = new RunThread(mf_rTransportContext, mf_rQueues, f_rData, mf_rClassLoaderMap, mf_rInputStreamMap, mf_rOutputStreamMap, mf_rTransport, mf_rTube.mf_byteProtocol >= 3, mf_rTube.mf_byteProtocol >= 4);
    rRunThread.start();
  }
  
  private void handleResource(ResourceData f_rData) {
    if (mf_rLogger.call) mf_rLogger.call(this, "handleResource (" + f_rData + ")");
    // The request runs on its own thread, so this loop goes straight back to reading.
    ResourceThread rResourceThread = new ResourceThread(mf_rTransportContext, mf_rQueues, f_rData, mf_rClassLoaderMap);
    rResourceThread.start();
  }
  
  private void handleResourceResult(ResourceResultData f_rData) {
    if (mf_rLogger.call) mf_rLogger.call(this, "handleResourceResult (" + f_rData + ")");
    // The reply is matched by packet class plus count to the ResourcePacket that is waiting; the
    // bytes are set directly, which wakes its waiter.
    ResourcePacket rResourcePacket = (ResourcePacket)mf_rQueues.getWaitingPacket(ResourcePacket.class, f_rData.mf_iCount);
    rResourcePacket.setResult(f_rData.mf_abyteResource);
  }
  
  private void handleResourceException(ResourceExceptionData f_rData) {
    if (mf_rLogger.call) mf_rLogger.call(this, "handleResourceException (" + f_rData + ")");
    // The exception bytes are turned into an exception on a separate thread, so the receiver loop
    // does not block on that conversion.
    ResourcePacket rResourcePacket = (ResourcePacket)mf_rQueues.getWaitingPacket(ResourcePacket.class, f_rData.mf_iCount);
    ResourceExceptionThread rResourceExceptionThread = new ResourceExceptionThread(mf_rTransportContext, f_rData, rResourcePacket);
    rResourceExceptionThread.start();
  }
  
  private void handleWrite(WriteData f_rData) {
    if (mf_rLogger.call) mf_rLogger.call(this, "handleWrite (" + f_rData + ")");
    WriteThread rWriteThread = new WriteThread(mf_rTransportContext, mf_rQueues, f_rData, mf_rInputStreamMap);
    rWriteThread.start();
  }
  
  private void handleWriteResult(WriteResultData f_rData) {
    if (mf_rLogger.call) mf_rLogger.call(this, "handleWriteResult (" + f_rData + ")");
    // A write result carries no payload, so the matched packet is only marked as answered.
    WritePacket rWritePacket = (WritePacket)mf_rQueues.getWaitingPacket(WritePacket.class, f_rData.mf_iCount);
    rWritePacket.setResult();
  }
  
  private void handleWriteException(WriteExceptionData f_rData) {
    if (mf_rLogger.call) mf_rLogger.call(this, "handleWriteException (" + f_rData + ")");
    // As with resource exceptions, the exception is delivered to the matched WritePacket from its
    // own thread.
    WritePacket rWritePacket = (WritePacket)mf_rQueues.getWaitingPacket(WritePacket.class, f_rData.mf_iCount);
    WriteExceptionThread rWriteExceptionThread = new WriteExceptionThread(mf_rTransportContext, f_rData, rWritePacket);
    rWriteExceptionThread.start();
  }
  
  private void handleInvoke(InvokeData f_rData) {
    if (mf_rLogger.call) mf_rLogger.call(this, "handleInvoke (" + f_rData + ")");
    // Invoke requests get only the level-4 flag; the level-3 flag is used for runs alone.
    InvokeThread rInvokeThread = new InvokeThread(mf_rTransportContext, mf_rQueues, f_rData, mf_rClassLoaderMap, mf_rTube.mf_byteProtocol >= 4);
    rInvokeThread.start();
  }
  
  private void handleInvokeResult(InvokeResultData f_rData) throws IOException {
    if (mf_rLogger.call) mf_rLogger.call(this, "handleInvokeResult (" + f_rData + ")");
    // The reply is processed on its own thread, which is given the class loader map and the
    // matched InvokePacket.
    InvokePacket rInvokePacket = (InvokePacket)mf_rQueues.getWaitingPacket(InvokePacket.class, f_rData.mf_iCount);
    InvokeResultThread rInvokeResultThread = new InvokeResultThread(mf_rTransportContext, mf_rClassLoaderMap, f_rData, rInvokePacket, mf_rTube.mf_byteProtocol >= 4);
    rInvokeResultThread.start();
  }
  
  private void handleInvokeException(InvokeExceptionData f_rData) throws IOException {
    if (mf_rLogger.call) mf_rLogger.call(this, "handleInvokeException (" + f_rData + ")");
    // The reply is matched the same way as an invoke result, but it is handed to the exception
    // thread.
    InvokePacket rInvokePacket = (InvokePacket)mf_rQueues.getWaitingPacket(InvokePacket.class, f_rData.mf_iCount);
    InvokeExceptionThread rInvokeExceptionThread = new InvokeExceptionThread(mf_rTransportContext, mf_rClassLoaderMap, f_rData, rInvokePacket, mf_rTube.mf_byteProtocol >= 4);
    rInvokeExceptionThread.start();
  }
}
