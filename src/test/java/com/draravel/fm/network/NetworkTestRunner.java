/*
 * Swaps in a Robolectric runner whose class loader leaves the whole org.apache.http package to the
 * test class path, with every other instrumentation rule copied unchanged from the default
 * configuration. Tests opt in with RunWith.
 */
package com.draravel.fm.network;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * android-all carries some old org.apache.http classes (for example AllowAllHostnameVerifier without
 * INSTANCE), which Robolectric would load in place of httpclient 4.5's and so break sardine and
 * NetworkHelper: the package is taken from the class path instead.
 */
public class NetworkTestRunner extends RobolectricTestRunner {

	public NetworkTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The builder starts from the default configuration, so this package rule is the only
		// difference.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
