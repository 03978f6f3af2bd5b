package ixleNia.genControl.unit.log.future;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Decides whether an object, and every object it holds, is of classes that a class loader sees
 * as they are.
 */
public class InstanceChecker
{
	/**
	 * Objects nested deeper than this are not followed; the answer then is false.
	 */
	private static final int ms_iMaxDepth = 1000;

	/**
	 * @param iDepth how deep the object is nested in the first one
	 * @param rAskerClassLoader the class loader that must see the classes
	 * @param rSeen objects already checked (stops cycles)
	 * @param rObject the object to check
	 * @param rClass the class whose fields are checked: the object's class, then its
	 *        superclasses
	 * @param bObject true when rClass is the object's own class
	 * @return true: all classes are visible; false: otherwise
	 */
	public static boolean check(
		  int iDepth
		, ClassLoader rAskerClassLoader
		, HashSet rSeen
		, Object rObject
		, Class rClass
		, boolean bObject
	)
	{
		// A null reference holds no class, so it never makes the answer false.
		if (rObject == null) return true;
		// Bounds the recursion. Past the limit the answer is false, never true.
		if (iDepth > ms_iMaxDepth) return false;
		if (bObject) { // das Objekt selbst?
			// Identity set: an object reached again, through a cycle or a second path, is already
			// being checked.
			if (!rSeen.add(new Identity(rObject))) return true; // schon geprüft
			if (!isVisible(rAskerClassLoader, rClass)) return false;
			if (rClass.isArray()) { // Feld?
				// Primitive elements hold no objects.
				if (rClass.getComponentType().isPrimitive()) return true;
				for (int i = 0; i < Array.getLength(rObject); i++) {
					if (!checkObject(iDepth + 1, rAskerClassLoader, rSeen, Array.get(rObject, i))) return false;
				}
				return true;
			} // Feld?
			// A class with a null loader comes from the bootstrap loader. For maps, entries and
			// collections, only their content is checked, through their public methods. Other such
			// classes fall through to the field walk below.
			if (rClass.getClassLoader() == null) { // Plattformklasse: nur ihr Inhalt zählt
				// The entry set is a Collection, so each entry is then checked through the
				// Map.Entry branch.
				if (rObject instanceof Map) rObject = ((Map) rObject).entrySet();
				if (rObject instanceof Map.Entry) {
					Map.Entry rEntry = (Map.Entry) rObject;
					return checkObject(iDepth + 1, rAskerClassLoader, rSeen, rEntry.getKey())
						&& checkObject(iDepth + 1, rAskerClassLoader, rSeen, rEntry.getValue());
				}
				if (rObject instanceof Collection) {
					for (Iterator i = ((Collection) rObject).iterator(); i.hasNext();) {
						if (!checkObject(iDepth + 1, rAskerClassLoader, rSeen, i.next())) return false;
					}
					return true;
				}
			} // Plattformklasse
		} // das Objekt selbst?

		// Only this class's own fields. The fields of superclasses are checked by the call at the
		// end.
		Field [] arField = rClass.getDeclaredFields();
		for (int i = 0; i < arField.length; i++) { // each field
			Field rField = arField[i];
			// Static fields do not belong to the object, and primitives have no class to check.
			if (Modifier.isStatic(rField.getModifiers()) || rField.getType().isPrimitive()) continue;
			// A field that cannot be opened is skipped, so its content counts as visible.
			if (!rField.trySetAccessible()) continue; // closed platform classes
			Object rValue;
			try {
				rValue = rField.get(rObject);
			}
			catch (IllegalAccessException rE) {
				continue;
			}
			if (!checkObject(iDepth + 1, rAskerClassLoader, rSeen, rValue)) return false;
		} // each field

		Class rSuperclass = rClass.getSuperclass();
		// The superclass pass keeps the depth and passes false, so the object is neither added to
		// the seen set again nor rechecked for visibility.
		return rSuperclass == null
			|| check(iDepth, rAskerClassLoader, rSeen, rObject, rSuperclass, false);
	}

	private static boolean checkObject(int iDepth, ClassLoader rAskerClassLoader, HashSet rSeen, Object rObject)
	{
		return rObject == null
			|| check(iDepth, rAskerClassLoader, rSeen, rObject, rObject.getClass(), true);
	}

	/**
	 * @return true if the asker finds this very class under its name
	 */
	private static boolean isVisible(ClassLoader rAskerClassLoader, Class rClass)
	{
		while (rClass.isArray()) rClass = rClass.getComponentType();
		if (rClass.isPrimitive()) return true;
		try {
			// A class of the same name from another loader is a different class, so the answer is
			// false.
			return Class.forName(rClass.getName(), false, rAskerClassLoader) == rClass;
		}
		catch (ClassNotFoundException rE) {
			return false;
		}
		catch (LinkageError rE) {
			// A class that is found but fails to link counts as not visible.
			return false;
		}
	}

	/**
	 * Compares objects by identity, so that equal objects are all checked.
	 */
	private static final class Identity
	{
		private final Object mf_rObject;

		Identity(Object rObject)
		{
			mf_rObject = rObject;
		}

		public boolean equals(Object rOther)
		{
			return rOther instanceof Identity && ((Identity) rOther).mf_rObject == mf_rObject;
		}

		public int hashCode()
		{
			// Must match the == in equals. The object's own hashCode could disagree with identity.
			return System.identityHashCode(mf_rObject);
		}
	}
}
