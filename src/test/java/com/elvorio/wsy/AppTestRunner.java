package com.elvorio.wsy;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The project's Robolectric runner. It leaves package backend (the backend stand-in in
 * stubs/server) to the test class loader, so every sandbox shares the one backend of this JVM.
 * Robolectric reuses a sandbox whose configuration equals this one leaving packages aside, so the
 * class Backend is named as well: the runner's sandboxes stay apart from plain runners' ones.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend.")
                .doNotAcquireClass("backend.Backend")
                .build();
    }
}
