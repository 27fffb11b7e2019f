package com.evnora.gson;

final class ObjectNavigatorFactory {

  private final ExclusionStrategy strategy;
  private final FieldNamingStrategy2 fieldNamingPolicy;

  /**
   * The naming policy is required, but a null exclusion strategy is replaced with a
   * NullExclusionStrategy.
   */
  public ObjectNavigatorFactory(ExclusionStrategy strategy, FieldNamingStrategy2 fieldNamingPolicy) {
    Preconditions.checkNotNull(fieldNamingPolicy);
    this.strategy = (strategy == null ? new NullExclusionStrategy() : strategy);
    this.fieldNamingPolicy = fieldNamingPolicy;
  }

  public ObjectNavigator create(ObjectTypePair objTypePair) {
    return new ObjectNavigator(objTypePair, strategy);
  }

  FieldNamingStrategy2 getFieldNamingPolicy() {
    return fieldNamingPolicy;
  }
}
