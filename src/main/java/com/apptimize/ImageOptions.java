package com.apptimize;

/**
 * Options for turning a stored drawable back into a Drawable.
 */
class ImageOptions {
}
