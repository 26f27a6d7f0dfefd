// Part of the stand-in API server (see StubServer): the chat calls (chat/*). One room per language,
// its messages, and the chatmessage / dropchatmessage realtime events for the polls in that room.
package com.quavilin.stubserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Chat {

    /** A TEXT_MESSAGE, or a USER_JOINED / USER_LEFT notice (no text). */
    static final class Message {
        final int id = Store.next();
        final long time = Store.now();
        final Accounts.User sender;
        final String room, type, text;
        /** Flagging user's uuid to the reason given. */
        final Map<String, String> flags = new ConcurrentHashMap<>();
        boolean deleted;

        Message(Accounts.User sender, String room, String type, String text) {
            this.sender = sender;
            this.room = room;
            this.type = type;
            this.text = text;
        }
    }

    private static final List<String> TYPES = Arrays.asList("TEXT_MESSAGE", "USER_JOINED", "USER_LEFT");
    /** How many messages history.json hands back, as many as ChatListAdapter keeps. */
    private static final int HISTORY = 50;

    private final Set<String> rooms = ConcurrentHashMap.newKeySet();
    private final List<Message> messages = Collections.synchronizedList(new ArrayList<>());

    void routes() {
        StubServer.route("chat/defaultRoom.json", this::defaultRoom);
        StubServer.route("chat/history.json", this::history);
        StubServer.route("chat/sendMessage.json", Accounts.signed(this::send));
        StubServer.route("chat/deleteMessage.json", Accounts.signed(this::delete));
        StubServer.route("chat/flagMessage.json", this::flag);
    }

    /** The room of the caller's language ("lang", else Accept-Language), open from then on. */
    ObjectNode defaultRoom(Request r) {
        final String lang = r.has("lang") && !r.first("lang").isEmpty() ? r.first("lang") : r.language();
        final String room = "lobby-" + lang;
        rooms.add(room);
        return StubServer.ok("").put("room", room);
    }

    /** The room sent, refused with 106 when no such room is open. */
    private String room(Request r) {
        final String room = r.required("room");
        if (!rooms.contains(room)) {
            throw new StubServer.Refusal(106, "This chat room is disbanded");
        }
        return room;
    }

    private Message message(Request r) {
        final String id = r.required("messageId");
        final Message m = Store.find(messages, x -> !x.deleted && String.valueOf(x.id).equals(id));
        if (m == null) {
            throw new StubServer.Refusal(404, "No such message");
        }
        return m;
    }

    /** The room's last text messages, oldest first, as the list shows them. */
    ObjectNode history(Request r) {
        final String room = room(r);
        final List<Message> newest = Store.select(messages, m -> !m.deleted && m.room.equals(room) && m.text != null);
        final ObjectNode reply = StubServer.ok("").put("time", Store.now());
        final ArrayNode history = reply.putArray("chatHistory");
        for (int i = Math.min(HISTORY, newest.size()) - 1; i >= 0; i--) {
            history.addObject().set("json_message", json(newest.get(i)));
        }
        return reply;
    }

    ObjectNode send(Request r) {
        final String room = room(r);
        final String type = r.required("type");
        if (!TYPES.contains(type)) {
            throw new StubServer.Refusal(101, "Unknown message type " + type);
        }
        final Message m = new Message(r.user, room, type, type.equals("TEXT_MESSAGE") ? r.required("message") : null);
        messages.add(m);
        final ObjectNode event = StubServer.JSON.createObjectNode();
        event.set("chatmessage", json(m));
        StubServer.events.publish("chatmessage", event, poll -> room.equals(poll.first("room")));
        return StubServer.ok("").put("id", m.id);
    }

    /** Only the author deletes a message (else 150); the room's polls hear of it. */
    ObjectNode delete(Request r) {
        final Message m = message(r);
        if (m.sender != r.user) {
            throw new StubServer.Refusal(150, "Only the author can delete a message");
        }
        m.deleted = true;
        StubServer.events.publish("dropchatmessage", StubServer.JSON.createObjectNode().put("messageId", m.id),
                poll -> m.room.equals(poll.first("room")));
        return StubServer.ok("Message deleted");
    }

    /** Records the reason once per flagging user (106 the second time). */
    ObjectNode flag(Request r) {
        final Accounts.User user = StubServer.accounts.byUuid(r.required("uuid"));
        if (user == null) {
            throw new StubServer.Refusal(404, "No such user");
        }
        final Message m = message(r);
        if (m.flags.putIfAbsent(user.uuid, r.required("reason")) != null) {
            throw new StubServer.Refusal(106, "You have already flagged this message");
        }
        return StubServer.ok("Message flagged");
    }

    private static ObjectNode json(Message m) {
        final ObjectNode j = StubServer.JSON.createObjectNode()
                .put("id", m.id).put("time", m.time).put("type", m.type).put("room", m.room);
        if (m.text != null) {
            j.put("message", m.text);
        }
        j.set("sender", StubServer.accounts.json(m.sender, null));
        return j;
    }
}
