/*
 * Builds object pools on top of androidx Pools.Pool. A backing pool holds released objects, and
 * ResettingPool wraps it to create objects through a Factory when it is empty, reset them on
 * release, and flip the released flag on Poolable objects. createPool is meant for Poolable types
 * and resets nothing, while the list pools clear each list as it comes back. Each acquire should
 * be paired with one release, and an object should not be used after it is released, which
 * PoolVerifier.throwIfReleased lets the object check.
 */
package pool;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/** Utility classes for creating factory based caches. */
public final class FactoryPools {

  @NonNull
  private static <T extends Poolable> Pools.Pool<T> wrapWithDefaultResetter(
      @NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory) {
    // Poolable objects get the no-op resetter, so the pool only toggles their released flag.
    return newPool(pool, factory, defaultResetter());
  }

  @NonNull
  private static <T> Pools.Pool<T> newPool(
      @NonNull Pools.Pool<T> pool,
      @NonNull Factory<T> factory,
      @NonNull Resetter<T> resetter) {
    return new ResettingPool<>(
        pool,
        factory,
        resetter);
  }

  @NonNull
  private static <T> Resetter<T> defaultResetter() {
    // A single shared NONE serves every type because it never touches its argument.
    return (Resetter<T>) NONE;
  }

  /**
   * Returns a new pool that uses the given factory to create objects for the pool.
   *
   * @param size  The maximum size of the pool.
   * @param factory The factory to use to the create new instances.
   * @param <T>   The type of object that will be pooled.
   */
  @NonNull
  public static <T extends Poolable> Pools.Pool<T> createPool(
      int size, @NonNull Factory<T> factory) {
    Pools.Pool<T> pool = new androidx.core.util.g_2<>(size);
    return wrapWithDefaultResetter(pool, factory);
  }

  /** Returns a new pool that creates {@link List}s. */
  @NonNull
  public static <T> Pools.Pool<List<T>> createDefaultListPool() {
    // Uses a size of 20.
    return createListPool(20);
  }

  /**
   * Returns a new pool that creates {@link List}s.
   *
   * @param size The maximum number of lists to hold in the pool.
   */
  @NonNull
  public static <T> Pools.Pool<List<T>> createListPool(int size) {
    return newPool(
        new androidx.core.util.g_2<List<T>>(size),
        new Factory<List<T>>() {
          @NonNull
          @Override
          public List<T> create() {
            return new ArrayList<>();
          }
        }, new Resetter<List<T>>() {

          @Override
          public void reset(@NonNull List<T> object) {
            // Because lists are cleared on release, a list acquired later is always empty, whether
            // it is newly created or reused.
            object.clear();
          }
        });
  }

  private static final class ResettingPool<T>
      implements Pools.Pool<T> {
    private final Pools.Pool<T> pool;
    private final Factory<T> factory;
    private final Resetter<T> resetter;

    ResettingPool(
        @NonNull Pools.Pool<T> pool,
        @NonNull Factory<T> factory,
        @NonNull Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T acquire() {
      // The backing pool returns null when it holds nothing, and only then is a new object created
      // through the factory.
      T result = pool.acquire();
      if (result == null) {
        result = factory.create();
        // Creation is logged only when verbose logging is enabled for the FactoryPools tag.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
          Log.v(TAG, "Created new " + result.getClass());
        }
      }
      // New and reused Poolable objects are both marked as in use before they are returned.
      if (result instanceof Poolable) {
        ((Poolable) result).getVerifier().setReleased(false);
      }
      return result;
    }

    @Override
    public boolean release(@NonNull T instance) {
      // The object is flagged as released before it is reset, so a throwIfReleased check made
      // during or after the reset throws.
      if (instance instanceof Poolable) {
        ((Poolable) instance).getVerifier().setReleased(true);
      }
      resetter.reset(instance);
      // Returns the backing pool's answer. The object has already been reset even when the pool
      // declines to keep it, for example because it is full.
      return pool.release(instance);
    }
  }

  private static final String TAG = "FactoryPools";

  @NonNull
  private static final Resetter<Object> NONE = new Resetter<Object>() {
    @Override
    public void reset(@NonNull Object object) {
      // Do nothing.
    }
  };

  /**
   * An interface that can instantiate a particular object.
   *
   * @param <T> The type of object that will be created.
   */
  public interface Factory<T> {
    @NonNull
    T create();
  }

  /**
   * An interface to implement to have the class itself interact with pools instantiated via {@link
   * #createPool(int, Factory)}.
   *
   * <p>Implementations should keep track of their 'released' state to expose through {@link
   * PoolVerifier#throwIfReleased()}. In {@link Poolable} instances, the state
   * should be set false if the object is pulled from a pool to be reused. Similarly, the state
   * should be set to {@code true} when {@link Pools.Pool#release(Object)} is called with this
   * instance.
   */
  public interface Poolable {
    @NonNull
    PoolVerifier getVerifier();
  }

  /**
   * An interface that can reset a particular poolable object.
   *
   * @param <T> The type of object that will be reset.
   */
  public interface Resetter<T> {
    void reset(@NonNull T object);
  }
}
