// Stand-in for AndroidX AppCompatActivity: the FragmentActivity stand-in, which hands permission and settings-screen results to the XXPermissions stand-in.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

/**
 * No support action bar here, unlike AndroidX.
 */
public class AppCompatActivity extends FragmentActivity {
}
