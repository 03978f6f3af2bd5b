package ixleNia.genControl.client.util.jini;

import java.rmi.RemoteException;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.event.EventRegistration;
import net.jini.core.lease.Lease;
import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceRegistration;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.LookupDiscovery;

/** Registers and keeps registered a service in a service registrar, and subscribes to events
 for the services described by a template.
 */
class Registrator extends Thread implements FinderDispatcher {

    private final ThreadGroup threadGroup; // The thread group of this thread.
    private final int priority; // The priority of this thread.
    private final Log log; // The log where messages are written.

    /** @param threadGroup The thread group of this thread.
     @param priority The priority of this thread.
     @param log The log where messages are written.
     @param registratorMap The map of Registrator instances, using the service registrar as key and
     the Registrator instance as value. This registrator puts itself into it.
    @param serviceItem The ServiceItem describing the service, or null.
     @param serviceTemplate The ServiceTemplate describing the service(s) the service wants to use, or null.
     @param serviceRegistrar The proxy of the service registrar the service wants to register in.
     @param occupantManager Passed on to the Finder instances.
     @param registratorDispatcher Receives the ServiceID and is asked to start a new registrator
     when the ServiceID is not usable.
     @param lookupDiscovery The LookupDiscovery instance that delivered serviceRegistrar.
     @param deletionListener Is notified when a matching service is deleted; may be null.
    @exception RemoteException Communication error. */
    Registrator(
            ThreadGroup threadGroup,
            int priority,
            Log log,
            RegistratorMap registratorMap,
            ServiceItem serviceItem,
            ServiceTemplate serviceTemplate,
            ServiceRegistrar serviceRegistrar,
            OccupantManager occupantManager,
            RegistratorDispatcher registratorDispatcher,
            LookupDiscovery lookupDiscovery,
            DeletionListener deletionListener
    ) throws RemoteException {
        // The counter is static and unsynchronized, so two registrators built at the same time may
        // get the same number in their thread names; the registrar's ServiceID is fetched remotely
        // here and can throw RemoteException.
        super(threadGroup, "Jini registrator (" + ++counter + ") " + serviceRegistrar.getServiceID());
        this.setPriority(priority);
        // A daemon thread, so a registrator that is still renewing leases never keeps the JVM
        // alive.
        this.setDaemon(true);
        this.threadGroup = threadGroup;
        this.priority = priority;
        this.log = log;
        this.registratorMap = registratorMap;
        this.serviceItem = serviceItem;
        this.serviceTemplate = serviceTemplate;
        this.serviceRegistrar = serviceRegistrar;
        this.occupantManager = occupantManager;
        this.registratorDispatcher = registratorDispatcher;
        this.lookupDiscovery = lookupDiscovery;
        // Without a template there are no event subscriptions, so no listener is exported and
        // remoteEventListenerEngine stays null; every later use checks serviceTemplate first.
        if (this.serviceTemplate != null) {
            this.remoteEventListenerEngine = new RemoteEventListenerEngine(this.log, this, this.serviceRegistrar.getServiceID(), deletionListener);
        } else {
            this.remoteEventListenerEngine = null;
        }
        // The map entry is put before the thread starts, so run() can always find and remove its
        // own entry, even if it ends at once.
        this.registratorMap.put(this.serviceRegistrar, this);
        this.start();
    }
    private static int counter = 0; // For naming the thread.
    private final RegistratorMap registratorMap; // The registratorMap in which we are registered.
    private final ServiceItem serviceItem; // The ServiceItem describing this service, or null.
    private final ServiceTemplate serviceTemplate; // The services wanted, or null.
    private final ServiceRegistrar serviceRegistrar; // The service registrar service proxy.
    private final OccupantManager occupantManager; // Utilities.
    private final RegistratorDispatcher registratorDispatcher; // To send the ServiceID.
    private final LookupDiscovery lookupDiscovery; // The LookupDiscovery instance that delivered serviceRegistrar, so we may discard the lookup service when this thread ends.
    private final RemoteEventListenerEngine remoteEventListenerEngine; // Receives the events; null without a template.
    private boolean finished = false; // Flags that the thread has been stopped from outside.

