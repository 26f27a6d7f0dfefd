// Part of the stand-in API server (see StubServer): sign-in with a Facebook, Twitter or Google+
// token, the Facebook token ping, password reminders, and dropping a device at sign-out. The
// providers' own servers are sign-in services that are not rebuilt: each token the app hands on
// (a Twitter token with its secret) stands for one identity at that provider, mapped to one account.
package com.quavilin.stubserver;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

final class SignIn {

    /** "facebook:<token>", "twitter:<token>:<secret>" or "google:<token>" to the account it signs in. */
    private final Map<String, Accounts.User> identities = new HashMap<>();

    void routes() {
        StubServer.route("user/fbauth.json", r -> social(r, "facebook", r.required("fbtoken")));
        StubServer.route("user/twauth.json", r -> social(r, "twitter", r.required("twtoken") + ":" + r.required("twsecret")));
        StubServer.route("user/googleauth.json", r -> social(r, "google", r.required("token")));
        StubServer.route("user/fbping.json", this::fbping);
        StubServer.route("user/remind.json", this::remind);
        StubServer.route("android/unregister.json", Accounts.signed(this::unregister));
    }

    /**
     * Signs in the account of the provider identity, creating it on first use ("new"). With a uuid
     * (MainActivity re-sending a Facebook token) the identity is linked to that account instead;
     * code 107 when it already belongs to another one.
     */
    private synchronized ObjectNode social(Request r, String provider, String token) {
        final String key = provider + ":" + token;
        Accounts.User u = identities.get(key);
        final boolean isNew = u == null && !r.has("uuid");
        if (r.has("uuid")) {
            final Accounts.User owner = StubServer.accounts.byUuid(r.first("uuid"));
            if (owner == null || (u != null && u != owner)) {
                throw new StubServer.Refusal(107, "This " + provider + " account belongs to another user");
            }
            u = owner;
        } else if (u == null) {
            String username;
            do {
                username = provider + "_" + Accounts.hex().substring(0, 6);
            } while (StubServer.accounts.byUsername(username) != null);
            u = StubServer.accounts.add(username, null, Accounts.hex(), r.language());
        }
        identities.put(key, u);
        switch (provider) {
            case "facebook":
                u.fbUid = u.fbUid == null ? Accounts.hex() : u.fbUid;
                break;
            case "twitter":
                u.twUid = u.twUid == null ? Accounts.hex() : u.twUid;
                break;
            default:
                u.googleId = u.googleId == null ? Accounts.hex() : u.googleId;
        }
        final ObjectNode reply = StubServer.ok("Welcome").put("new", isNew);
        reply.set("user", StubServer.accounts.json(u, u));
        return reply;
    }

    /** "extended": whether a Facebook token is held for the account, so that it needs none re-sent. */
    private synchronized ObjectNode fbping(Request r) {
        final Accounts.User u = StubServer.accounts.byUuid(r.required("uuid"));
        if (u == null) {
            throw new StubServer.Refusal(102, "Unknown user");
        }
        boolean extended = false;
        for (Map.Entry<String, Accounts.User> identity : identities.entrySet()) {
            extended |= identity.getValue() == u && identity.getKey().startsWith("facebook:");
        }
        return StubServer.ok("Facebook token checked").put("extended", extended);
    }

    /** A new password for the account, mailed to its address (there is no mail server: printed). */
    private ObjectNode remind(Request r) {
        final Accounts.User u = StubServer.accounts.byUsername(r.required("username"));
        if (u == null || u.email == null) {
            throw new StubServer.Refusal(102, "No account with an e-mail address has this username");
        }
        u.password = Accounts.hex().substring(0, 10);
        System.out.println("Mail to " + u.email + ": your new password is " + u.password);
        return StubServer.ok("We have sent you an e-mail");
    }

    /** The caller's device is no longer bound to its account. */
    private ObjectNode unregister(Request r) {
        r.user.devices.remove(r.required("registration_id"));
        return StubServer.ok("Device unregistered");
    }
}
