/*
 * Holds a user's profile fields and counters as a Parcelable entity, and maps them to JSON through
 * Jackson annotations on the Twitter id field and on several getters. writeToParcel flattens the
 * fields into an int array, a String array and a boolean array. CREATOR reads those arrays back by
 * position, so any change to one side must be matched on the other. The linked-account checks
 * treat a null id and the literal text "null" the same way, as no linked account. Equality
 * compares every field, while the hash uses only id.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class User implements Entity {
    /**
     * Rebuilds a User from the three arrays that writeToParcel wrote. Each array here must be
     * sized to the count written there: 8 ints, 12 strings and 1 boolean. Each index follows that
     * writing order. For example, bio is the sixth string written, so it is strings[5], and gender
     * is the second int written, so it is ints[1].
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(final Parcel source) {
            final int[] ints = new int[8];
            source.readIntArray(ints);
            final String[] strings = new String[12];
            source.readStringArray(strings);
            final boolean[] booleans = new boolean[1];
            source.readBooleanArray(booleans);
            // The constructor takes its strings in a different order from the parcel, so the
            // indices here are not sequential. Token is strings[3] but is the eighth argument.
            User user = new User(
                    ints[0],
                    strings[0],
                    strings[1],
                    strings[2],
                    strings[5],
                    strings[6],
                    strings[7],
                    strings[3],
                    booleans[0],
                    strings[4],
                    ints[1],
                    strings[10]
                    );
            // The values the constructor does not accept (strings 8, 9 and 11, and ints 2 to 7)
            // are applied through setters afterwards.
            user.setFacebookUid(strings[8]);
            user.setTwitterUid(strings[9]);
            user.setFollows(ints[2]);
            user.setFollowers(ints[3]);
            user.setVideos(ints[4]);
            user.setLikes(ints[5]);
            user.setChannels(ints[6]);
            user.setSubscriptions(ints[7]);
            user.setGoogleId(strings[11]);
            return user;
        }

        @Override
        public User[] newArray(final int size) {
            return new User[size];
        }
    };
    private final int id;
    private final String uuid;
    private final String username;
    private String password;
    private String token;
    private String location;
    private String bio;
    private String profilePictureUrl;
    private String chatPictureUrl;
    /**
     * The counters start at 0. They change only through their setters or when read from a parcel.
     */
    private int follows = 0;
    private int followers = 0;
    private int videos = 0;
    private int likes = 0;
    private int channels;
    private int gender;
    private String facebookUid;
    /**
     * The annotation sits on the field because the class has a setter for it but no getter, so
     * Jackson binds tw_uid to the field itself.
     */
    @JsonProperty("tw_uid")
    private String twitterUid;
    private boolean isFollowed = false;
    private String lang;
    private int subscriptions;
    private String googleId;

    public User(final int id,
                final String uuid,
                final String username,
                final String password,
                final String bio,
                final String profilePictureUrl,
                final String chatPictureUrl,
                final String token,
                final boolean isFollowed,
                final String location,
                final int gender,
                final String lang) {
        this.id = id;
        this.uuid = uuid;
        this.username = username;
        this.password = password;
        this.token = token;
        this.bio = bio;
        this.profilePictureUrl = profilePictureUrl;
        this.chatPictureUrl = chatPictureUrl;
        this.isFollowed = isFollowed;
        this.location = location;
        this.gender = gender;
        this.lang = lang;
    }

    /**
     * Minimal constructor. id is fixed at 0, the counters stay at 0, isFollowed stays false, and
     * every other string is null.
     */
    public User(String uuid, String username) {
        this.id = 0;
        this.uuid = uuid;
        this.username = username;
    }

    public final String getUuid() {
        return uuid;
    }

    public final String getUsername() {
        return username;
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(final String password) {
        this.password = password;
    }

    /**
     * Exposed to Jackson under the JSON name picture rather than the Java property name.
     */
    @JsonProperty("picture")
    public final String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    public final void setProfilePictureUrl(final String profilePictureUrl) {
        this.profilePictureUrl = profilePictureUrl;
    }

    /**
     * Exposed to Jackson under the JSON name chatPicture.
     */
    @JsonProperty("chatPicture")
    public final String getChatPictureUrl() {
        return chatPictureUrl;
    }

    public final void setChatPictureUrl(final String chatPictureUrl) {
        this.chatPictureUrl = chatPictureUrl;
    }

    public final String getToken() {
        return token;
    }

    public final void setToken(final String token) {
        this.token = token;
    }

    public final String getBio() {
        return bio;
    }

    public final void setBio(final String bio) {
        this.bio = bio;
    }

    /**
     * Serialized as userId. id is final and is set only by a constructor, including the one
     * CREATOR calls.
     */
    @Override
    @JsonProperty("userId")
    public final int getId() {
        return id;
    }

    public final int getFollows() {
        return follows;
    }

    public final void setFollows(final int follows) {
        this.follows = follows;
    }

    public final int getFollowers() {
        return followers;
    }

    public final void setFollowers(final int followers) {
        this.followers = followers;
    }

    public final int getVideos() {
        return videos;
    }

    public final void setVideos(final int videos) {
        this.videos = videos;
    }

    /**
     * Exposed to Jackson as is_followed instead of the name derived from the getter.
     */
    @JsonProperty("is_followed")
    public final boolean isFollowed() {
        return isFollowed;
    }

    public final void setFollowed(final boolean followed) {
        isFollowed = followed;
    }

    public final String getLocation() {
        return location;
    }

    public final void setLocation(final String location) {
        this.location = location;
    }

    /**
     * The JSON name likes_out maps onto the likes counter.
     */
    @JsonProperty("likes_out")
    public final int getLikes() {
        return likes;
    }

    public final void setLikes(final int likes) {
        this.likes = likes;
    }

    /**
     * The JSON name sex maps onto the gender int.
     */
    @JsonProperty("sex")
    public final int getGender() {
        return gender;
    }

    public final void setGender(final int gender) {
        this.gender = gender;
    }

    public final int getChannels() {
        return channels;
    }

    public final void setChannels(final int channels) {
        this.channels = channels;
    }

    /**
     * True only when twitterUid is non-null and is not the text "null", which counts as no id. For
     * example, "null" gives false and "42" gives true.
     */
    public final boolean isTwitterUser() {
        return null != twitterUid && !twitterUid.equals("null");
    }

    /**
     * Same rule as isTwitterUser: both null and the text "null" give false.
     */
    public final boolean isFacebookUser() {
        return null != facebookUid && !facebookUid.equals("null");
    }

    /**
     * Exposed to Jackson as fb_uid.
     */
    @JsonProperty("fb_uid")
    public final String getFacebookUid() {
        return facebookUid;
    }

    public final void setFacebookUid(final String facebookUid) {
        this.facebookUid = facebookUid;
    }

    public final void setTwitterUid(final String twitterUid) {
        this.twitterUid = twitterUid;
    }

    public final String getLang() {
        return lang;
    }

    public final int getSubscriptions() {
        return subscriptions;
    }

    public final void setSubscriptions(final int subscriptions) {
        this.subscriptions = subscriptions;
    }

    /**
     * Same null or "null" rule as the other linked-account checks, applied to googleId.
     */
    public final boolean isGoogleUser() {
        return null != googleId && !googleId.equals("null");
    }

    /**
     * Exposed to Jackson as google_id.
     */
    @JsonProperty("google_id")
    public final String getGoogleId() {
        return googleId;
    }

    public final void setGoogleId(final String googleId) {
        this.googleId = googleId;
    }

    /**
     * No file descriptors are written into the parcel, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of this int array fixes the indices CREATOR reads: id at 0, gender at 1, then the
     * six counters from follows to subscriptions at 2 to 7.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeIntArray(new int[]{
                this.id,
                this.gender,
                this.follows,
                this.followers,
                this.videos,
                this.likes,
                this.channels,
                this.subscriptions
        });
        // CREATOR reads these twelve strings by position. To add a field, append it at the end
        // here and enlarge the array and its index mapping in CREATOR.
        dest.writeStringArray(new String[]{
                this.uuid,
                this.username,
                this.password,
                this.token,
                this.location,
                this.bio,
                this.profilePictureUrl,
                this.chatPictureUrl,
                this.facebookUid,
                this.twitterUid,
                this.lang,
                this.googleId
        });
        // The single flag is wrapped in an array so that CREATOR can read it with readBooleanArray
        // into a one-element array.
        dest.writeBooleanArray(new boolean[]{
                this.isFollowed
        });
    }

    /**
     * Compares every field, including the counters. A null string matches only null, and a
     * non-null string is compared with String.equals.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final User user = (User) o;

        return channels == user.channels
                && followers == user.followers
                && follows == user.follows
                && gender == user.gender
                && id == user.id
                && isFollowed == user.isFollowed
                && likes == user.likes
                && subscriptions == user.subscriptions
                && videos == user.videos
                && !(bio != null ? !bio.equals(user.bio) : user.bio != null)
                && !(chatPictureUrl != null ? !chatPictureUrl.equals(user.chatPictureUrl) : user.chatPictureUrl != null)
                && !(facebookUid != null ? !facebookUid.equals(user.facebookUid) : user.facebookUid != null)
                && !(googleId != null ? !googleId.equals(user.googleId) : user.googleId != null)
                && !(lang != null ? !lang.equals(user.lang) : user.lang != null)
                && !(location != null ? !location.equals(user.location) : user.location != null)
                && !(password != null ? !password.equals(user.password) : user.password != null)
                && !(profilePictureUrl != null ? !profilePictureUrl.equals(user.profilePictureUrl) : user.profilePictureUrl != null)
                && !(token != null ? !token.equals(user.token) : user.token != null)
                && !(twitterUid != null ? !twitterUid.equals(user.twitterUid) : user.twitterUid != null)
                && !(username != null ? !username.equals(user.username) : user.username != null)
                && !(uuid != null ? !uuid.equals(user.uuid) : user.uuid != null);
    }

    /**
     * Uses only id. This stays consistent with equals, because equal users always share an id, but
     * users with the same id and different other fields collide.
     */
    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Lists every field by name. A null string prints as null inside the quotes.
     */
    @Override
    public String toString() {
        return "User{" +
                "id=" + id +
                ", uuid='" + uuid + '\'' +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", token='" + token + '\'' +
                ", location='" + location + '\'' +
                ", gender=" + gender +
                ", bio='" + bio + '\'' +
                ", profilePictureUrl='" + profilePictureUrl + '\'' +
                ", chatPictureUrl='" + chatPictureUrl + '\'' +
                ", follows=" + follows +
                ", followers=" + followers +
                ", videos=" + videos +
                ", likes=" + likes +
                ", channels=" + channels +
                ", subscriptions=" + subscriptions +
                ", facebookUid='" + facebookUid + '\'' +
                ", twitterUid='" + twitterUid + '\'' +
                ", isFollowed=" + isFollowed +
                ", lang='" + lang + '\'' +
                ", googleId='" + googleId + '\'' +
                '}';
    }
}
