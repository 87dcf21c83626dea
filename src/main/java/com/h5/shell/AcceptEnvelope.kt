/*
 * Passes the envelope and declared manifest version from a fetched domains response, with the
 * channel baseline, to ManifestCodec.accept, returning its result unchanged.
 */
package com.h5.shell

import com.h5.shell.protocol.AppDomainsResponse
import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.ManifestCodec
import com.h5.shell.protocol.SigningKeys

internal fun acceptEnvelope(
    keys: SigningKeys,
    response: AppDomainsResponse,
    channelBaseline: DomainManifest,
): ManifestCodec.Result =
    ManifestCodec.accept(keys, response.envelope, channelBaseline, response.manifestVersion)
