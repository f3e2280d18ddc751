/*
 * Maps key strings to Parser instances; registering a key again replaces the old parser. parse
 * returns null for an unknown key. Otherwise it casts the result unchecked to the caller's type,
 * so a wrong type fails at the caller's assignment.
 */
package app.stream.parser;

import java.util.HashMap;
import java.util.Map;

public class ParserRegistry {

    public Map<String, Parser> parsers = new HashMap<>();

    public void register(String key, Parser parser) {
        parsers.put(key, parser);
    }

    public void unregister(String key) {
        parsers.remove(key);
    }

    public <T> T parse(String key, byte[] data) {
        Parser parser = parsers.get(key);
        if (parser != null) {
            T t = (T) parser.parse(data);
            return t;
        } else {
            return null;
        }
    }

}
