package ixleNia.genControl.client.util.jini;

import java.util.HashMap;
import java.util.Map;

import net.jini.core.lookup.ServiceRegistrar;

/** Holds the Registrator instances by their service registrar, with synchronized access.
 */
class RegistratorMap {

    /** @param log The log we write to. */
    RegistratorMap(Log log) {
        this.log = log;
    }
    private final Log log;
    private final Map map = new HashMap(); // Access is synchronized on this object.

    /** Finish all the registrators in this RegistratorMap. */
    void _RegistratorMap() {
        // Each _Registrator() joins its thread without this lock held, so a thread ending on its
        // own at that moment can still remove() itself.
        Object[] registrators;
        synchronized (this) {
            registrators = this.map.values().toArray();
        }
        for (int i = 0; i < registrators.length; i++) {
            ((Registrator)registrators[i])._Registrator();
        }
    }

    /** Adds a Registrator to this map. */
    synchronized void put(ServiceRegistrar serviceRegistrar, Registrator registrator) {
        this.map.put(serviceRegistrar, registrator);
    }

    /** Removes the entry of the service registrar, but only if it still maps to the given Registrator. */
    synchronized void remove(ServiceRegistrar serviceRegistrar, Registrator registrator) {
        Registrator mapRegistrator = (Registrator)this.map.get(serviceRegistrar);
        // Compares identity, not equality, so only the registrator that put the entry can remove
        // it.
        if (mapRegistrator != registrator) {
            return;
        }
        this.map.remove(serviceRegistrar);
    }

    /** Finishes the Registrator of the service registrar, if there is one. */
    void discard(ServiceRegistrar serviceRegistrar) {
        Registrator registrator;
        synchronized (this) {
            registrator = (Registrator)this.map.get(serviceRegistrar);
        }
        if (registrator != null) {
            // The lock is not held while the registrator's thread ends, as it may call remove().
            registrator._Registrator();
        }
    }
}
