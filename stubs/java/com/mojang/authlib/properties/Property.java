// Stand-in for Mojang's authlib (not served here): a named, possibly signed profile property.
package com.mojang.authlib.properties;

/**
 * Holds no signature, unlike authlib's Property.
 */
public class Property {

    private final String name;
    private final String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
