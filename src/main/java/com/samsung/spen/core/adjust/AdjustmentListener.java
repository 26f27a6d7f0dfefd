package com.samsung.spen.core.adjust;

/**
 * Level calls take an int mode and a float amount; base calls take only the amount.
 */
public abstract interface AdjustmentListener
{
  public abstract boolean decreaseLevel(int paramInt, float paramFloat);

  public abstract boolean increaseLevel(int paramInt, float paramFloat);

  public abstract boolean decreaseAltLevel(int paramInt, float paramFloat);

  public abstract boolean decreaseBase(float paramFloat);

  public abstract boolean increaseBase(float paramFloat);

  public abstract boolean stopLevel(int paramInt);

  public abstract boolean stopBase();

  public abstract boolean stopAlt();
}
