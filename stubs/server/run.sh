#!/usr/bin/env bash
# Starts the stub server (server.py) on 127.0.0.1:443. On first use it makes the server's own
# certificate for the app's host names, and a truststore holding it for the app's JVM
# (-Djavax.net.ssl.trustStore, with the hosts file beside this script as -Djdk.net.hosts.file).
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f tls/truststore.p12 ]; then
  mkdir -p tls
  names=$(cut -d' ' -f2- hosts)
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=stub server" \
    -addext "subjectAltName=$(printf 'DNS:%s,' $names | sed 's/,$//')" \
    -keyout tls/key.pem -out tls/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias stub -file tls/cert.pem \
    -keystore tls/truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null
fi
exec python3 server.py "$@"
