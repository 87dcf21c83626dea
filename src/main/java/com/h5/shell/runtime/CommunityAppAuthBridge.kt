/*
 * Installs a WebView message listener that lets allowed pages store, restore and delete auth flow
 * records in a vault. A message is dropped unless it comes from this WebView's main frame, is a
 * string and has an origin the policy allows. It is then parsed and dispatched by request type to
 * the vault, which receives an https origin built from the sender's host. The result goes back
 * through the reply proxy. The install call reports unsupported, installed or failed.
 */
package com.h5.shell.runtime

import android.webkit.WebView
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.Locale

object CommunityAppAuthBridge {
    private const val BRIDGE_NAME = "h5CommunityAuth"

    internal fun install(
        webView: WebView,
        originPolicy: CommunityBridgeOriginPolicy,
        vault: CommunityAppAuthFlowVault,
        nowEpochMs: () -> Long = { System.currentTimeMillis() },
        onDeleteAttempt: (CommunityAppAuthMode, String, String) -> Unit = { _, _, _ -> },
    ): CommunityBridgeInstallResult {
        // Without the WEB_MESSAGE_LISTENER feature the listener API cannot be used, so nothing is
        // registered.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return CommunityBridgeInstallResult.UNSUPPORTED
        }
        // Any exception while removing or adding the listener becomes FAILED instead of
        // propagating to the caller.
        return runCatching {
            // Removing a listener with the same name first lets install run again on one WebView
            // without clashing with an earlier registration.
            WebViewCompat.removeWebMessageListener(webView, BRIDGE_NAME)
            WebViewCompat.addWebMessageListener(
                webView,
                BRIDGE_NAME,
                originPolicy.allowedOrigins,
            ) { view, message, sourceOrigin, isMainFrame, reply ->
                if (
                    view !== webView ||
                    !isMainFrame ||
                    message.type != WebMessageCompat.TYPE_STRING ||
                    !originPolicy.allows(
                        sourceOrigin.scheme,
                        sourceOrigin.host,
                        sourceOrigin.port,
                    )
                ) {
                    // Messages rejected by these checks get no reply at all, unlike parse failures
                    // below.
                    return@addWebMessageListener
                }
                val data = message.data ?: return@addWebMessageListener
                val frameOrigin = "https://" +
                    sourceOrigin.host!!.lowercase(Locale.ROOT)
                val parsed = CommunityAppAuthProtocol.parseBridgeMessage(
                    raw = data,
                    nowEpochMs = nowEpochMs(),
                )
                val request = parsed.request
                // A parse failure still gets a reply that echoes requestIdHint, which may be null,
                // so the page can match the rejection to its request.
                if (request == null) {
                    reply.postMessage(
                        CommunityAppAuthProtocol.rejectedResponse(
                            requestId = parsed.requestIdHint,
                            reason = "invalid_request",
                        ),
                    )
                    return@addWebMessageListener
                }
                val response = when (request) {
                    is CommunityAppAuthBridgeRequest.Persist -> {
                        val persisted = vault.persist(
                            flow = request.flow,
                            nowEpochMs = nowEpochMs(),
                            sourceOrigin = frameOrigin,
                        )
                        // A false result from persist is reported as storage_unavailable, not
                        // invalid_request.
                        if (persisted) {
                            CommunityAppAuthProtocol.response(request.requestId, "stored")
                        } else {
                            CommunityAppAuthProtocol.rejectedResponse(
                                requestId = request.requestId,
                                reason = "storage_unavailable",
                            )
                        }
                    }
                    is CommunityAppAuthBridgeRequest.Restore -> {
                        val flow = vault.restoreFromBridge(
                            mode = request.mode,
                            intentId = request.intentId,
                            nowEpochMs = nowEpochMs(),
                            verifiedSourceOrigin = frameOrigin,
                        )
                        // A null restore answers missing, and only a found record sends its flow
                        // back.
                        if (flow == null) {
                            CommunityAppAuthProtocol.response(request.requestId, "missing")
                        } else {
                            CommunityAppAuthProtocol.response(
                                requestId = request.requestId,
                                outcome = "restored",
                                flow = flow.flow,
                            )
                        }
                    }
                    is CommunityAppAuthBridgeRequest.Delete -> {
                        val deleted = vault.deleteFromBridge(
                            mode = request.mode,
                            intentId = request.intentId,
                            nowEpochMs = nowEpochMs(),
                            verifiedSourceOrigin = frameOrigin,
                        )
                        // Exceptions from the delete callback are swallowed, so a failing hook
                        // cannot block the reply.
                        runCatching {
                            onDeleteAttempt(request.mode, request.intentId, frameOrigin)
                        }
                        if (deleted) {
                            CommunityAppAuthProtocol.response(request.requestId, "deleted")
                        } else {
                            // A delete that finds nothing and one that fails both answer missing.
                            CommunityAppAuthProtocol.response(request.requestId, "missing")
                        }
                    }
                }
                reply.postMessage(response)
            }
        }.fold(
            onSuccess = { CommunityBridgeInstallResult.INSTALLED },
            onFailure = { CommunityBridgeInstallResult.FAILED },
        )
    }
}
