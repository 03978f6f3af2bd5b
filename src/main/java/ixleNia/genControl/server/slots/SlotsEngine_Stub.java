/*
 * Client-side RMI proxy for Slots that forwards getSlot and the two-argument run over a RemoteRef.
 * Method objects are looked up once, at class load. Each call passes its method, boxed arguments
 * and a method hash to the reference. Runtime, remote and declared exceptions are rethrown as they
 * are, and any other checked exception is wrapped in UnexpectedException.
 */
package ixleNia.genControl.server.slots;

import ixleNia.genControl.client.server.ExecutionException;
import ixleNia.genControl.client.server.OwnerException;
import ixleNia.genControl.client.server.ServerException;
import ixleNia.genControl.client.server.Slots;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import org.roblet.Roblet;

public final class SlotsEngine_Stub extends RemoteStub implements Slots, Remote {

	private static final long serialVersionUID = 2;
	
	private static Method getSlotMethod;
	
	private static Method runMethod;
	
	static {
		try {
			getSlotMethod = Slots.class.getMethod("getSlot", new Class[]{});
			runMethod = Slots.class.getMethod("run", new Class[]{int.class, Roblet.class});
		} catch (NoSuchMethodException e) {
			// A missing interface method makes class initialization fail instead of leaving the
			// Method fields null.
			throw new NoSuchMethodError("stub class initialization failed");
		}
	}
	
	public SlotsEngine_Stub(RemoteRef ref) {
		
		super(ref);
		
	}
	
	// implements Slots

	public int getSlot() throws ServerException, RemoteException {
		try {
			Object object = ref.invoke(this, getSlotMethod, null, 8269840468576796013L);
			// The remote int result arrives boxed as an Integer and is unboxed here.
			return ((Integer) object).intValue();
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (ServerException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
		
	}
	
	public Object run(int slot, Roblet roblet) throws ExecutionException, OwnerException, ServerException, RemoteException {
		try {
			// The slot is boxed because RemoteRef takes its arguments as an Object array; the
			// result is returned without a cast.
			Object object = ref.invoke(this, runMethod, new Object[] {new Integer(slot), roblet}, -5351362053288995873L);
			return object;
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (ExecutionException e) {
			throw e;
		} catch (OwnerException e) {
			throw e;
		} catch (ServerException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
		
	}
}
