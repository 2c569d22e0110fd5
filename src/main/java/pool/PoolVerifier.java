/*
 * Tracks whether a pooled object is currently released so that use after release can fail fast.
 * ResettingPool sets the flag through setReleased, and the object's own code calls throwIfReleased
 * to check it.
 */
package pool;

import androidx.annotation.NonNull;

/** Allows verifying that a pooled object is safe to use. */
public abstract class PoolVerifier {
  @NonNull
  public static PoolVerifier create() {
    return new PoolVerifierImpl();
  }

  /**
   * The private constructor leaves PoolVerifierImpl as the only subclass, so create is the only
   * way to obtain a verifier.
   */
  private PoolVerifier() {}

  /**
   * Records whether the object implementing {@link FactoryPools.Poolable} is currently released
   * to its pool.
   *
   * @see FactoryPools
   */
  abstract void setReleased(boolean isReleased);

  /**
   * Throws if this object has been released to a pool.
   */
  public abstract void throwIfReleased();

  private static class PoolVerifierImpl extends PoolVerifier {
    /**
     * The field is volatile so that a release recorded on one thread is seen by a check made on
     * another.
     */
    private volatile boolean isReleased;

    PoolVerifierImpl() {
      super();
    }

    @Override
    public void setReleased(boolean isReleased) {
      this.isReleased = isReleased;
    }

    @Override
    public void throwIfReleased() {
      if (isReleased) {
        throw new IllegalStateException("Already released");
      }
    }
  }
}
