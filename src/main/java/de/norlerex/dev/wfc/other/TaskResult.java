/*
 * Untyped key-value bag for passing results. put returns this for chaining, and get returns null
 * for unknown keys and leaves the cast to the caller.
 */
package de.norlerex.dev.wfc.other;

import java.util.HashMap;
import java.util.Map;

public class TaskResult {

    private final Map<String, Object> results;

    public TaskResult() {
        this.results = new HashMap<>();
    }

    public TaskResult put(String key, Object value) {
        this.results.put(key, value);
        return this;
    }

    public Object get(String key) {
        return this.results.get(key);
    }
}
