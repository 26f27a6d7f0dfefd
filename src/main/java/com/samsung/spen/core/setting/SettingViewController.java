/*
 * Controller-side contract for a setting panel. It takes a SettingViewCallback and the three
 * change listeners, answers visibility overall or for an int mode, shows or hides a given mode,
 * and hides the panel.
 */
package com.samsung.spen.core.setting;

import com.samsung.spen.core.callback.SettingViewCallback;
import com.samsung.spensdk.applistener.SettingStrokeChangeListener;
import com.samsung.spensdk.applistener.SettingTextChangeListener;
import com.samsung.spensdk.applistener.SettingViewShowListener;

public interface SettingViewController {
  public abstract void setSettingViewCallback(SettingViewCallback callback);

  public abstract void setPenEraserSettingListener(SettingStrokeChangeListener listener);

  public abstract void setTextSettingListener(SettingTextChangeListener listener);

  public abstract void setSettingViewShowListener(SettingViewShowListener listener);

  /**
   * Takes no mode, unlike isSettingViewShown, so it answers for visibility without naming a mode.
   */
  public abstract boolean isSettingViewVisible();

  public abstract boolean isSettingViewShown(int mode);

  public abstract boolean setSettingViewShown(int mode, boolean show);

  public abstract void hideSettingView();

}
