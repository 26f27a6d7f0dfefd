/*
 * Routes level-adjust requests to LevelSetter fields chosen by direction and int mode. It calls
 * adjust(false, amount) to lower, adjust(true, amount) to raise and stop() to halt. Modes 0, 1, 2
 * and 6 have setters both ways, while mode 4 has only an increase setter; base calls go to a
 * separate down/up pair. Each setter is null-checked, so a missing setter or an unlisted mode is a
 * silent no-op, and every method returns true.
 */
package com.samsung.spen.core.adjust;

import android.content.Context;

public final class AdjustmentDispatcher implements AdjustmentListener
{
  private Context context;
  private com.samsung.samm.lib.engine.control.StrokeAdjuster strokeAdjuster;
  /**
   * Per-mode setters: the Down ones serve decreaseLevel, and the Up ones serve increaseLevel and
   * stopLevel.
   */
  private com.samsung.samm.lib.engine.control.LevelSetter zeroDownSetter;
  private com.samsung.samm.lib.engine.control.LevelSetter oneDownSetter;
  private com.samsung.samm.lib.engine.control.LevelSetter twoDownSetter;
  private com.samsung.samm.lib.engine.control.LevelSetter sixDownSetter; 
  private com.samsung.samm.lib.engine.control.LevelSetter zeroUpSetter; 
  private com.samsung.samm.lib.engine.control.LevelSetter oneUpSetter; 
  private com.samsung.samm.lib.engine.control.LevelSetter twoUpSetter; 
  private com.samsung.samm.lib.engine.control.LevelSetter sixUpSetter;
  
  /**
   * Alternate decrease setters, used only by decreaseAltLevel for modes 0, 1, 2 and 6.
   */
  private com.samsung.samm.lib.engine.control.LevelSetter zeroDownAltSetter;
  private com.samsung.samm.lib.engine.control.LevelSetter oneDownAltSetter;
  private com.samsung.samm.lib.engine.control.LevelSetter twoDownAltSetter;
  private com.samsung.samm.lib.engine.control.LevelSetter sixDownAltSetter;
  /**
   * The only setter for mode 4, reached by increaseLevel and stopLevel.
   */
  private com.samsung.samm.lib.engine.control.LevelSetter fourUpSetter; 
  /**
   * Base pair: baseDownSetter serves decreaseBase and stopBase, and baseUpSetter serves
   * increaseBase and stopAlt.
   */
  private com.samsung.samm.lib.engine.control.LevelSetter baseDownSetter;
  private com.samsung.samm.lib.engine.control.LevelSetter baseUpSetter;
  private com.samsung.samm.lib.engine.control.LevelSetter fallbackSetter;

  /**
   * Every setter starts null, so its matching calls below do nothing while it stays null; only
   * context comes from the argument.
   */
  public AdjustmentDispatcher(Context context)
  {
    this.context = null;
    this.strokeAdjuster = null;
    this.zeroDownSetter = null;
    this.oneDownSetter = null;
    this.twoDownSetter = null;
    this.sixDownSetter = null;
    this.zeroUpSetter = null;
    this.oneUpSetter = null;
    this.twoUpSetter = null;
    this.sixUpSetter = null;
    
    this.zeroDownAltSetter = null;
    this.oneDownAltSetter = null;
    this.twoDownAltSetter = null;
    this.sixDownAltSetter = null;
    
    this.fourUpSetter = null;
    this.baseDownSetter = null;
    this.baseUpSetter = null;
    this.fallbackSetter = null;

    this.context = context;

  }

