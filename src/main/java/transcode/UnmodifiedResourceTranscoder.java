package transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import options.Options;

import resource.Resource;

/**
 * An {@link ResourceTranscoder} that simply acts as a pass through and does not transform the input
 * resource or return a new resource.
 */
public class UnmodifiedResourceTranscoder<Z> implements ResourceTranscoder<Z, Z> {
  /**
   * It holds no state, so one shared instance serves every type.
   */
  private static final UnmodifiedResourceTranscoder<?> INSTANCE = new UnmodifiedResourceTranscoder<>();

  @SuppressWarnings("unchecked")
  public static <Z> ResourceTranscoder<Z, Z> getInstance() {
    // The unchecked cast holds because transcode only ever returns its own argument.
    return (ResourceTranscoder<Z, Z>) INSTANCE;
  }

  @Nullable
  @Override
  public Resource<Z> transcode(@NonNull Resource<Z> toTranscode, @NonNull Options options) {
    return toTranscode;
  }
}
