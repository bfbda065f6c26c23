package ca.ralravio.android;

/**
 * A token that carries a single symbol character.
 */
final class DollarToken extends Token {

  /**
   * A char constant representing the dollar sign.
   */
  static final char DOLLAR = '$';

  /**
   * Holds the char that represents the type of the current DollarToken.
   */
  private final char symbol;

  /**
   * The symbol is stored as given and is not limited to '$'.
   */
  DollarToken(int position, char symbol) {
    super(position);
    this.symbol = symbol;
  }

  /**
   * Gets the value of symbol field of the DollarToken object.
   *
   * @return the value of the symbol field declared in this class
   */
  char getSymbol() {
    return symbol;
  }

  /**
   * Checks whether the symbol of this token is the dollar sign itself.
   *
   * @return <code>true</code> if the symbol is '$' and
   *     <code>false</code> otherwise
   */
  boolean isDollar() {
    // Only the exact '$' character counts, not other symbols.
    return symbol == DOLLAR;
  }

}
