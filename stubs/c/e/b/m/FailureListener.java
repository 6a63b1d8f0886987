// Stand-in for cloud storage's failure listener: hears why a task failed.
package c.e.b.m;

public interface FailureListener {

    void onFailure(Exception e);
}
