/*
 * Adapts Kotlin's AbstractPlatformRandom to ThreadLocalRandom. It fetches the calling thread's
 * generator on every call instead of holding one, so an instance can be used from any thread.
 */
package util;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;

public final class PlatformThreadLocalRandom extends AbstractPlatformRandom {
  @Override
  public int nextInt(int from, int until) {
    ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();
    // from is inclusive and until is exclusive; ThreadLocalRandom throws IllegalArgumentException
    // unless from is below until.
    return threadLocalRandom.nextInt(from, until);
  }

  @Override
  public long nextLong(long from, long until) {
    ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();
    return threadLocalRandom.nextLong(from, until);
  }

  @Override
  public Random getImpl() {
    ThreadLocalRandom current = ThreadLocalRandom.current();
    Intrinsics.checkNotNullExpressionValue(current, "current(...)");
    return current;
  }
}
