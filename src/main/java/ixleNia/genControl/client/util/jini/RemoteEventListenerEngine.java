package ixleNia.genControl.client.util.jini;

import java.io.IOException;
import java.rmi.MarshalledObject;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import net.jini.core.event.RemoteEvent;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.event.UnknownEventException;
import net.jini.core.lookup.ServiceID;

/** Receives the remote events of a service registrar. */
class RemoteEventListenerEngine implements RemoteEventListener {
    private final Log log;
    private final FinderDispatcher finderDispatcher;
    private final ServiceID serviceID;
    private final DeletionListener deletionListener;

    /** @param log The log we write to. */
    RemoteEventListenerEngine(Log log, FinderDispatcher finderDispatcher, ServiceID serviceID, DeletionListener deletionListener) throws RemoteException {
        this.log = log;
        this.finderDispatcher = finderDispatcher;
        this.serviceID = serviceID;
        this.deletionListener = deletionListener;
        // Exporting makes the registrar's callbacks reach notify(); the export has to be undone by
        // _RemoteEventListenerEngine(), or the object stays reachable through RMI.
        UnicastRemoteObject.exportObject(this);
    }

    /** Unexports this object from the RMI runtime. */
    void _RemoteEventListenerEngine() {
        try {
            // Unexport even if calls are pending.
            UnicastRemoteObject.unexportObject(this, true);
        } catch (NoSuchObjectException exception) {
            exception.printStackTrace();
        }
    }

    /** Registration object of the events for services that start to match. */
    static public final MarshalledObject NEW;
    /** Registration object of the events for matching services that changed. */
    static public final MarshalledObject CHANGED;
    /** Registration object of the events for services that stop to match. */
    static public final MarshalledObject DELETED;
    static {
        MarshalledObject newObject = null;
        MarshalledObject changedObject = null;
        MarshalledObject deletedObject = null;
        try {
            // MarshalledObject.equals compares the serialized bytes, so the copy sent back in an
            // event equals these constants.
            newObject = new MarshalledObject(new Integer(0));
            changedObject = new MarshalledObject(new Integer(1));
            deletedObject = new MarshalledObject(new Integer(2));
        } catch (IOException exception) {
            exception.printStackTrace();
            // Without these constants no event kind could be told apart, so the JVM exits.
            System.exit(-1);
        }
        NEW = newObject;
        CHANGED = changedObject;
        DELETED = deletedObject;
    }

    /** Called on events from the service registrar; informs the deletion listener of deletions
     and starts a new Finder for every event.
         @param event The event received. */
    public void notify(RemoteEvent event) throws UnknownEventException, RemoteException {
        this.log.out("Jini event " + this.serviceID);
        MarshalledObject registrationObject = event.getRegistrationObject();
        if (registrationObject.equals(NEW)) {
            this.log.out("NEW");
        } else if (registrationObject.equals(CHANGED)) {
            this.log.out("CHANGED");
        } else {
            this.log.out("DELETED");
            if (this.deletionListener != null) {
                this.deletionListener.notifyDeletion();
            }
        }
        // Whatever the type of event, look the services up again.
        this.finderDispatcher.spanFinder();
    }
}
