/*
 * Adapts a WebView ValueCallback to handleReceivedValue by capturing the activity, manifest,
 * origin, path, token, WebView, tag and allowed set at construction and forwarding them with each
 * received value. The BooleanRef is shared by reference, so the creator and the callback see the
 * same mutable flag.
 */
package com.h5.shell

import android.webkit.ValueCallback
import android.webkit.WebView

import com.h5.shell.protocol.DomainManifest

import kotlin.jvm.internal.Ref

internal class MainActivityValueCallback(
    private val ref: Ref.BooleanRef,
    private val activity: MainActivity,
    private val manifest: DomainManifest,
    private val origin: String,
    private val path: String,
    private val token: String,
    private val webView: WebView,
    private val tag: String,
    private val allowed: Set<String>,
) : ValueCallback<String?> {
    /**
     * A null result is forwarded unchanged, leaving handleReceivedValue to decide how to treat it.
     */
    override fun onReceiveValue(value: String?) {
        handleReceivedValue(
            ref,
            activity,
            manifest,
            origin,
            path,
            token,
            webView,
            tag,
            allowed,
            value,
        )
    }
}
