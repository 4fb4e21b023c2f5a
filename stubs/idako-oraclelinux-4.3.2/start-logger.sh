#!/bin/sh
# Stand-in for the start script of the OPC UA data collector distribution (an outside program
# that cannot be had here). Runs ./idako as its child, so that the task finds idako among the
# descendants of this script; over https it first makes a self-signed key for localhost.
cd "$(dirname "$0")" || exit 1
if [ "$OVL_PROTOCOL" = "https" ] && [ ! -f idako-keystore.p12 ]; then
    keytool -genkeypair -alias idako -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=localhost -ext SAN=dns:localhost -storetype PKCS12 \
        -keystore idako-keystore.p12 -storepass idako-stand-in || exit 1
fi
./idako
