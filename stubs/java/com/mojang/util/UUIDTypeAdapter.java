// Stand-in for Mojang's authlib (not served here): a Gson adapter for uuids written without dashes.
package com.mojang.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.UUID;

public class UUIDTypeAdapter extends TypeAdapter<UUID> {

    @Override
    public void write(JsonWriter out, UUID value) throws IOException {
        out.value(value.toString().replace("-", ""));
    }

    @Override
    public UUID read(JsonReader in) throws IOException {
        String value = in.nextString();
        if (value.indexOf('-') < 0 && value.length() == 32) {
            value = value.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
        }
        return UUID.fromString(value);
    }
}
