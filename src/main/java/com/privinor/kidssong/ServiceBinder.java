/*
 * Hands a bound client its service through a weak reference, whose get() gives null once the
 * service is collected.
 */
package com.privinor.kidssong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder every bound service of the app returns: a client casts it and takes the service
 * from its reference.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
