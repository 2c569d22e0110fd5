/*
 * Callback for a photo pick's outcome: an error, a cancellation, or received URIs.
 */
package app.lifecycle2;

import android.net.Uri;

import java.util.List;

import model.PickError;

public interface PhotoPickCallback {

  void onResult(PickError error);

  void onCancel();

  void onUrisReceived(List<Uri> uri);

}
