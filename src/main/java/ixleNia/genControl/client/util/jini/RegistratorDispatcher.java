package ixleNia.genControl.client.util.jini;

import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceRegistrar;

/** For calling back to the owner of the registrators. */
interface RegistratorDispatcher {

    /** Starts a new registrator for the service registrar. */
    public void spanRegistrator(final ServiceRegistrar serviceRegistrar);

    /** Sets the ServiceID of a ServiceItem for further registrations.
     Returns false if the ServiceID cannot be used. */
    public boolean setServiceID(ServiceID serviceID);
}
