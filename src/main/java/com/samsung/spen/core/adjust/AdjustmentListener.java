/*
 * Contract for level adjustments: per-mode increase and decrease, an alternate decrease, base
 * increase and decrease, and three stop calls. AdjustmentDispatcher implements it and returns true
 * from each method.
 */
package com.samsung.spen.core.adjust;

public abstract interface AdjustmentListener
{
  public abstract boolean decreaseLevel(int mode, float amount);

  public abstract boolean increaseLevel(int mode, float amount);

  public abstract boolean decreaseAltLevel(int mode, float amount);

  public abstract boolean decreaseBase(float amount);

  public abstract boolean increaseBase(float amount);

  public abstract boolean stopLevel(int mode);

  public abstract boolean stopBase();

  public abstract boolean stopAlt();
}
