// Part of the stand-in for the product's servers (they are not rebuilt): the test runner that starts
// the stand-in server once per JVM and shares its classes (and state) with every Robolectric sandbox.
package com.allavel.stub;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class ServerTestRunner extends RobolectricTestRunner {

	public ServerTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		StandInServer.start();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Unlike Robolectric's default, this package is loaded outside each sandbox, so every test
		// sees one copy of the server's static state.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.allavel.stub.").build();
	}
}
