package retrofit2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Retrofit picks its Android platform only on Dalvik; under Robolectric this makes callbacks arrive on the main looper, as on a phone. */
@Implements(Platform.class)
public class ShadowPlatform {
    @Implementation
    protected static Platform findPlatform() {
        return new Platform.Android();
    }
}
