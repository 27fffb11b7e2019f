package com.evnora.gson.stream;

/**
 * Nesting state of the current array, object or document level.
 */
enum JsonScope {
  EMPTY_ARRAY,
  NONEMPTY_ARRAY,
  EMPTY_OBJECT,
  DANGLING_NAME,
  NONEMPTY_OBJECT,
  EMPTY_DOCUMENT,
  NONEMPTY_DOCUMENT,
  CLOSED,
}
