/*
 * Shows a post's comments, turning the server's mixed list of comment, image and like entries into
 * rows where each run of consecutive likes collapses into one likes group. Entries arrive in bulk
 * through add(Result), which also records the clock offset used for comment times, or one at a
 * time through prependComment, which puts them on top and skips comments already present by id.
 * Every author and liker is fed to the autocompleter, and the supplied empty view is updated after
 * adds, prepends and removals.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilin.R;
import com.quavilin.entities.AbstractComment;
import com.quavilin.entities.Comment;
import com.quavilin.entities.LikesGroup;
import com.quavilin.migration.Result;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.Log;
import com.quavilin.utils.SmileyHelper;
import com.quavilin.utils.ThumbnailHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Adapter for comments, comments list on item view
 */
public class CommentsListAdapter extends BaseListAdapter<AbstractComment> {

  private final static String TAG = CommentsListAdapter.class.getSimpleName();
  private final AutocompleterAdapter autocompleterAdapter;
  /**
   * Device time minus server time in milliseconds, passed to each comment when formatting its age.
   */
  private long timeDiff = 0;
  private View emptyView;
  /**
   * While true the list shows no rows yet doesn't count as empty, and the empty view stays hidden.
   */
  private boolean fullscreen;
  private View.OnClickListener onClickListener;

  public CommentsListAdapter(Context context, AutocompleterAdapter autocompleterAdapter,
      View emptyView, View.OnClickListener onClickListener) {
    super(context);
    this.inflater = LayoutInflater.from(context);
    this.emptyView = emptyView;
    this.autocompleterAdapter = autocompleterAdapter;
    this.onClickListener = onClickListener;
  }

  @Override
  public int getCount() {
    return fullscreen ? 0 : super.getCount();
  }

  @Override
  public boolean isEmpty() {
    return fullscreen ? false : super.isEmpty();
  }

  public final AutocompleterAdapter getAutocompleterAdapter() {
    return autocompleterAdapter;
  }

