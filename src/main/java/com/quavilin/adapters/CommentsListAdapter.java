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
  private long timeDiff = 0;
  private View emptyView;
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

  /**
   * In fullscreen mode no rows are reported. isEmpty() stays false, so the list's own empty view
   * is not shown either.
   */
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
   * Runs of consecutive likes collapse into one LikesGroup, and each comment or image ends a run.
   * For example, [like a, like b, comment, like c] becomes [group(a, b), comment, group(c)]. Other
   * types are skipped, and a null array gives an empty list.
   */
  private List<AbstractComment> toList(JSONArray comments) {
    List<AbstractComment> comntsLst = new ArrayList<AbstractComment>();
    if (comments != null) {
      int l = comments.length();
      List<String> seq = new ArrayList<String>();
      JSONObject cb;

      for (int i = 0; i < l; i++) {
        cb = comments.optJSONObject(i);
        if (cb.optString("type", "").equals("comment") ||
            cb.optString("type", "").equals("image")) {
          if (seq.size() > 0) {
            comntsLst.add(new LikesGroup(context, seq));
            seq.clear();
          }

          Comment tmp = EntitiesFactory.comment(cb);
          comntsLst.add(tmp);
          autocompleterAdapter.addUsername(tmp.getAuthor());
        } else if (cb.optString("type", "").equals("like")) {
          String username = cb.optString("author", "");
          autocompleterAdapter.addUsername(username);
          seq.add(username);
        }
      }

      if (seq.size() > 0) {
        comntsLst.add(new LikesGroup(context, seq));
      }
    }
    return comntsLst;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    return getItem(position).isLikesGroup() ? 0 : 1;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup container) {
    View v = null;
    ViewHolder h;
    AbstractComment cc;
    cc = getItem(position);
    if (cc != null) {
      if (convertView == null) {
        h = new ViewHolder();
        if (cc.isLikesGroup()) {
          v = inflater.inflate(R.layout.comment_likes_item, null);
          h.author = (TextView) v;
        } else {
          v = inflater.inflate(R.layout.comment_item, null);
          h.author = (TextView) v.findViewById(R.id.item_comment_author);
          h.added = (TextView) v.findViewById(R.id.item_comment_added);
          h.body = (TextView) v.findViewById(R.id.item_comment_body);
          h.commentPicture = (ImageView) v.findViewById(R.id.picture_comment);
        }

        // The holder lives under its own tag key. The bound entity goes under tag_key_view.
        v.setTag(R.id.tag_key_holder, h);
      } else {
        // Reusing a already created view
        v = convertView;
        h = (ViewHolder) v.getTag(R.id.tag_key_holder);
      }
      v.setTag(R.id.tag_key_view, cc);
      if (!cc.isLikesGroup()) {
        Comment c = (Comment) cc;
        h.author.setText(c.getAuthor());
        h.author.setTag(R.id.tag_key_item_username, c.getAuthor());
        h.author.setTag(R.id.tag_key_item_uuid, c.getUUID());
        h.author.setOnClickListener(onClickListener);
        // timeDiff shifts server timestamps onto the device clock.
        h.added.setText(c.getTime(timeDiff));
        if (c.getBody() != null) {
          SmileyHelper.setText(h.body, c.getBody());
        }
        // A picture comment hides the body and a text comment hides the picture. Both are set
        // because the row may be recycled.
        if (c.getPictureCommentUrl() != null) {
          ImageLoader.getInstance().displayImage(
              String.valueOf(c.getPictureCommentUrl()), h.commentPicture);
          h.commentPicture.setVisibility(View.VISIBLE);
          h.body.setVisibility(View.GONE);
        } else {
          h.body.setVisibility(View.VISIBLE);
          h.commentPicture.setVisibility(View.GONE);
        }
        ThumbnailHelper.displayUserPicture(v, c.getAvatar(), c.getUUID());
      } else {
        h.author.setText(((LikesGroup) cc).getSpannable());
      }
    }

    return v;
  }

  public final void add(Result res) {
    try {
      // Device time in ms minus server time in seconds times 1000. For example, device
      // 1,000,005,000 ms and server 1,000,000 s give 5,000 ms.
      timeDiff = new Date().getTime() - res.getLong("time") * 1000;
      add(toList(res.getJSONArray("comments")));
    } catch (JSONException e) {
      // A parse failure is only logged. If "comments" is what fails, timeDiff has already been
      // updated.
      Log.w(TAG, "Unable to parse json", e);
    }
  }

  @Override
  public final boolean add(Collection<AbstractComment> item) {
    // Every bulk add refreshes the empty view.
    boolean res = super.add(item);
    checkIfEmptyView();
    return res;
  }

  public final void checkIfEmptyView() {
    // The empty view is shown only when there is no data and the adapter is not fullscreen.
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
   * Each pushed like becomes its own single-user group. It is not merged into a neighbouring
   * group.
   */
  public final void prependComment(JSONObject jo) {
    if (jo.optString("type", "").equals("like")) {
      prependComment(new LikesGroup(context, Arrays.asList(new String[] {jo.optString("author", "")})));
    } else {
      prependComment(EntitiesFactory.comment(jo));
    }

    notifyDataSetChanged();
  }

  private void prependComment(AbstractComment item) {
    boolean checkAdd = true;
    if (item != null) {
      if (!item.isLikesGroup()) {
        // A comment whose id is already present is ignored, so a repeated push does not duplicate
        // it. Likes groups are always prepended.
        for (AbstractComment i : data) {
          if (!i.isLikesGroup() && i.getId() == item.getId()) {
            checkAdd = false;
            break;
          }
        }
      }
      if (checkAdd) {
        // The newest entry goes to the top.
        data.add(0, item);

        if (item instanceof Comment) {
          autocompleterAdapter.addUsername(((Comment) item).getAuthor());
        } else if (item instanceof LikesGroup) {
          autocompleterAdapter.addUsernames(((LikesGroup) item).getUsernames());
        }

        // This method does not notify. The public prependComment does so after it returns.
        checkIfEmptyView();
      }
    }
  }

  public final void removeComment(final int id) {
    boolean found = false;

    for (int i = 0; i < data.size(); i++) {
      AbstractComment a = data.get(i);
      // Likes groups are never removed here, and only the first matching comment is.
      if (!a.isLikesGroup() && ((Comment) a).getId() == id) {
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

  private static final class ViewHolder {

    TextView author;
    TextView added;
    TextView body;
    ImageView commentPicture;
  }

}
