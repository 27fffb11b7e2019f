package com.evnora.gson;

/**
 * Converts an object to the given target type.
 */
interface TypeAdapter {
  <T> T adaptType(Object object, Class<T> targetType);
}
