/*
 * Supplies the login token from a file, read anew at every call. A missing file, an empty or
 * all-whitespace content, or a read error all yield null. A null token makes NetworkClient log in
 * without one.
 */
package de.ixdelor.protocol.client.handler.auth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the access token from a file at each login: its content, trimmed. A missing or blank file
 * means no token.
 */
public class FileClientCustomAuthHandler implements ClientCustomAuthHandler {

    /**
     * Only the path is kept, so edits to the file take effect at the next login without a restart.
     */
    private final Path path;

    public FileClientCustomAuthHandler(@NotNull Path path) {
        this.path = path;
    }

    @Override
    @Nullable
    public String getAccessToken() {
        if (Files.notExists(this.path)) {
            return null;
        }

        try {
            // Surrounding whitespace such as a trailing newline is removed, so "abc\n" is sent as
            // "abc".
            String token = Files.readString(this.path, StandardCharsets.UTF_8).trim();
            return token.isEmpty() ? null : token;
        } catch (IOException exception) {
            // The error is printed and treated as no token, so the login still goes ahead.
            exception.printStackTrace();
            return null;
        }
    }
}