  /**
   * Likes are buffered until the next comment or image, or the end; entries like a, like b,
   * comment c, like d give a group of a and b, then c, then a group of d. Entries of other types
   * are skipped.
   */
  private List<AbstractComment> toList(JSONArray comments) {
    List<AbstractComment> list = new ArrayList<AbstractComment>();
    if (comments != null) {
      int l = comments.length();
      List<String> likers = new ArrayList<String>();
      JSONObject entry;

      for (int i = 0; i < l; i++) {
        entry = comments.optJSONObject(i);
        if (entry.optString("type", "").equals("comment") ||
            entry.optString("type", "").equals("image")) {
          // Flushing here keeps each likes group ahead of the comment that followed it.
          if (likers.size() > 0) {
            list.add(new LikesGroup(context, likers));
            likers.clear();
          }

          Comment comment = EntitiesFactory.comment(entry);
          list.add(comment);
          autocompleterAdapter.addUsername(comment.getAuthor());
        } else if (entry.optString("type", "").equals("like")) {
          String username = entry.optString("author", "");
          autocompleterAdapter.addUsername(username);
          likers.add(username);
        }
      }

      if (likers.size() > 0) {
        list.add(new LikesGroup(context, likers));
      }
    }
    return list;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  /**
   * Likes groups and comments use different layouts, so the two view types keep a recycled view
   * from landing on the wrong kind of row.
   */
  @Override
  public int getItemViewType(int position) {
    return getItem(position).isLikesGroup() ? 0 : 1;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup container) {
    View view = null;
    ViewHolder holder;
    AbstractComment item;
    item = getItem(position);
    if (item != null) {
      if (convertView == null) {
        holder = new ViewHolder();
        if (item.isLikesGroup()) {
          // The likes layout is a lone TextView, which serves as the holder's author field; the
          // other holder fields stay null for this kind of row.
          view = inflater.inflate(R.layout.comment_likes_item, null);
          holder.author = (TextView) view;
        } else {
          view = inflater.inflate(R.layout.comment_item, null);
          holder.author = (TextView) view.findViewById(R.id.item_comment_author);
          holder.added = (TextView) view.findViewById(R.id.item_comment_added);
          holder.body = (TextView) view.findViewById(R.id.item_comment_body);
          holder.commentPicture = (ImageView) view.findViewById(R.id.picture_comment);
        }

        view.setTag(R.id.tag_key_holder, holder);
      } else {
        // Reusing a already created view
        view = convertView;
        holder = (ViewHolder) view.getTag(R.id.tag_key_holder);
      }
      // Tagged on every bind, so the tag always matches the row's current item.
      view.setTag(R.id.tag_key_view, item);
      if (!item.isLikesGroup()) {
        Comment comment = (Comment) item;
        holder.author.setText(comment.getAuthor());
        holder.author.setTag(R.id.tag_key_item_username, comment.getAuthor());
        holder.author.setTag(R.id.tag_key_item_uuid, comment.getUUID());
        holder.author.setOnClickListener(onClickListener);
        holder.added.setText(comment.getTime(timeDiff));
        if (comment.getBody() != null) {
          SmileyHelper.setText(holder.body, comment.getBody());
        }
        // A comment with a picture URL shows the image in place of its body text.
        if (comment.getPictureCommentUrl() != null) {
          ImageLoader.getInstance().displayImage(
              comment.getPictureCommentUrl(), holder.commentPicture);
          holder.commentPicture.setVisibility(View.VISIBLE);
          holder.body.setVisibility(View.GONE);
        } else {
          holder.body.setVisibility(View.VISIBLE);
          holder.commentPicture.setVisibility(View.GONE);
        }
        ThumbnailHelper.displayUserPicture(view, comment.getAvatar(), comment.getUUID());
      } else {
        holder.author.setText(((LikesGroup) item).getSpannable());
      }
    }

    return view;
  }

  /**
   * The server time arrives in seconds: with a time of 1000 and a device clock of 1,002,000 ms,
   * timeDiff becomes 2000. If parsing fails, nothing is added and a warning is logged.
   */
  public final void add(Result res) {
    try {
      timeDiff = new Date().getTime() - res.getLong("time") * 1000;
      add(toList(res.getJSONArray("comments")));
    } catch (JSONException e) {
      Log.w(TAG, "Unable to parse json", e);
    }
  }

  /**
   * Refreshes the empty view after any bulk add.
   */
  @Override
  public final boolean add(Collection<AbstractComment> items) {
    boolean res = super.add(items);
    checkIfEmptyView();
    return res;
  }

  /**
   * Visible only when there is no data and fullscreen is false.
   */
  public final void checkIfEmptyView() {
    emptyView.setVisibility(data.size() <= 0 && !fullscreen ? View.VISIBLE : View.GONE);
  }

  @Override
  protected final boolean doApplyUpdates(JSONArray json) {
    return false;
  }

  @Override
  protected final Parcelable.Creator<AbstractComment> getCreator() {
    throw new UnsupportedOperationException("Creator not implemented. You can do it yourself");
  }

  /**
   * A like arrives as a likes group holding just that author. The list is refreshed even when the
   * private overload skips a duplicate.
   */
  public final void prependComment(JSONObject json) {
    if (json.optString("type", "").equals("like")) {
      prependComment(new LikesGroup(context, Arrays.asList(new String[] {json.optString("author", "")})));
    } else {
      prependComment(EntitiesFactory.comment(json));
    }

    notifyDataSetChanged();
  }

  /**
   * Null items are ignored. Comments whose id is already in the list are skipped; likes groups are
   * always added at the top and never merged with a group already there.
   */
  private void prependComment(AbstractComment item) {
    boolean checkAdd = true;
    if (item != null) {
      if (!item.isLikesGroup()) {
        for (AbstractComment existing : data) {
          if (!existing.isLikesGroup() && existing.getId() == item.getId()) {
            checkAdd = false;
            break;
          }
        }
      }
      if (checkAdd) {
        data.add(0, item);

        if (item instanceof Comment) {
          autocompleterAdapter.addUsername(((Comment) item).getAuthor());
        } else if (item instanceof LikesGroup) {
          autocompleterAdapter.addUsernames(((LikesGroup) item).getUsernames());
        }

        checkIfEmptyView();
      }
    }
  }

  /**
   * Removes the first comment with this id; likes groups are never matched, and nothing is
   * refreshed when no match is found.
   */
  public final void removeComment(final int id) {
    boolean found = false;

    for (int i = 0; i < data.size(); i++) {
      AbstractComment comment = data.get(i);
      if (!comment.isLikesGroup() && comment.getId() == id) {
        data.remove(i);
        found = true;
        break;
      }
    }

    if (found) {
      notifyDataSetChanged();
      checkIfEmptyView();
    }
  }

  /**
   * Cached child views of a row, stored under tag_key_holder; for a likes row only author is set.
   */
  private static final class ViewHolder {

    TextView author;
    TextView added;
    TextView body;
    ImageView commentPicture;
  }

}
