// Stand-in for AndroidX AppCompatActivity: a plain Activity that hands permission and settings-screen results to the XXPermissions stand-in.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;

import com.hjq.permissions.XXPermissions;

public class AppCompatActivity extends Activity {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        XXPermissions.onResult(this, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XXPermissions.onResult(this, requestCode);
    }
}
