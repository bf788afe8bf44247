/**
 * Holds a name with a kind byte and a flags byte, all unset by default.
 */
final class Descriptor {

  String name = null;
  byte kind = 0;
  byte flags = 0;

  Descriptor() {
  }
}
