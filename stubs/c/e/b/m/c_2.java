// Stand-in for the library class c.e.b.m.c_2, cloud storage: a local store whose objects are
// files under the folder in the system property storage.dir. The storage and its references are
// this one class.
package c.e.b.m;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class c_2 {

    private final String path;

    private c_2(String path) {
        this.path = path;
    }

    /** The storage. */
    public static c_2 b() {
        return new c_2("");
    }

    /** The root reference. */
    public c_2 c() {
        return this;
    }

    /** The reference to the object at the given path. */
    public c_2 a(String path) {
        return new c_2(path);
    }

    /** Uploads the bytes to this object. */
    public E a(byte[] bytes) {
        try {
            File file = file();
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            return new E(bytes, null);
        } catch (IOException e) {
            return new E(null, e);
        }
    }

    /** Downloads this object; fails when it is missing or larger than maxBytes. */
    public E a(long maxBytes) {
        File file = file();
        if (!file.isFile()) {
            return new E(null, new IOException("Object does not exist: " + path));
        }
        if (file.length() > maxBytes) {
            return new E(null, new IOException("Object is larger than " + maxBytes + " bytes: " + path));
        }
        try {
            return new E(Files.readAllBytes(file.toPath()), null);
        } catch (IOException e) {
            return new E(null, e);
        }
    }

    private File file() {
        return new File(System.getProperty("storage.dir"), path);
    }
}