    /** Stops this registrator and waits for its thread to end. */
    void _Registrator() {
        // Interrupting ends the wait in runRenewal with InterruptedException, which makes
        // runLeasing cancel all leases before run() returns.
        interrupt();
        out("finish");
        // Set before join(), so the finally block in run() sees it and leaves the cleanup to this
        // method. Because the flag is neither volatile nor synchronized, run() may still see false
        // and clean up itself; clean then tells this method to skip the unexport.
        finished = true;
        try {
            join(); // To clean other objects only after this thread has died.
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // If the thread didn't remove these we do that here.
        if ((clean == false) && (serviceTemplate != null)) {
            this.remoteEventListenerEngine._RemoteEventListenerEngine();
        }
    }

    /** Creates a Finder to ask for further services. */
    public void spanFinder() {
        // Every Finder is a new thread; each event and each start of leasing spawns one.
        new Finder(
                this.threadGroup,
                this.priority,
                this.log,
                this.serviceRegistrar,
                this.serviceTemplate,
                this.occupantManager,
                this
        ).start();
    }
    /**
     * Written by this thread before it dies and read after join(), so join() makes the value
     * visible here.
     */
    private boolean clean = false; // True after this thread has cleaned its objects. Only needed when finished is false.
    /**
     * Each lease is asked for 120000 ms, that is two minutes, and renewed to this length every
     * time.
     */
    private static final int leaseMilliseconds = 120000; // Milliseconds of JINI lease.

    /** Main run method. */
    public void run() {
        this.out("begin");
        try {
            {
                LookupLocator locator;
                try {
                    // The locator is fetched only to be logged; if the registrar cannot be
                    // reached, the thread ends without registering.
                    locator = this.serviceRegistrar.getLocator();
                } catch (RemoteException exception) {
                    out("Error getting Lookup locator: " + exception);
                    return;
                }
                this.out(locator);
                this.runInner();
            }
        } catch (ThreadDeath exception) {
            this.log.out(exception);
        } finally {
            // Only clean here if not stopped from outside; otherwise _Registrator() does it.
            if (this.finished == false) {
                // Removes the entry only if it still maps to this registrator, so a replacement
                // registrator put for the same registrar is not removed.
                this.registratorMap.remove(this.serviceRegistrar, this);
                if (this.serviceTemplate != null) {
                    this.remoteEventListenerEngine._RemoteEventListenerEngine();
                }
                this.clean = true;
                // Discarding makes LookupDiscovery forget the registrar, so a later discovery of
                // it can start a fresh registrator.
                this.lookupDiscovery.discard(this.serviceRegistrar);
            }
        }
        this.out("ended");
    }

    /** Main run method body. */
    private void runInner() {
        this.out("Registering Services - begin");
        ServiceRegistration serviceRegistration;
        EventRegistration newEventRegistration;
        EventRegistration changedEventRegistration;
        EventRegistration deletedEventRegistration;
        try {
            // Register the service, if any.
            if (this.serviceItem != null) {
                serviceRegistration = this.serviceRegistrar.register(this.serviceItem, leaseMilliseconds);
                ServiceID serviceID = serviceRegistration.getServiceID();
                this.out(serviceID);
                // If the owner refuses the ID, the registration is cancelled and a new registrator
                // is requested; this thread then ends without leasing, and the new one puts itself
                // into the map under the same registrar.
                if (this.registratorDispatcher.setServiceID(serviceID) == false) { // Let its owner use it.
                    this.out("The service ID is not usable.");
                    try {
                        serviceRegistration.getLease().cancel();
                    } catch (UnknownLeaseException exception) {
                        this.out(exception);
                    } catch (RemoteException exception) {
                        this.out(exception);
                    }
                    this.out("Starting new registrator.");
                    this.registratorDispatcher.spanRegistrator(this.serviceRegistrar);
                    return;
                }
            } else {
                serviceRegistration = null;
            }
            // Subscribe to the events for the wanted services.
            if (this.serviceTemplate != null) {
                // Three subscriptions with the same template differ only in the transition and in
                // the registration object, which notify() uses to tell the event kinds apart.
                newEventRegistration = this.serviceRegistrar.notify(this.serviceTemplate, ServiceRegistrar.TRANSITION_NOMATCH_MATCH, this.remoteEventListenerEngine, RemoteEventListenerEngine.NEW, leaseMilliseconds);
                changedEventRegistration = this.serviceRegistrar.notify(this.serviceTemplate, ServiceRegistrar.TRANSITION_MATCH_MATCH, this.remoteEventListenerEngine, RemoteEventListenerEngine.CHANGED, leaseMilliseconds);
                deletedEventRegistration = this.serviceRegistrar.notify(this.serviceTemplate, ServiceRegistrar.TRANSITION_MATCH_NOMATCH, this.remoteEventListenerEngine, RemoteEventListenerEngine.DELETED, leaseMilliseconds);
            } else {
                newEventRegistration = null;
                changedEventRegistration = null;
                deletedEventRegistration = null;
            }
        } catch (RemoteException exception) {
            // A failure here can leave earlier leases of this pass, such as the service lease,
            // unrenewed; they run out by themselves after at most 120000 ms.
            this.out("Error registering: " + exception);
            return;
        }
        this.out("Registering Services - end");
        if (this.serviceTemplate != null) {
            // The Finder starts only after the subscriptions are in place, so a service that
            // appears between the lookup and the subscription still produces an event.
            this.spanFinder(); // Look up the services already there.
        }
        this.runLeasing(serviceRegistration, newEventRegistration, changedEventRegistration, deletedEventRegistration); // Keep track of the leases.
    }

    /** Have all leases renewed. */
    private void runLeasing(ServiceRegistration serviceRegistration, EventRegistration newEventRegistration, EventRegistration changedEventRegistration, EventRegistration deletedEventRegistration) {
        Lease serviceLease;
        if (serviceRegistration != null) {
            serviceLease = serviceRegistration.getLease();
            this.out("Lease " + serviceLease + " received");
        } else {
            serviceLease = null;
        }
        Lease newLease;
        if (newEventRegistration != null) {
            newLease = newEventRegistration.getLease();
            this.out("Lease " + newLease + " received");
        } else {
            newLease = null;
        }
        Lease changedLease;
        if (changedEventRegistration != null) {
            changedLease = changedEventRegistration.getLease();
            this.out("Lease " + changedLease + " received");
        } else {
            changedLease = null;
        }
        Lease deletedLease;
        if (deletedEventRegistration != null) {
            deletedLease = deletedEventRegistration.getLease();
            this.out("Lease " + deletedLease + " received");
        } else {
            deletedLease = null;
        }
        try {
            // Block in this call periodically renewing the leases until a renewal fails.
            this.runRenewal(serviceLease, newLease, changedLease, deletedLease);
        } catch (InterruptedException exception) {
            // Interrupted from outside: give up the leases.
            this.out("Interruption: Cancel leases");
            if (serviceLease != null) {
                this.cancel(serviceLease);
            }
            if (newLease != null) {
                this.cancel(newLease);
            }
            if (changedLease != null) {
                this.cancel(changedLease);
            }
            if (deletedLease != null) {
                this.cancel(deletedLease);
            }
            this.out("Interruption: Leases cancelled");
        }
    }
    /**
     * Renewal comes when two thirds of the time left has passed; with 120000 ms left the wait is
     * 80000 ms.
     */
    private static final int renewalRatio = 3; // Leases are renewed after (renewalRatio - 1) / renewalRatio of their remaining time.

    /** Block periodically renewing the leases until a renewal fails. */
    private void runRenewal(Lease serviceLease, Lease newLease, Lease changedLease, Lease deletedLease) throws InterruptedException {
        do {
            // Time left for renewing.
            long serviceTimeLeft;
            if (serviceLease != null) {
                serviceTimeLeft = serviceLease.getExpiration() - System.currentTimeMillis();
                this.out("Lease " + serviceLease + " expires in " + serviceTimeLeft + " milliseconds");
            } else {
                // An absent lease counts as a full lease time, so it never shortens the wait below
                // what the real leases need.
                serviceTimeLeft = leaseMilliseconds;
            }
            long newTimeLeft;
            if (newLease != null) {
                newTimeLeft = newLease.getExpiration() - System.currentTimeMillis();
                this.out("Lease " + newLease + " expires in " + newTimeLeft + " milliseconds");
            } else {
                newTimeLeft = leaseMilliseconds;
            }
            long changedTimeLeft;
            if (changedLease != null) {
                changedTimeLeft = changedLease.getExpiration() - System.currentTimeMillis();
                this.out("Lease " + changedLease + " expires in " + changedTimeLeft + " milliseconds");
            } else {
                changedTimeLeft = leaseMilliseconds;
            }
            long deletedTimeLeft;
            if (deletedLease != null) {
                deletedTimeLeft = deletedLease.getExpiration() - System.currentTimeMillis();
                this.out("Lease " + deletedLease + " expires in " + deletedTimeLeft + " milliseconds");
            } else {
                deletedTimeLeft = leaseMilliseconds;
            }
            // Time left to renewal.
            int serviceRenewInterval = (int) (serviceTimeLeft * (renewalRatio - 1) / renewalRatio);
            int newRenewInterval = (int) (newTimeLeft * (renewalRatio - 1) / renewalRatio);
            int changedRenewInterval = (int) (changedTimeLeft * (renewalRatio - 1) / renewalRatio);
            int deletedRenewInterval = (int) (deletedTimeLeft * (renewalRatio - 1) / renewalRatio);
            // Which to wait for?
            int waitTime = serviceRenewInterval;
            if (newRenewInterval < waitTime) {
                waitTime = newRenewInterval;
            }
            if (changedRenewInterval < waitTime) {
                waitTime = changedRenewInterval;
            }
            if (deletedRenewInterval < waitTime) {
                waitTime = deletedRenewInterval;
            }
            // Wait for it.
            this.out("Leases will be renewed in " + waitTime + " milliseconds");
            synchronized (this) {
                this.out("wait " + waitTime);
                // At least 1 ms, as a waitTime of 0 would wait with no timeout and a negative one throws.
                this.wait(Math.max(waitTime, 1));
            }
            // Renew the lease or finish the registration.
            if (serviceLease != null) {
                // A single failed renewal ends the whole loop; the other leases are then neither
                // renewed nor cancelled and simply run out.
                if (this.renew(serviceLease) == false) {
                    return;
                }
            }
            if (newLease != null) {
                if (this.renew(newLease) == false) {
                    return;
                }
            }
            if (changedLease != null) {
                if (this.renew(changedLease) == false) {
                    return;
                }
            }
            if (deletedLease != null) {
                if (this.renew(deletedLease) == false) {
                    return;
                }
            }
        } while (true);
    }

    /** Renew the lease.
     @return false if the lease could not be renewed. */
    private boolean renew(Lease lease) {
        try {
            // The registrar may grant a shorter time than asked for; the next pass reads
            // getExpiration(), so it copes with that.
            lease.renew(leaseMilliseconds);
            this.out("Lease " + lease + " renewed");
            return true;
        } catch (UnknownLeaseException exception) {
            // Lease expired.
            this.out("Lease " + lease + " expired");
            return false;
        } catch (RemoteException exception) {
            this.out(exception);
            return false;
        } catch (LeaseDeniedException exception) {
            this.out(exception);
            return false;
        }
    }

    /** @param lease The lease to have cancelled. */
    private void cancel(Lease lease) {
        try {
            lease.cancel();
            this.out("Lease " + lease + " cancelled");
        } catch (RemoteException exception) {
            this.out(exception);
        } catch (UnknownLeaseException exception) {
            this.out(exception);
        }
    }

    /** Log an object as a message.
     *  @param object The object of which the value String we log. */
    private void out(Object object) {
        this.log.out(object);
    }
}
