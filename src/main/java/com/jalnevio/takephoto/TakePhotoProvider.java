/*
 * Declares a distinct FileProvider subclass for this package.
 */
package com.jalnevio.takephoto;

import androidx.core.content.FileProvider;

public class TakePhotoProvider extends FileProvider {}
