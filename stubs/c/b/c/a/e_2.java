// Stand-in for the library class c.b.c.a.e_2: Volley's disk cache.
package c.b.c.a;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

public class e_2 extends DiskBasedCache {

    public e_2(File rootDirectory) {
        super(rootDirectory);
    }

    /** Clears the cache. */
    public void a() {
        clear();
    }
}
