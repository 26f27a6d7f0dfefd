/*
 * Holds the parcelable state of one upload: source URI, generated session ID, notification ID,
 * byte counters and status, shared between ResumableUploadTask and the components that receive it
 * through intents. The uploading thread writes uploaded and size. Status is read and written under
 * this object's lock by both the task and the control calls. Parceling carries every field except
 * the task link, so a context rebuilt from an intent can be given a new task that resumes at the
 * stored offset.
 */
package com.quavilin.upload;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavilin.entities.Video;

import java.util.Random;

public final class UploadContext implements Parcelable {
    /**
     * Rebuilds through the private Parcel constructor, which must read fields in the same order
     * writeToParcel writes them.
     */
    public static final Creator<UploadContext> CREATOR = new Creator<UploadContext>() {
        @Override
        public UploadContext createFromParcel(Parcel source) {
            return new UploadContext(source);
        }

        @Override
        public UploadContext[] newArray(int size) {
            return new UploadContext[size];
        }
    };
    public final String fileName;
    public final Uri url;
    public final String sessionId;
    public final int startId;
    public final Video video;
    /**
     * Bytes already accepted by the server; volatile so threads other than the uploading one see
     * its latest value.
     */
    public volatile int uploaded;
    public volatile int videoId;
    public int size;
    private STATUS status = STATUS.INITIAL;
    private ResumableUploadTask task;

    public UploadContext(Uri url, int startId, Video video) {
        this.url = url;
        this.video = video;
        this.fileName = url.toString();
        // A random non-negative int followed by the current milliseconds; each chunk sends it as
        // the Session-ID header, and hashCode depends on it.
        this.sessionId = Long.toString(new Random().nextInt(Integer.MAX_VALUE)) + System.currentTimeMillis();
        this.uploaded = 0;
        this.startId = startId;
    }

    private UploadContext(Parcel source) {
        fileName = source.readString();
        url = source.readParcelable(getClass().getClassLoader());
        sessionId = source.readString();
        uploaded = source.readInt();
        size = source.readInt();
        // Status travels as its ordinal, so reordering the STATUS constants would change the
        // meaning of parceled values.
        status = STATUS.values()[source.readInt()];
        videoId = source.readInt();
        startId = source.readInt();
        video = source.readParcelable(getClass().getClassLoader());
    }

    /**
     * True only for INITIAL, CREATE or ACTIVE with bytes left; it relies on the enum order. While
     * size is still 0 it returns false, so size must be set before the upload loop starts.
     */
    public final boolean isInProgress() {
        return getStatus().ordinal() <= STATUS.ACTIVE.ordinal() && this.uploaded < this.size;
    }

    public final synchronized STATUS getStatus() {
        return status;
    }

    public final synchronized void setStatus(STATUS status) {
        this.status = status;
    }

    public final ResumableUploadTask getTask() {
        return task;
    }

    public final void setTask(ResumableUploadTask task) {
        this.task = task;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UploadContext that = (UploadContext) o;

        if (size != that.size) {
            return false;
        }
        if (uploaded != that.uploaded) {
            return false;
        }
        if (videoId != that.videoId) {
            return false;
        }
        if (fileName != null ? !fileName.equals(that.fileName) : that.fileName != null) {
            return false;
        }
        if (!sessionId.equals(that.sessionId)) {
            return false;
        }
        if (status != that.status) {
            return false;
        }
        if (task != null ? !task.equals(that.task) : that.task != null) {
            return false;
        }
        if (!url.equals(that.url)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes only sessionId, which matches equals because equal contexts always share a
        // session ID.
        return sessionId.hashCode();
    }

    @Override
    public final String toString() {
        return "UploadContext{" +
                "startId=" + startId +
                ", fileName='" + fileName + '\'' +
                ", url=" + url +
                ", sessionId='" + sessionId + '\'' +
                ", uploaded=" + uploaded +
                ", videoId=" + videoId +
                ", size=" + size +
                ", status=" + status +
                ", task=" + task +
                '}';
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeParcelable(url, flags);
        dest.writeString(sessionId);
        dest.writeInt(uploaded);
        dest.writeInt(size);
        // This write order must match the reads in the Parcel constructor.
        dest.writeInt(status.ordinal());
        dest.writeInt(videoId);
        dest.writeInt(startId);
        dest.writeParcelable(video, flags);
    }

    public static enum STATUS {
        INITIAL, CREATE, ACTIVE, PAUSE, COMPLETE, TERMINATE, ERROR;
    }
}
