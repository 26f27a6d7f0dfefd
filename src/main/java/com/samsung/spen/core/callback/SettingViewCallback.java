/*
 * Host-side hooks for a setting panel. They set and get the panel ViewGroup and expose the canvas
 * view. They register listeners for pen/eraser, text and panel-show changes. They build the panel
 * from a color map of string to Integer and a font map of string to string. They query or toggle
 * visibility per int mode, show or hide the clear-all control, and hide the input method.
 */
package com.samsung.spen.core.callback;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.spensdk.applistener.SettingStrokeChangeListener;
import com.samsung.spensdk.applistener.SettingTextChangeListener;
import com.samsung.spensdk.applistener.SettingViewShowListener;

import java.util.HashMap;

public interface SettingViewCallback {
  public abstract boolean onSetSettingView(ViewGroup settingView);

  public abstract ViewGroup onGetSettingView();

  public abstract boolean onSetEraserClearAllVisible(boolean visible);

  public abstract View onGetCanvasView();

  public abstract void onSetOnSCanvasLayoutPenEraserSettingListener(
      SettingStrokeChangeListener listener);

  public abstract void onSetOnSCanvasLayoutTextSettingListener(SettingTextChangeListener listener);

  public abstract void onSetOnSCanvasLayoutSettingViewListener(SettingViewShowListener listener);

  public abstract boolean onCreateSettingView(Context context, HashMap<String, Integer> colorList,
      HashMap<String, String> fontList);

  public abstract boolean onIsSettingViewVisible(int mode);

  public abstract boolean onShowSettingView(int mode, boolean show);

  public abstract void onHideIME();

}
