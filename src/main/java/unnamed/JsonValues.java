/*
 * Holds a map of values and renders it as JSON text with org.json.
 */
package unnamed;

import java.util.Map;

import org.json.JSONObject;

class JsonValues {
    Map<String, Object> values;

    @Override
    public String toString() {
        return new JSONObject(values).toString();
    }
}
