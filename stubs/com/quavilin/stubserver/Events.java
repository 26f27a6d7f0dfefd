// Part of the stand-in API server (see StubServer): the realtime events that RealtimeSyncHelper
// long-polls with updates/<lastId>. A call group publishes an event with the callers it is for,
// judged from the args a poll carries (uuid, comments, viewlike, channels, room).
package com.quavilin.stubserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class Events {

    private static final class Event {
        final int id;
        final ObjectNode data;
        final Predicate<Request> audience;

        Event(int id, ObjectNode data, Predicate<Request> audience) {
            this.id = id;
            this.data = data;
            this.audience = audience;
        }
    }

    /** How long a poll is held when there is no news: the system property quavilin.stub.poll.ms, else 25 s. */
    private static final long HOLD_MS = Long.getLong("quavilin.stub.poll.ms", 25000);

    private final List<Event> events = new ArrayList<>();

    /** How many polls have come with a lastId: once one has, the poller misses no later event. */
    public volatile int polls;

    void routes() {
        StubServer.route("updates/", this::updates);
    }

    /** Adds an event of the type with the data's fields, for the polls that the audience accepts. */
    public synchronized void publish(String type, ObjectNode data, Predicate<Request> audience) {
        events.add(new Event(events.size() + 1, data.put("type", type), audience));
        notifyAll();
    }

    /**
     * The events after lastId that are for this poll; a first poll (lastId 0) just learns the last
     * id, which counts from 1 so that it is never 0 again, even before the first event.
     */
    synchronized ObjectNode updates(Request r) {
        final int lastId = Integer.parseInt(r.path.substring(r.path.lastIndexOf('/') + 1));
        final long until = System.currentTimeMillis() + HOLD_MS;
        final ObjectNode reply = StubServer.ok("");
        final ArrayNode data = reply.putArray("data");
        int from = lastId - 1;
        polls += lastId > 0 ? 1 : 0;
        while (lastId > 0) {
            for (Event e : events.subList(Math.min(from, events.size()), events.size())) {
                if (e.audience.test(r)) {
                    data.add(e.data);
                }
            }
            from = events.size();
            final long left = until - System.currentTimeMillis();
            if (data.size() > 0 || left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                break; // the server is stopping: the poll ends with what it has
            }
        }
        return reply.put("lastId", events.size() + 1);
    }
}
