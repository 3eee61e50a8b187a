// Stand-in for the Facebook account signed in on the device (the Facebook app's part, not rebuilt).
// signIn puts one (with its friends) on the device; a login grants the game a token of it, and graph
// requests made with that token are answered from its data.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FacebookAccount {
    static FacebookAccount signedIn;
    final String id;
    final String name;
    private final Map<String, String> people = new LinkedHashMap<>();
    private final Set<String> tokens = new HashSet<>();

    public FacebookAccount(String id, String name) {
        this.id = id;
        this.name = name;
        people.put(id, name);
    }

    public FacebookAccount addFriend(String id, String name) {
        people.put(id, name);
        return this;
    }

    /** Signs this account in on the device; null signs the device's account out. */
    public static void signIn(FacebookAccount account) {
        signedIn = account;
    }

    String grant() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    boolean granted(AccessToken accessToken) {
        return accessToken != null && tokens.contains(accessToken.getToken());
    }

    /** The object at a graph path: "me", "me/friends" or the id of this user or a friend; else null. */
    JSONObject answer(String path) {
        if (path.equals("me"))
            return person(id);
        if (path.equals("me/friends")) {
            List<JSONObject> friends = new ArrayList<>();
            for (String friend : people.keySet())
                if (!friend.equals(id))
                    friends.add(person(friend));
            return new JSONObject(Collections.singletonMap("data", new JSONArray(friends)));
        }
        return people.containsKey(path) ? person(path) : null;
    }

    private JSONObject person(String id) {
        Map<String, String> person = new HashMap<>();
        person.put("id", id);
        person.put("name", people.get(id));
        return new JSONObject(person);
    }
}
