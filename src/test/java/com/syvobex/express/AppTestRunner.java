package com.syvobex.express;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Loads the codec package (which loads the native "mad" library) outside the sandbox, since a JVM can bind a native library to one class loader only. */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> c) throws InitializationError {
		super(c);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
		// The codec package is loaded by the parent class loader once, rather than again in each
		// test's sandbox loader, so its native library stays bound to a single loader.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
				.doNotAcquirePackage("com.syvobex.express.component.codec").build();
	}
}
