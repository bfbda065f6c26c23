package ca.ralravio.android;

/**
 * A token found at a position of its input.
 */
abstract class Token {
  final int position;

  Token(int position) {
    this.position = position;
  }
}
