// Stand-in for the library class b.a.a.m, the app's base activity: a plain android.app.Activity.
package b.a.a;

import android.app.Activity;

public class m extends Activity {
}
