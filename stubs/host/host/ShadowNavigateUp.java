// Stand-in for the device's activity manager on Up: Android hands the up intent to the parent in
// the same task (as a start with FLAG_ACTIVITY_CLEAR_TOP) and finishes this activity; Robolectric's
// Activity.navigateUpTo does neither and returns false. Extends ShadowActivity so its other
// methods keep working.
package host;

import android.app.Activity;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowNavigateUp extends ShadowActivity {

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        realActivity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        realActivity.finish();
        return true;
    }
}
