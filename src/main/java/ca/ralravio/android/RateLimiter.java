/*
 * shouldSample returns false once every tokens+1 calls. updateRate doubles that period when calls
 * are under 100 ms apart and quarters it when they are more than 800 ms apart.
 */
package ca.ralravio.android;

public class RateLimiter {

  private volatile long tokens;

  private volatile long lastTime;

  private long calls;

  private static final long MIN_INTERVAL = 100L;
  private static final int MAX_TOKENS = 0xFFFF;

  private final long maxInterval = 800L;

  public RateLimiter() {
    this.tokens = 0xF;
    this.lastTime = System.currentTimeMillis();
    this.calls = 0;
  }

  public boolean shouldSample() {
    // With tokens 0xF, calls 15, 31, 47 and so on give false; once tokens falls to 0, every call
    // gives false.
    return ((calls++) & tokens) != tokens;
  }

  public void updateRate(long time) {
    final long interval = time - lastTime;
    lastTime = time;
    long newTokens;
    if ((interval < MIN_INTERVAL) && (tokens < MAX_TOKENS)) {
      newTokens = ((tokens << 1) | 0x1L);
    } else if (interval > maxInterval) {
      newTokens = (tokens >>> 2);
    } else {
      return;
    }
    tokens = newTokens;
  }

}
