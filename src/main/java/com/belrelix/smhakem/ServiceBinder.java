package com.belrelix.smhakem;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service hands its clients: a weak reference to the service itself. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		// The reference is weak, so a client holding the binder does not keep the service alive;
		// get() may return null.
		serviceRef = new WeakReference<T>(service);
	}
}
