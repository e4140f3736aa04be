// Stand-in for the video player framework's receiver group: covers stored by key, plus a shared
// value map the screen and the covers read and write.
package com.kk.taurus.playerbase.receiver;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReceiverGroup {

    private final Map<String, BaseCover> receivers = new LinkedHashMap<>();
    private final GroupValue groupValue = new GroupValue();

    public void addReceiver(String key, BaseCover receiver) {
        receivers.put(key, receiver);
    }

    @SuppressWarnings("unchecked")
    public <T> T getReceiver(String key) {
        return (T) receivers.get(key);
    }

    public Collection<BaseCover> getReceivers() {
        return receivers.values();
    }

    public GroupValue getGroupValue() {
        return groupValue;
    }

    /** Shared flags of the group, e.g. "controller_top_enable" and "isLandscape". */
    public static class GroupValue {
        private final Map<String, Boolean> values = new HashMap<>();

        public void putBoolean(String key, boolean value) {
            values.put(key, value);
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            Boolean value = values.get(key);
            return value == null ? defaultValue : value;
        }
    }
}
