// Stand-in for the library class b.h.a.h_2, a notification builder: builds over
// android.app.Notification.Builder.
package b.h.a;

import android.app.Notification;
import android.content.Context;

public class h_2 {

    /** The notification being built; its icon and contentView are set directly. */
    public Notification N = new Notification();

    private final Context context;
    private String channelId;

    public h_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Sets or clears a notification flag. */
    public void a(int flag, boolean on) {
        N.flags = on ? N.flags | flag : N.flags & ~flag;
    }

    /** Sets the channel. */
    public void a(String channelId) {
        this.channelId = channelId;
    }

    /** Builds the notification from the icon, content view and flags set on N. */
    public Notification a() {
        Notification notification = new Notification.Builder(context, channelId)
                .setSmallIcon(N.icon)
                .setCustomContentView(N.contentView)
                .build();
        notification.flags |= N.flags;
        return notification;
    }
}
