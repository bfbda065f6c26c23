/*
 * Writes an object as one JSON object. It asks ObjectDescriptor for the properties of the value's
 * class, reads each property's value, and writes it as a key/value pair between braces, renaming
 * keys through the alias map. Aliases apply only to writes made after addAlias registers them.
 */
package ca.ralravio.android;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class JsonSerializer implements Converter<Object> {

    private Map<String, String> keyAliases = new HashMap<>();


    /**
     * Returns the registered alias, or the key unchanged when no alias exists.
     */
    private String aliasFor(String key) {

        String override = keyAliases.get(key);
        return override != null ? override : key;
    }

    @Override
    public <E> void write(final E value, final Appendable fw, final SerializerOptions options) throws IOException {
        try {
            final ObjectDescriptor descriptor = ObjectDescriptor.describe(value.getClass(), JsonKeys.SERIALIZE);
            fw.append('{');
            int appended = 0;
            for (PropertyDescriptor one : descriptor.getProperties()) {
                Object val = descriptor.getValue(value, one.getName());
                if (val == null && options.isSkipNull()) {
                    continue;
                }
                // The counter rises only for pairs actually written, so skipped nulls leave no
                // stray comma. For example, with a=null and b=1 and skipNull on, only b is written
                // and no comma comes before it.
                if (appended++ > 0) {
                    fw.append(',');
                }
                JsonUtils.writeJSONKV(aliasFor(one.getKey()), val, fw, options);
            }
            fw.append('}');
        }
        catch (IOException e) {
            throw e;
        }
    }

    /**
     * A second call for the same key replaces the earlier alias.
     */
    public void addAlias(String forKey, String toKey) {
        keyAliases.put(forKey, toKey);
    }

}
