// Stand-in for the device's resource-name look-up: Android's AssetManager2 takes a name written
// "@drawable/us" (it skips the leading '@'); Robolectric's port of it does not.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class ShadowResourceName extends ShadowResources {
    @RealObject private Resources resources;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        String plain = name != null && name.startsWith("@") ? name.substring(1) : name;
        return reflector(ResourcesDirect.class, resources).getIdentifier(plain, defType, defPackage);
    }

    @ForType(Resources.class)
    interface ResourcesDirect {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
