/*
 * Stand-in for the app.tauri library's plugin Invoke, which is not available here: one plugin
 * call with its JSON arguments (c), an argument parser (d) and the resolve (c()) and reject (b)
 * answers, which it keeps so a caller can see them.
 */
package app.tauri.plugin;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

public class Invoke {
    public final JSONObject c;
    public final ArgParser d = new ArgParser();
    public volatile boolean resolved = false;
    public volatile String rejected = null;

    public Invoke(JSONObject args) {
        this.c = args;
    }

    public void c() {
        resolved = true;
    }

    public void b(String message) {
        rejected = message;
    }

    /** Reads the call's arguments into the fields of the given class; enum values by name. */
    public static final class ArgParser {
        private final ObjectMapper mapper = new ObjectMapper()
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        public <T> T j(Class<T> cls, JSONObject args) {
            try {
                return mapper.readValue(args.toString(), cls);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
