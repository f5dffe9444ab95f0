/*
 * Checks how the app is put together under Robolectric. The application is MainApplication, and
 * MainActivity answers the launcher intent. The host's packages yield a module named
 * TrackerAndroid. EimPackage gives exactly one native module, a TrackerAndroid, and no view
 * managers.
 */
package hk.edu.garderio.cse.eimjc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.EimStart;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartsFromTheManifestWithItsPackages() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        // The query is limited to the app's own package, so the first match is an activity that
        // the app declares.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        // The host's packages, PackageList's and EimPackage, make the module.
        assertEquals("TrackerAndroid", EimStart.trackerModule(EimStart.resumedContext()).getName());
    }

    @Test
    public void eimPackageHandsOnTrackerAndroidAndNoViewManagers() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // A context with no resumed activity is enough here, because only the package's two lists
        // are checked.
        List<NativeModule> modules = new EimPackage().createNativeModules(context);
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof TrackerAndroid);
        assertTrue(new EimPackage().createViewManagers(context).isEmpty());
    }
}
