/*
 * Forwards calls on a RemoteEventListener over RMI: notify sends its event through the RemoteRef
 * to the exported RemoteEventListenerEngine in the other JVM and hands back its outcome.
 */
package ixleNia.genControl.client.util.jini;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import net.jini.core.event.RemoteEvent;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.event.UnknownEventException;

public final class RemoteEventListenerEngine_Stub
    extends RemoteStub
    implements RemoteEventListener {
    private static final long serialVersionUID = 2;

    /**
     * Looked up once when the class loads; if RemoteEventListener lacks notify(RemoteEvent),
     * initialization fails with NoSuchMethodError.
     */
    private static java.lang.reflect.Method $method_notify_0;

    static {
        try {
            $method_notify_0 = RemoteEventListener.class.getMethod("notify", new Class[] {RemoteEvent.class});
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(
                "stub class initialization failed");
        }
    }

    public RemoteEventListenerEngine_Stub(RemoteRef remoteObjectRef) {
        super(remoteObjectRef);
    }

    public void notify(RemoteEvent $arg_1)
        throws RemoteException,
               UnknownEventException {
        // RuntimeException, RemoteException and UnknownEventException pass through unchanged
        // because notify declares them; any other checked exception is wrapped in
        // UnexpectedException.
        try {
            // Blocks until the remote notify returns or fails.
            ref.invoke(
                this,
                $method_notify_0,
                new java.lang.Object[] {$arg_1},
                1042791172444620860L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (UnknownEventException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
