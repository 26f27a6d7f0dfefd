/*
 * Extends ObjectSource with access to an SObject, an int type and an object index.
 */
package com.samsung.spen.core.object;

import com.samsung.samm.common.SObject;

public abstract interface ObjectProvider extends ObjectSource
{
  public abstract SObject getObject();

  public abstract int getType();

  public abstract int getObjectIndex();
}
