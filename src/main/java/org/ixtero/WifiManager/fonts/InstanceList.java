/*
 * Tracks objects through weak references, so holding them in the list never keeps them alive. add
 * skips an object that is already present, compared by identity. getAll prunes cleared references
 * while copying the live ones. All three methods run under the instance lock.
 */
package org.ixtero.WifiManager.fonts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Remembers instances without keeping them alive. */
public class InstanceList<T> {

	private final List<WeakReference<T>> refs = new ArrayList<>();

	public synchronized void add(T item) {
		for (WeakReference<T> ref : refs) {
			if (ref.get() == item) {
				return;
			}
		}
		refs.add(new WeakReference<>(item));
	}

	/** The instances still alive. */
	public synchronized List<T> getAll() {
		List<T> all = new ArrayList<>();
		for (Iterator<WeakReference<T>> it = refs.iterator(); it.hasNext();) {
			T item = it.next().get();
			if (item == null) {
				it.remove();
			} else {
				all.add(item);
			}
		}
		return all;
	}

	public synchronized void clear() {
		refs.clear();
	}
}
