/*
 * Produces a heartbeat string of space-separated name/version pairs. Entries injected through the
 * component container are joined once in the constructor and kept. Entries in the HeartbeatStore
 * are read again on each getHeartbeatString call, so changes to the store show up without
 * rebuilding the object.
 */
package app.services.platform.heartbeat;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class HeartbeatInfoImpl implements HeartbeatInfo {
    private final String info;
    private final HeartbeatStore source;

    HeartbeatInfoImpl(Set<HeartbeatEntry> entries, HeartbeatStore heartbeatStore) {
        this.info = joinEntries(entries);
        this.source = heartbeatStore;
    }

    public static Component<HeartbeatInfo> getComponent() {
        Component.Builder builder = Component.a(HeartbeatInfo.class);
        builder.add(Dependency.g(HeartbeatEntry.class));
        builder.factory(HeartbeatFactory.getInstance());
        return builder.build();
    }

    // Joins the entries as "name/version", separated by spaces.
    private static String joinEntries(Set<HeartbeatEntry> entries) {
        StringBuilder sb = new StringBuilder();
        Iterator<HeartbeatEntry> it = entries.iterator();
        while (it.hasNext()) {
            HeartbeatEntry next = it.next();
            sb.append(next.getName());
            sb.append('/');
            sb.append(next.getVersion());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String getHeartbeatString() {
        // With no stored entries, the fixed part is returned unchanged and without a trailing
        // space.
        if (this.source.getEntries().isEmpty()) {
            return this.info;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(this.info);
        sb.append(" ");
        sb.append(joinEntries(this.source.getEntries()));
        return sb.toString();
    }
}
