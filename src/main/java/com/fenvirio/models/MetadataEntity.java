/*
 * Contract for entities listed by id and display name under a numbered, named section; the TYPE_
 * constants number three entity kinds.
 */
package com.fenvirio.models;

import android.content.Context;

public abstract interface MetadataEntity
{
  public static final int TYPE_EXPENSE_CATEGORY = 3;
  public static final int TYPE_PROJECT = 1;
  public static final int TYPE_TASK = 2;

    int getEntityId();

    String getEntityName();

    long getSectionId();

    String getSectionName(Context context);
}
