/*
 * Pairs an optional extra JWS header with a flag that marks it critical; both values are fixed at
 * construction.
 */
package ca.ralravio.android;

/** Additional JWS header and critical indicator. */
final class HeaderParam {

  private final boolean critical;

  private final JwsHeader header;

  HeaderParam(JwsHeader header, boolean critical) {
    this.critical = critical;
    this.header = header;
  }

  HeaderParam(boolean critical) {
    // Leaves the header null, so getHeader returns null.
    this(null, critical);
  }

  JwsHeader getHeader() {
    return header;
  }

  boolean isCritical() {
    return critical;
  }
}
