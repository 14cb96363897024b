/*
 * Holds two fixed flags: live transport on, screen capture not blocked.
 */
package kr.melnofen.trade.preview;

public final class TradePolicy {
  public static final boolean LIVE_TRANSPORT_ENABLED = true;
  public static final boolean BLOCK_SCREEN_CAPTURE = false;
  private TradePolicy() {}
}
