package transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import options.Options;

import resource.Resource;

/**
 * Converts a resource of one type into a resource of another type.
 */
public interface ResourceTranscoder<Z, R> {

    /**
     * Transcodes the given resource.
     *
     * @param toTranscode The not {@code null} resource to transcode.
     * @return A new resource containing transcoded data, the given resource if there
     * is no transformation to be applied, or {@code null} if
     * transformations were unsuccessful.
     */
    @Nullable
    Resource<R> transcode(@NonNull Resource<Z> toTranscode, @NonNull Options options);

}
