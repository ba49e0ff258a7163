// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.persistence;

/** How a complex value is stored as a primitive; only the primitive types are used. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = primitive(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = primitive(Integer.class);
    PersistentDataType<String, String> STRING = primitive(String.class);

    Class<P> getPrimitiveType();
    Class<C> getComplexType();
    P toPrimitive(C complex);
    C fromPrimitive(P primitive);

    private static <T> PersistentDataType<T, T> primitive(Class<T> type) {
        return new PersistentDataType<>() {
            @Override public Class<T> getPrimitiveType() { return type; }
            @Override public Class<T> getComplexType() { return type; }
            @Override public T toPrimitive(T complex) { return complex; }
            @Override public T fromPrimitive(T primitive) { return primitive; }
        };
    }
}
