/*
 * Turns server JSON, given as org.json objects, Bundle extras, strings or streams, into app
 * entities and serialises entities back, all through one static Jackson ObjectMapper set up once
 * in the static block. Some entities are built by hand from optX lookups with fallbacks; others
 * are bound by the mapper. Loop items combine both: the mapper binds the top-level object to a
 * subclass chosen by its "type", then nested objects under "json" are bound or constructed and
 * attached. The Bundle overload of loopItem flattens extras into a JSONObject and hands it to the
 * JSONObject overload. filterExisting drops new entities whose ids already appear in a fetched
 * collection.
 */
package com.quavilin.utils;

import android.os.Bundle;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.quavilin.entities.Category;
import com.quavilin.entities.Channel;
import com.quavilin.entities.ChatMessage;
import com.quavilin.entities.ChatMessageType;
import com.quavilin.entities.Comment;
import com.quavilin.entities.Entity;
import com.quavilin.entities.LoopItem;
import com.quavilin.entities.LoopItemChannel;
import com.quavilin.entities.LoopItemComment;
import com.quavilin.entities.LoopItemCommentImage;
import com.quavilin.entities.LoopItemFollow;
import com.quavilin.entities.LoopItemFriendExists;
import com.quavilin.entities.LoopItemFriendRegistered;
import com.quavilin.entities.LoopItemLike;
import com.quavilin.entities.LoopItemMessage;
import com.quavilin.entities.LoopItemNewSubscriber;
import com.quavilin.entities.LoopItemNewVideo;
import com.quavilin.entities.LoopItemSubscriptionUpdate;
import com.quavilin.entities.LoopUser;
import com.quavilin.entities.LoopVideo;
import com.quavilin.entities.MockFriend;
import com.quavilin.entities.User;
import com.quavilin.entities.Video;
import com.quavilin.migration.ResultModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EntitiesFactory {

    /**
     * Used by every mapper-based method here; the static block below runs at class load, so its
     * settings are in place before any of them runs.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final String TAG = EntitiesFactory.class.getSimpleName();

    static {
        // Payload fields with no matching property are skipped instead of failing, so entity
        // classes only need the fields they read.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.registerModule(new ResultModule());
        // Lets the mapper read and write JSONObject and JSONArray, which jsonObject, jsonArray and
        // the Bundle path of loopItem rely on.
        objectMapper.registerModule(new JsonOrgModule());
    }

    /**
     * isNull is true both for an absent key and for JSON null, so both give Java null; any other
     * value comes back as its string form.
     */
    private static String getNullableString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, "");
    }

    /**
     * The sender goes through user(JSONObject), so its nested "stats" also fills the sender's
     * counters.
     */
    public static ChatMessage chatMessage(JSONObject jsonObject) {
        ChatMessage msg = new ChatMessage();

        msg.setSender(user(jsonObject.optJSONObject("sender")));
        // "time" is in seconds and Date wants milliseconds, e.g. 1500 becomes 1,500,000 ms; a
        // missing time gives the epoch.
        msg.setDate(new Date(jsonObject.optLong("time", 0) * 1000L));
        msg.setMessage(jsonObject.optString("message", ""));
        // valueOf needs the exact constant name; a missing type reads as "", which matches no
        // constant and throws IllegalArgumentException.
        msg.setType(ChatMessageType.valueOf(jsonObject.optString("type", "")));
        msg.setId(jsonObject.optLong("id", 0));
        // Unlike message, a missing room stays null rather than "".
        msg.setRoom(jsonObject.optString("room", null));

        return msg;
    }

    /**
     * Every extra is stored as its string form, so the mapper later sees strings even for numeric
     * extras, and a null extra becomes the text "null".
     */
    public static <T extends LoopItem> T loopItem(Bundle extras) throws JSONException, IOException {
        final JSONObject jsonObject = new JSONObject();

        for (String key : extras.keySet()) {
            jsonObject.put(key, String.valueOf(extras.get(key)));
        }

        // The "json" extra is reparsed into a nested object, replacing its string copy, so the
        // metadata lookups in the JSONObject overload can find it; malformed text throws
        // IOException here.
        if (extras.containsKey("json")) {
            jsonObject.put("json", jsonObject(extras.getString("json")));
        }

        // The explicit type witness carries the caller's T through to the overload below.
        return EntitiesFactory.<T>loopItem(jsonObject);
    }

    /**
     * Picks the LoopItem subclass from "type", binds the top level with the mapper, then attaches
     * parts read from the nested "json" object. Returns null for UNFOLLOW, unsupported types, and
     * any IOException or JSONException, which are logged. The final cast to T is unchecked, so a
     * caller expecting a different subclass fails at its own assignment.
     */
    public static <T extends LoopItem> T loopItem(JSONObject jsonObject) {
        LoopItem item = null;
        try {
            final LoopItem.Type type = LoopItem.Type.getLoopItemType(jsonObject.optString("type", ""));
            // Null when "json" is missing or not an object; the cases below dereference it
            // directly, and a NullPointerException is not caught by the handlers at the end.
            final JSONObject metadata = jsonObject.optJSONObject("json");
            switch (type) {
                case FOLLOW:
                    // The acting user comes from LoopUser's JSONObject constructor, while the
                    // followed user is bound by the mapper.
                    item = objectMapper.readValue(jsonObject.toString(), LoopItemFollow.class);
                    item.setUser(new LoopUser(metadata.getJSONObject("user")));
                    ((LoopItemFollow)item).setUserFollowed(objectMapper.readValue(metadata.getJSONObject("userFollowed").toString(), LoopUser.class));
                    break;
                case NEWSUBSCRIBER:
                case NEWCHANNEL:
                    // Both types share this branch; the cast gives the conditional one class type
                    // so readValue accepts it.
                    item = objectMapper.readValue(jsonObject.toString(), (Class<? extends LoopItemChannel>) (type == LoopItem.Type.NEWCHANNEL ? LoopItemChannel.class : LoopItemNewSubscriber.class));
                    item.setUser(new LoopUser(metadata.getJSONObject("user")));
                    break;
                case NEWCOMMENT:
                	// A comment whose metadata type equals "like", in any case, becomes a
                	// LoopItemLike; Locale.US keeps the upper-casing independent of the device
                	// language.
                	Class<? extends LoopItem> clazz = LoopItemComment.class;
                	if(metadata.has("type")) {
                		if(metadata.getString("type").toUpperCase(Locale.US).equals("LIKE"))
                			clazz = LoopItemLike.class;
                	}
                    item = objectMapper.readValue(jsonObject.toString(), clazz);
                    item.setUser(new LoopUser(metadata.getJSONObject("user")));
                    ((LoopItemNewVideo) item).setVideo(objectMapper.readValue(metadata.getJSONObject("video").toString(), LoopVideo.class));
                    break;
                case NEWCOMMENTIMAGE:
                    item = objectMapper.readValue(jsonObject.toString(), LoopItemCommentImage.class);
                    item.setUser(new LoopUser(metadata.getJSONObject("user")));
                    ((LoopItemCommentImage) item).setVideo(objectMapper.readValue(metadata.getJSONObject("video").toString(), LoopVideo.class));
                    break;
                case NEWVIDEO:
                    item = objectMapper.readValue(jsonObject.toString(), LoopItemNewVideo.class);
                    // Unlike the other branches, this user is bound by the mapper rather than by
                    // the LoopUser constructor.
                    item.setUser(objectMapper.readValue(metadata.getJSONObject("user").toString(), LoopUser.class));
                    ((LoopItemNewVideo) item).setVideo(objectMapper.readValue(metadata.getJSONObject("video").toString(), LoopVideo.class));
                    break;
                // No item is built, so the method returns null for this type.
                case UNFOLLOW:
                    break;
               case SUBSCRIPTIONUPDATE:
            	   // The update carries a channel plus a list of videos, each wrapped as its own
            	   // new-video item.
            	   item = objectMapper.readValue(jsonObject.toString(), LoopItemSubscriptionUpdate.class);
            	   ((LoopItemSubscriptionUpdate)item).setChannel(objectMapper.readValue(metadata.getJSONObject("channel").toString(), Channel.class));
            	
           	   JSONArray vids = metadata.getJSONArray("videos");
           	   LoopUser user = new LoopUser(metadata.getJSONObject("user"));
           	   item.setUser(user); 
            	   // An empty "videos" array gives an empty list; a missing one throws
            	   // JSONException and the whole item is null.
            	   List<LoopItemNewVideo> videos = new LinkedList<LoopItemNewVideo>();
            	   for(int i = 0;i < vids.length();i++) {
            	       LoopVideo video = objectMapper.readValue(vids.get(i).toString(), LoopVideo.class);
            		   // Each wrapper is bound from the same top-level JSON, so all share the
            		   // update's own fields, and then gets its video and the shared user
            		   // instance.
            		   LoopItemNewVideo itemVideo = objectMapper.readValue(jsonObject.toString(), LoopItemNewVideo.class);
            		   itemVideo.setVideo(video);
            		   itemVideo.setUser(user);
            		   videos.add(itemVideo);
            	   }
            	   ((LoopItemSubscriptionUpdate)item).setVideos(videos);
                   break;
                case LOOPMESSAGE:
                	item = objectMapper.readValue(jsonObject.toString(), LoopItemMessage.class);
                	item.setUser(new LoopUser(metadata.getJSONObject("user")));
                	LoopItemMessage msg = (LoopItemMessage)item;
                	// The message text stays null when absent.
                	msg.setMessage(metadata.optString("message", null));
                	JSONObject recipient = metadata.optJSONObject("recipient");
                	// The recipient is optional; when absent it is left unset.
                	if(recipient != null)
                		msg.setRecipient(objectMapper.readValue(recipient.toString(), LoopUser.class));
                    break;
                case FRIENDEXISTS:
                	item = objectMapper.readValue(jsonObject.toString(), LoopItemFriendExists.class);
                	// For both friend types the metadata object itself describes the user, not a
                	// nested "user" key.
                	item.setUser(new LoopUser(metadata));
                	((LoopItemFriendExists)item).setFollowed(metadata.optBoolean("is_followed", false));
                	break;
                case FRIENDREGISTERED:
                	item = objectMapper.readValue(jsonObject.toString(), LoopItemFriendRegistered.class);
                	item.setUser(new LoopUser(metadata));
                	((LoopItemFriendRegistered)item).setFollowed(metadata.optBoolean("is_followed", false));
                	break;
                // Unsupported types are only logged; item stays null.
                default:
                    Crashlytics.log(android.util.Log.INFO, TAG, "Type is not supported " + jsonObject.optString("type", ""));
            }
        } catch (IOException e) {
            // Both failure kinds are logged the same way and leave item null, or partly built if
            // the failure comes after it was assigned.
            Log.i(TAG, "Unable to deserialize loop item from " +jsonObject, e);
        } catch (JSONException je) {
            Log.i(TAG, "Unable to deserialize loop item from " +jsonObject, je);
        }
        return (T) item;
    }

    /**
     * Decodes the stream as UTF-8 into the given class; the reader is closed in finally on success
     * or failure, which also closes the caller's stream.
     */
    public static <T> T result(InputStream jsonStream, Class<T> classToInflate) throws IOException {
        InputStreamReader stream = null;
        try {
            stream = new InputStreamReader(jsonStream, "UTF-8");
            return objectMapper.readValue(stream, classToInflate);
        } finally {
            // IOUtils.close skips null, so this is harmless when the reader constructor itself
            // threw.
            IOUtils.close(stream);
        }
    }

    /**
     * Relies on JsonOrgModule; malformed text throws IOException rather than JSONException.
     */
    public static JSONArray jsonArray(String json) throws IOException {
        return objectMapper.readValue(json, JSONArray.class);
    }

    public static JSONObject jsonObject(String json) throws IOException {
        return objectMapper.readValue(json, JSONObject.class);
    }

    /**
     * Parses the text, then builds the user with counters read from its nested "stats".
     */
    public static User user(String json) throws IOException {
        return user(jsonObject(json));
    }

    /**
     * When "stats" is missing the counters are left at User's own defaults.
     */
    public static User user(JSONObject json) {
        return user(json, json.optJSONObject("stats"));
    }

    public static User user(JSONObject json, JSONObject stats) {
        // Fallbacks are userId 0, sex -1 and lang "en"; bio, picture, chatPicture and token become
        // null when absent or JSON null, while other strings fall back to "".
        final User user = new User(json.optInt("userId", 0), json.optString("uuid", ""), json.optString("username", ""), json.optString("password", ""),
                getNullableString(json, "bio"), getNullableString(json, "picture"), getNullableString(json, "chatPicture"),
                getNullableString(json, "token"), json.optBoolean("is_followed", false),
                json.optString("location", ""), json.optInt("sex", -1), json.optString("lang", "en"));

        // Absent social ids fall back to the text "null", not to Java null, so callers must
        // compare against that string.
        user.setFacebookUid(json.optString("fb_uid", "null"));
        user.setTwitterUid(json.optString("tw_uid", "null"));
        user.setGoogleId(json.optString("google_id", "null"));

        if(stats != null) {
            user.setFollows(stats.optInt("follows", 0));
            user.setFollowers(stats.optInt("followers", 0));
            user.setVideos(stats.optInt("videos", 0));
            // The likes counter is read from "likes_out".
            user.setLikes(stats.optInt("likes_out", 0));
            user.setChannels(stats.optInt("channels", 0));
            user.setSubscriptions(stats.optInt("subscriptions", 0));
        }
        return user;
    }


	/**
	 * Goes through the string form so the mapper does the binding; returns null on failure.
	 */
	public static Channel channel(JSONObject json) {
		return channel(json.toString());
	}
	
	private static Channel channel(String json) {
		Channel c = null;
		try {
			c = objectMapper.readValue(json, Channel.class);
		} catch (IOException e) {
			// Log.w also reports the exception to Crashlytics as non-fatal.
			Log.w(TAG, "Unable to deserialize channel from " + json, e);
		}
		return c;
	}

    /**
     * liked true forces liked; liked false defers to the JSON "liked" flag, e.g. liked false with
     * "liked": true still gives true. isFollowed true overrides; false keeps the constructor's
     * value from "is_followed".
     */
    public static Video video(JSONObject json, boolean liked, boolean isFollowed) {
        final Video video = new Video(json.optInt("videoId", 0), json.optInt("time", 0),
                json.optString("author", ""),
                json.isNull("avatar") ? null : json.optString("avatar", null),
                json.isNull("geotag") ? null : json.optString("geotag", null),
                json.optString("duration", ""), json.optString("thumbnail", ""), json.optString("uuid", ""),
                json.optBoolean("is_followed", false),
                json.isNull("title") ? null : json.optString("title", ""));

        if (!liked) {
            video.setLiked(json.optBoolean("liked", false));
        } else {
            video.setLiked(liked);
        }

        if (isFollowed) {
            video.setFollowed(isFollowed);
        }

        video.setViewsLikes(json.optInt("views", 0), json.optInt("likes", 0));
        video.setInChannel(json.optBoolean("inChannel", false));
        // optDouble without a fallback gives NaN when the key is missing or not numeric.
        video.setLat(json.optDouble("lat"));
        video.setLng(json.optDouble("lng"));
        video.setThumbId(json.optInt("thumb_id", 0));
        // type is only set when the key is present, so Video keeps its own default otherwise.
        if(json.has("type"))
            video.setType(json.optString("type", ""));
        // A JSON null reads back as the text "null" and is skipped here; a missing key gives ""
        // and is still set.
        String descr = json.optString("description", "");
        if(!descr.equals("null"))
            video.setDescription(descr);
        return video;

    }

    /**
     * Both flags false, so liked and followed come only from the JSON.
     */
    public static Video video(JSONObject json) {
        return video(json, false, false);
    }
    
    /**
     * Null in gives null out; time falls back to -1 and image to null when absent.
     */
    public static Comment comment(JSONObject json) {
    	if(json == null) return null;
    	return new Comment(json.optInt("id",0), json.optLong("time", -1), json.optString("type", ""), json.optString("body", ""), json.optString("author", ""), json.optString("uuid", ""), json.optString("avatar", ""), json.optString("image", null));
    }
    
    /**
     * getString throws JSONException when any of the three fields is missing.
     */
    public static MockFriend mockFriend(JSONObject json) throws JSONException {
    	MockFriend ret = new MockFriend();
    	ret.setId(json.getString("id"));
    	ret.setThumbnail(json.getString("thumbnail"));
    	ret.setUsername(json.getString("username"));
    	return ret;
    }
    
    /**
     * Every field is required; a missing one throws JSONException. "i_time" is kept as a string.
     */
    public static Category category(JSONObject json) throws JSONException {
    	Category ret = new Category();
    	ret.setId(json.getInt("id"));
    	ret.setTitle(json.getString("title"));
    	ret.setDescription(json.getString("description"));
    	ret.setCanonical(json.getString("canonical"));
    	ret.setFront(json.getInt("front"));
    	ret.setThumbnail(json.getString("thumbnail"));
    	ret.setVideos(json.getInt("videos"));
    	ret.setTime(json.getString("i_time"));
    	return ret;
    }

    /**
     * Filter out results existing in the received list and return a list of the new, non-duplicate results for this type.
     * @param newEntities The new page of entities.
     * @param existingEntities The existing, already fetched entities.
     * @param <T> The type.
     */
    public static <T extends Entity> List<T> filterExisting(Collection<T> newEntities, Collection<T> existingEntities) {
        // Indexes existing entities by id; when ids repeat, the last one stored wins, which does
        // not change the filtering.
        final SparseArray<T> map = new SparseArray<T>(existingEntities.size());
        for (T entity : existingEntities) {
            map.put(entity.getId(), entity);
        }
        return filterExisting(newEntities, map);
    }

    /**
     * Keeps the order of newEntities and removes only ids found in existing; repeats inside
     * newEntities are kept. Example: existing ids {1,2}, new ids {2,3,3} gives [3,3].
     */
    private static <T extends Entity> List<T> filterExisting(Collection<T> newEntities, SparseArray<T> existingEntities) {
        final List<T> finalResult = new ArrayList<T>(newEntities.size());
        for (T entity : newEntities) {
            // indexOfKey is negative when the id is absent.
            if (existingEntities.indexOfKey(entity.getId()) < 0) {
                finalResult.add(entity);
            }
        }

        return finalResult;
    }
    
    /**
     * Uses the same configured mapper, so the registered modules also apply when writing.
     */
    public static <T> String toJSON(T entity) throws JsonProcessingException {
    	return objectMapper.writeValueAsString(entity);
    }
}
