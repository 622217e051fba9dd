/*
 * Part of the stand-ins: Robolectric calls it before every test and before the start, so each
 * begins on a device as a phone is (one external storage volume, which Robolectric's own device
 * lacks) with a fresh engine stand-in. (Robolectric 4.18.1 runs no @Resetter of a shadow
 * registered in robolectric.properties.)
 */
package engine.stub;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

/** A fresh device and engine before each test. */
public class FreshStart implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowEnvironment.addExternalDir("emulated-0");
        ShadowNativeInput.reset();
    }
}
