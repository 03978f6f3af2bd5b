/*
 * Checks InstanceChecker against a loader that cannot find Hidden. A Holder passes until it holds
 * a Hidden. A platform list passes while its elements, a nested Object array among them, are
 * platform classes.
 */
package ixleNia.genControl.unit.log.future;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class InstanceCheckerTest {

	static class Hidden implements Serializable {
	}

	static class Holder implements Serializable {
		Object held;
		/**
		 * This field points back to the object itself, so the checker depends on its seen set to
		 * stop.
		 */
		Holder self = this;
	}

	private static boolean check(ClassLoader asker, Object object) {
		return InstanceChecker.check(0, asker, new HashSet(), object, object.getClass(), true);
	}

	@Test
	void falseWhenHeldClassIsNotVisible() {
		ClassLoader withoutHidden = new ClassLoader(getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (name.equals(Hidden.class.getName())) throw new ClassNotFoundException(name);
				return super.loadClass(name, resolve);
			}
		};
		Holder holder = new Holder();
		assertTrue(check(withoutHidden, holder));
		holder.held = new Hidden();
		assertFalse(check(withoutHidden, holder));
		assertTrue(check(getClass().getClassLoader(), holder));

		List list = new ArrayList(List.of("text", new Object[] { 1 }));
		// ArrayList is a platform class, so only its elements are checked; String, Object[] and
		// Integer are all visible to the platform loader.
		assertTrue(check(ClassLoader.getPlatformClassLoader(), list));
		list.add(new Hidden());
		// The platform loader cannot see Hidden, so the new element makes the check false.
		assertFalse(check(ClassLoader.getPlatformClassLoader(), list));
	}
}
