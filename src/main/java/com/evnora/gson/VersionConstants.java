package com.evnora.gson;

/**
 * Holds constants only; the private constructor blocks instances.
 */
final class VersionConstants {
  static final double IGNORE_VERSIONS = -1.0D;

  private VersionConstants() {}
}
