/*
 * Stores one comment whose fields are set once in the constructor and never change. It derives two
 * views of its data: a relative time string and whether it is a like.
 */
package com.quavilin.entities;

import android.text.format.DateUtils;

public final class Comment extends AbstractComment
{
    private final int id;

    private final String body;
    private final String author;
    private final String uuid;
    private final String avatar;
    private final String type;
    private final long time;
    private final String pictureCommentUrl;

    public Comment(int id, long time, String type, String body, String author, String uuid, String avatar, String pictureCommentUrl)
    {
        this.id = id;
        this.type = type;
        this.time = time;
        this.body = body;
        this.author = author;
        this.uuid = uuid;
        this.avatar = avatar;
        this.pictureCommentUrl = pictureCommentUrl;
    }

    @Override
    public final int getId()
    {
        return id;
    }

    /**
     * Stored time is in seconds, so it is scaled to milliseconds and the timeDiff offset is added.
     * For example, 1000 and 500 give 1000500. Zero or negative time yields an empty string.
     */
    public final CharSequence getTime(long timeDiff)
    {
        return time > 0 ? DateUtils.getRelativeTimeSpanString(time * 1000 + timeDiff) : "";
    }

    public final boolean isLike()
    {
        // Calling equals on the literal returns false for a null type instead of throwing.
        return "like".equals(type);
    }

    /**
     * A single comment is never a grouped set of likes.
     */
    @Override
    public final boolean isLikesGroup()
    {
        return false;
    }

    public final String getBody()
    {
        return body;
    }

    public final String getAuthor()
    {
        return author;
    }

    public final String getUUID()
    {
        return uuid;
    }

    public final String getAvatar()
    {
        return avatar;
    }

    public final String getPictureCommentUrl()
    {
        return pictureCommentUrl;
    }

}
