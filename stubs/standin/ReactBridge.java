package standin;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for React Native's native bridge, which cannot load on a JVM (its .so files are
 * Android's): Robolectric shadows, listed in robolectric.properties, and the JS side that
 * receives the module's events and promise results.
 */
public final class ReactBridge {

    public record Event(String name, ReadableMap map) {}

    /** Every event emitted to JS, in order. */
    public static final List<Event> events = new ArrayList<>();

    /** A JS promise: settled gets "resolve" or "reject" and the arguments it was settled with. */
    public static Promise promise(List<Object> settled) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, args) -> {
                    settled.add(method.getName());
                    settled.addAll(Arrays.asList(args));
                    return null;
                });
    }

    /** No native library to load here. */
    @Implements(SoLoader.class)
    public static class ShadowSoLoader {
        @Implementation
        protected static void init(Context context, boolean nativeExopackage) {}
    }

    /** Hands on to React Native's own Java-only map. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }

    /** An RCTDeviceEventEmitter that hands every event to the JS side. */
    @Implements(ReactContext.class)
    public static class ShadowReactContext {
        @Implementation
        protected <T extends JavaScriptModule> T getJSModule(Class<T> module) {
            DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                    (name, data) -> events.add(new Event(name, (ReadableMap) data));
            return module.cast(emitter);
        }
    }
}
