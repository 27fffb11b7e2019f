package com.evnora.gson;

import java.lang.reflect.Type;

/**
 * Creates instances and arrays for a reflected type.
 */
interface ObjectConstructor {
  <T> T construct(Type type);
  Object constructArray(Type type, int length);
}
