#!/bin/sh
# Stand-in community site: makes its TLS certificate with keytool (once per build output) and a
# trust store that holds it, for javax.net.ssl.trustStore.
set -e
dir="$1"
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit \
  -alias site -keyalg EC -groupname secp256r1 -validity 30 -dname "CN=app-links.example" \
  -ext "SAN=dns:app-links.example,dns:mirror.example,dns:rally.example,dns:dead.example" >/dev/null 2>&1
keytool -exportcert -keystore "$dir/server.p12" -storepass changeit -alias site -file "$dir/site.cer" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit \
  -alias site -file "$dir/site.cer" >/dev/null 2>&1
