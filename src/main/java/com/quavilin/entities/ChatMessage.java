/*
 * Plain holder for one chat message: its text, sender, time, kind and room, set through the
 * constructor or the setters.
 */
package com.quavilin.entities;

import java.util.Date;

/**
 * One chat room message: text, or a join or leave notice of its sender.
 */
public class ChatMessage {

    /**
     * Neither constructor sets this, so it stays 0 until setId is called.
     */
    private long id;
    private String message;
    private User sender;
    private Date date;
    private ChatMessageType type;
    private String room;

    /**
     * The empty constructor leaves every field at its default: null for the objects and 0 for the
     * id.
     */
    public ChatMessage() {
    }

    /**
     * Sets every field except the id.
     */
    public ChatMessage(String message, User sender, Date date, ChatMessageType type, String room) {
        this.message = message;
        this.sender = sender;
        this.date = date;
        this.type = type;
        this.room = room;
    }

    public final long getId() {
        return id;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final String getMessage() {
        return message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final User getSender() {
        return sender;
    }

    public final void setSender(User sender) {
        this.sender = sender;
    }

    public final Date getDate() {
        return date;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public final ChatMessageType getType() {
        return type;
    }

    public final void setType(ChatMessageType type) {
        this.type = type;
    }

    public final String getRoom() {
        return room;
    }

    public final void setRoom(String room) {
        this.room = room;
    }
}
