// Stand-in for cloud storage's success listener: hears the bytes a task uploaded or downloaded.
package c.e.b.m;

public interface SuccessListener {

    void onSuccess(byte[] bytes);
}
