// Stand-in for React Native's native maps and arrays behind com.facebook.react.bridge.Arguments.
// createMap and createArray build WritableNativeMap/WritableNativeArray, which need React Native's
// native libraries; those don't load on the JVM. This Robolectric shadow returns the pure-Java
// JavaOnlyMap/JavaOnlyArray instead, which React Native itself offers for the same interfaces.
// Registered in robolectric.properties with shadows=live.videosdk.stubs.ShadowArguments and
// instrumentedPackages=com.facebook.react.bridge.
package live.videosdk.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Arguments.class, isInAndroidSdk = false)
public class ShadowArguments {

    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    protected static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
