/*
 * Lists the chat message kinds, each carrying a description string equal to its constant name.
 */
package com.quavilin.entities;

/**
 * Types of chat messages.
 *
 */
public enum ChatMessageType {
    TEXT_MESSAGE("TEXT_MESSAGE"),
    USER_LEFT("USER_LEFT"),
    USER_JOINED("USER_JOINED");

    private String description;

    ChatMessageType(String description) {
        this.description = description;
    }

    public final String getDescription() {
        return description;
    }
}
