// Stand-in for a shrunk name of AndroidX's ActivityCompat: y is startActivityForResult.
package f1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

public final class b_2 {
    private b_2() {
    }

    public static void y(Activity activity, Intent intent, int requestCode, Bundle options) {
        ActivityCompat.startActivityForResult(activity, intent, requestCode, options);
    }
}
