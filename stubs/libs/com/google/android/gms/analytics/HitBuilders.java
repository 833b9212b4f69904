/*
 * Stand-in for Google Analytics' HitBuilders: event and timing hits as parameter maps.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Only event and timing builders, with four setters each, exist here; the real class also has
 * screen-view, exception and social builders, and setters such as custom dimensions.
 */
public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> map = new HashMap<>();

        public EventBuilder() {
            map.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            map.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            map.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            map.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            map.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(map);
        }
    }

    public static class TimingBuilder {
        private final Map<String, String> map = new HashMap<>();

        public TimingBuilder() {
            map.put("&t", "timing");
        }

        public TimingBuilder setVariable(String variable) {
            map.put("&utv", variable);
            return this;
        }

        public TimingBuilder setCategory(String category) {
            map.put("&utc", category);
            return this;
        }

        public TimingBuilder setLabel(String label) {
            map.put("&utl", label);
            return this;
        }

        public TimingBuilder setValue(long value) {
            map.put("&utt", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(map);
        }
    }
}
