package fi.selbenix.common.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/** An analytics event: a name and the attributes that describe it. */
public class Event {
    @NonNull
    private final String name;
    @NonNull
    private final Map<String, Object> attributes;

    private Event(@NonNull String name, @NonNull Map<String, Object> attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    @NonNull
    public static Event create(@NonNull String name) {
        return new Event(name, new HashMap<>());
    }

    @NonNull
    public String getName() {
        return name;
    }

    /** The event's own, changeable attribute map. */
    @NonNull
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttribute(@NonNull String key, @Nullable Object value) {
        attributes.put(key, value);
    }

    /** A copy of this event with the attribute set; this event is left as it is. */
    @NonNull
    public Event withAttribute(@NonNull String key, @Nullable Object value) {
        Event copy = new Event(name, new HashMap<>(attributes));
        copy.setAttribute(key, value);
        return copy;
    }

    @NonNull
    @Override
    public String toString() {
        return "Event{" + name + ", " + attributes + "}";
    }
}
