// Stand-in for the library class c.e.b.m.E, a cloud storage task (an upload or a download) that
// has already run: listeners hear its outcome on the main thread.
package c.e.b.m;

import android.os.Handler;
import android.os.Looper;

public class E {

    private final byte[] bytes;
    private final Exception error;

    E(byte[] bytes, Exception error) {
        this.bytes = bytes;
        this.error = error;
    }

    /** Adds a success listener; it hears the uploaded or downloaded bytes. */
    public E a(SuccessListener listener) {
        if (error == null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(bytes));
        }
        return this;
    }

    /** Adds a failure listener. */
    public E a(FailureListener listener) {
        if (error != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(error));
        }
        return this;
    }

    /** Adds a success listener, as a(SuccessListener). */
    public E a_6(SuccessListener listener) {
        return a(listener);
    }

    /** Adds a failure listener, as a(FailureListener). */
    public E a_7(FailureListener listener) {
        return a(listener);
    }
}
