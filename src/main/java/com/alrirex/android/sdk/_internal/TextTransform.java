/*
 * Declares converting bytes to text and joining an event type with its data.
 */
package com.alrirex.android.sdk._internal;

public interface TextTransform {
  String bytesToString(byte[] bytes);

  String joinValues(String eventType, String eventData);
}
