/*
 * Wraps any service object in an Android Binder, so a client bound in the same process can reach
 * that object directly.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import android.os.Binder;

/**
 * The Binder that a service returns from onBind: it hands bound clients the service itself.
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder( T service ) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
