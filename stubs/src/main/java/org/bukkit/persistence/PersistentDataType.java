// Stand-in for the server's persistent data types.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    /**
     * Bukkit also has INTEGER, BYTE and more.
     */
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);

    private final Class<C> complexType;

    private PersistentDataType(Class<C> complexType) {
        this.complexType = complexType;
    }

    public Class<C> getComplexType() {
        return complexType;
    }
}
