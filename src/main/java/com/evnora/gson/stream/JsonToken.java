package com.evnora.gson.stream;

/**
 * Kinds of token in a JSON stream; END_DOCUMENT follows the last value.
 */
public enum JsonToken {
  BEGIN_ARRAY,
  END_ARRAY,
  BEGIN_OBJECT,
  END_OBJECT,
  NAME,
  STRING,
  NUMBER,
  BOOLEAN,
  NULL,
  END_DOCUMENT
}