  /**
   * Picks the Down setter for the mode through an if-else chain. For example, mode 2 with amount
   * 0.5 reaches twoDownSetter.adjust(false, 0.5), while mode 3 matches no branch and nothing runs.
   */
  @Override
  public final boolean decreaseLevel(int mode, float amount)
  {
    // mode 4 has no decrease setter
    if (mode == 0) {
      if (this.zeroDownSetter != null)
      {
        this.zeroDownSetter.adjust(false, amount);
      }
    } else if (mode == 1) {
      if (this.oneDownSetter != null)
      {
        this.oneDownSetter.adjust(false, amount);
      }
    } else if (mode == 2) {
      if (this.twoDownSetter != null)
      {
        this.twoDownSetter.adjust(false, amount);
      }
    } else if (mode == 6){ 
      if (this.sixDownSetter != null)
      {
        this.sixDownSetter.adjust(false, amount);
      }
    }
    
    // True whether or not a setter ran, so the result cannot tell a handled mode from an ignored
    // one.
    return true;
  }

  /**
   * Same dispatch as decreaseLevel, but through the Up setters with adjust(true, amount); mode 4
   * is accepted here through fourUpSetter.
   */
  @Override
  public final boolean increaseLevel(int mode, float amount)
  {
    if (mode == 0) {
      if (this.zeroUpSetter != null)
      {
        this.zeroUpSetter.adjust(true, amount);
      }
    } else if (mode == 1) {
      if (this.oneUpSetter != null)
      {
        this.oneUpSetter.adjust(true, amount);
      }
    } else if (mode == 2) {
      if (this.twoUpSetter != null)
      {
        this.twoUpSetter.adjust(true, amount);
      }
    } else if (mode == 4) {
      if (this.fourUpSetter != null)
      {
        this.fourUpSetter.adjust(true, amount);
      }
    } else if (mode == 6) {
      if (this.sixUpSetter != null)
      {
        this.sixUpSetter.adjust(true, amount);
      }
    }
    
    return true;
  }

  /**
   * Dispatches like decreaseLevel but to the Alt setters, still passing false.
   */
  @Override
  public final boolean decreaseAltLevel(int mode, float amount)
  {
    // mode 4 has no alternate decrease setter
    if (mode == 0) {
      if (this.zeroDownAltSetter != null)
      {
        this.zeroDownAltSetter.adjust(false, amount);
      }
    } else if (mode == 1) {
      if (this.oneDownAltSetter != null)
      {
        this.oneDownAltSetter.adjust(false, amount);
      }
    } else if (mode == 2) {
      if (this.twoDownAltSetter != null)
      {
        this.twoDownAltSetter.adjust(false, amount);
      }
    } else if (mode == 6){ 
      if (this.sixDownAltSetter != null)
      {
        this.sixDownAltSetter.adjust(false, amount);
      }
    }
    
    return true;
  }

  /**
   * Lowers the base through baseDownSetter; no mode is involved.
   */
  @Override
  public final boolean decreaseBase(float amount)
  {
    if (this.baseDownSetter != null) {
      this.baseDownSetter.adjust(false, amount);
    }
    return true;
  }

  @Override
  public final boolean increaseBase(float amount)
  {
    if (this.baseUpSetter != null) {
      this.baseUpSetter.adjust(true, amount);
    }
    return true;
  }

  /**
   * Halts only the Up setter that increaseLevel would use for the mode.
   */
  @Override
  public final boolean stopLevel(int mode)
  {
    if (mode == 0) {
      if (this.zeroUpSetter != null)
      {
        this.zeroUpSetter.stop();
      }
    } else if (mode == 1) {
      if (this.oneUpSetter != null)
      {
        this.oneUpSetter.stop();
      }
    } else if (mode == 2) {
      if (this.twoUpSetter != null)
      {
        this.twoUpSetter.stop();
      }
    } else if (mode == 4) {
      if (this.fourUpSetter != null)
      {
        this.fourUpSetter.stop();
      }
    } else if (mode == 6) {
      if (this.sixUpSetter != null)
      {
        this.sixUpSetter.stop();
      }
    }
    
    return true;
  }

  @Override
  public final boolean stopBase()
  {
    if (this.baseDownSetter != null) {
      this.baseDownSetter.stop();
    }

    return true;
  }

  /**
   * Stops baseUpSetter, the setter that increaseBase drives.
   */
  @Override
  public final boolean stopAlt() {
    if (this.baseUpSetter != null) {
      this.baseUpSetter.stop();
    }
    return true;
  }
}
