/*
 * Wraps a custom-view callback's onCustomViewHidden as a no-argument function to call later.
 */
package com.h5.shell

import android.webkit.WebChromeClient

internal fun customViewHiddenReference(
    callback: WebChromeClient.CustomViewCallback,
): () -> Unit = callback::onCustomViewHidden
