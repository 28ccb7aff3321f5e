// Stand-in for the device's VM as Retrofit 2.9.0 sees it: on a device java.vm.name is "Dalvik" and
// Retrofit takes its Android platform, whose callbacks run on the main thread.
package com.garreno.readability.shadows;

import java.lang.reflect.Constructor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Retrofit picks its platform once, by java.vm.name; on the host it takes the plain JVM platform,
 * which calls each Call.enqueue callback on OkHttp's thread. This shadow gives it the platform it
 * takes on a device, retrofit2.Platform$Android (its callback executor posts to the main looper),
 * and leaves java.vm.name, which OkHttp reads too, as it is.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {

    /**
     * Has none of the real method's java.vm.name test, so no system property set on the host can
     * bring back Retrofit's plain JVM platform.
     */
    @Implementation
    protected static Object findPlatform() throws ReflectiveOperationException {
        Constructor<?> android = Class.forName("retrofit2.Platform$Android").getDeclaredConstructor();
        android.setAccessible(true);
        return android.newInstance();
    }
}
