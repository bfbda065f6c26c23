package ca.ralravio.android;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Associates substitutable entities with their substitutes.
 */
public class ClassRegistry
{
    /**
     * Pointers to registered subclasses.
     */
    protected static HashMap<Class<?>, LinkedHashSet<Class<?>>> subtypeMap = new HashMap<Class<?>, LinkedHashSet<Class<?>>>();
    protected static HashMap<Class<?>, HashMap<String,String>> stringMappings = new HashMap<Class<?>, HashMap<String, String>>();

    /**
     * Object gets both defaults, so every type has at least these two entries once the class is
     * loaded.
     */
    static
    {
        register(Object.class, ObjectAdapter2.class);
        register(Object.class, ObjectFormatter.class);
    }

    /**
     * Registers a class to be adapted by a class-specific adapter.
     *
     * @param rootType the class being adapted
     * @param subtypeClass the adapter of the root type
     */
    public static void register(Class<?> rootType, Class<?> subtypeClass)
    {
        // The map lock also guards the per-type sets, so registrations from several threads do not
        // lose entries.
        synchronized (subtypeMap)
        {
            LinkedHashSet<Class<?>> subtypes = subtypeMap.get(rootType);

            if (subtypes == null)
            {
                subtypes = new LinkedHashSet<Class<?>>();

                subtypeMap.put(rootType, subtypes);
            }

            // A LinkedHashSet keeps registration order and ignores a second registration of the
            // same class.
            subtypes.add(subtypeClass);
        }
    }
}
