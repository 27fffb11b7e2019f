package com.evnora.gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Naming policy that forces the first letter of a field name to upper or lower case, keeping any
 * leading non-letters, so with UPPER "_foo" becomes "_Foo".
 */
final class ModifyFirstLetterNamingPolicy extends RecursiveFieldNamingPolicy {

  private final LetterModifier letterModifier;

  /**
   * The modifier is required; a null one fails here rather than at first translation.
   */
  public ModifyFirstLetterNamingPolicy(LetterModifier modifier) {
    Preconditions.checkNotNull(modifier);
    this.letterModifier = modifier;
  }

  @Override
  protected String translateName(
      String target, Type fieldType, Collection<Annotation> annotations) {
    StringBuilder fieldNameBuilder = new StringBuilder();
    int index = 0;
    // The name must be non-empty, because charAt(0) throws on an empty string.
    char firstCharacter = target.charAt(index);

    // Copies leading non-letters into the builder and stops at the first letter or at the last
    // character, whichever comes first.
    while (index < target.length() - 1) {
      if (Character.isLetter(firstCharacter)) {
        break;
      }

      fieldNameBuilder.append(firstCharacter);
      firstCharacter = target.charAt(++index);
    }

    if (index == target.length()) {
      return fieldNameBuilder.toString();
    }

    boolean capitalizeFirstLetter = letterModifier == LetterModifier.UPPER;
    if (capitalizeFirstLetter && !Character.isUpperCase(firstCharacter)) {
      String modifiedTarget = modifyString(Character.toUpperCase(firstCharacter),
          target, ++index);
      return fieldNameBuilder.append(modifiedTarget).toString();
    } else if (!capitalizeFirstLetter && Character.isUpperCase(firstCharacter)) {
      String modifiedTarget = modifyString(Character.toLowerCase(firstCharacter),
          target, ++index);
      return fieldNameBuilder.append(modifiedTarget).toString();
    } else {
      // The first letter already has the wanted case, so the name is returned unchanged.
      return target;
    }
  }

  /**
   * Joins the re-cased letter with the rest of the name after it; when nothing follows, as in "a"
   * becoming "A", only the letter is returned.
   */
  private String modifyString(char firstCharacter, String srcString, int indexOfSubstring) {
    return (indexOfSubstring < srcString.length())
        ? firstCharacter + srcString.substring(indexOfSubstring)
        : String.valueOf(firstCharacter);
  }

  public enum LetterModifier {
    UPPER,
    LOWER;
  }
}
