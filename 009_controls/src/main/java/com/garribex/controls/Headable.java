/*
 * Lets a control supply header text for a label shown beside it.
 */
package com.garribex.controls;

public interface Headable {
  String getHeader();
}
