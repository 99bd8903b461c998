package com.belbelix.sdk.nativead.json2view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a view holder field to the template view of that id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DynamicViewId {
  /**
   * The template id name, matched exactly against the ids map in bindViewHolder.
   */
  String id();
}
