#!/bin/bash
# stubs/start.sh: starts the stand-in servers the app talks to, in the background, and returns once they listen:
# prosody (XMPP, port 5222, TLS) and the backend stand-in stubs/server (http on 80, https on 443; run as root).
# Builds stubs/server if needed and makes a fresh certificate; runtime files go to stubs/run (git-ignored):
# truststore.jks (trusted by the tests' JVM), prosody.cfg.lua, prosody.log, server.log, the pid files.
# Needs java 17, maven, openssl, keytool and prosody installed. Stop with stubs/stop.sh.
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)
RUN=$STUBS/run
JAR=$STUBS/server/target/server.jar

bash "$STUBS/stop.sh" > /dev/null
mkdir -p "$RUN"

if [ ! -f "$JAR" ] || [ -n "$(find "$STUBS/server/src" "$STUBS/server/pom.xml" -newer "$JAR")" ]; then
    mvn -q -f "$STUBS/server/pom.xml" package
fi

# XMPP host and domain as the login answer gives them (stubs/data.json)
value() { sed -n "s/.*\"$1\": *\"\([^\"]*\)\".*/\1/p" "$STUBS/data.json" | head -n 1; }
XMPP_HOST=$(value host)
XMPP_DOMAIN=$(value domain)

# one certificate for https and XMPP, trusted through truststore.jks
rm -rf "$RUN/tls" "$RUN/truststore.jks"
mkdir -p "$RUN/tls"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$XMPP_DOMAIN" \
    -addext "subjectAltName=DNS:api.example,DNS:config.example,DNS:$XMPP_HOST,DNS:$XMPP_DOMAIN" \
    -keyout "$RUN/tls/server.key" -out "$RUN/tls/server.crt" 2> /dev/null
openssl pkcs12 -export -in "$RUN/tls/server.crt" -inkey "$RUN/tls/server.key" -name server \
    -out "$RUN/tls/server.p12" -passout pass:changeit
keytool -importcert -noprompt -alias stubs -file "$RUN/tls/server.crt" \
    -keystore "$RUN/truststore.jks" -storetype JKS -storepass changeit > /dev/null 2>&1

# fresh state each start: prosody data and logs (the backend stand-in creates the accounts), uploaded files
rm -rf "$RUN/prosody-data" "$RUN/prosody.log" "$RUN/prosody.err" "$RUN/uploads"
mkdir -p "$RUN/prosody-data"
cat > "$RUN/prosody.cfg.lua" <<EOF
-- written by stubs/start.sh: the XMPP server for the stand-in backend
pidfile = "$RUN/prosody.pid"
data_path = "$RUN/prosody-data"
run_as_root = true
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "register"; "posix" }
modules_disabled = { "s2s" }
allow_registration = true
authentication = "internal_hashed"
c2s_require_encryption = true
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
log = { info = "$RUN/prosody.log"; error = "$RUN/prosody.err" }
certificates = "$RUN/tls"
ssl = { certificate = "$RUN/tls/server.crt"; key = "$RUN/tls/server.key" }
VirtualHost "$XMPP_DOMAIN"
EOF

listening() { (exec 3<> "/dev/tcp/127.0.0.1/$1") 2> /dev/null; }
wait_for() { # name, pid file, ports...
    local name=$1 pidfile=$2; shift 2
    for _ in $(seq 1 120); do
        local all=1
        for port in "$@"; do listening "$port" || all=0; done
        [ $all = 1 ] && return 0
        [ -f "$pidfile" ] && ! kill -0 "$(cat "$pidfile")" 2> /dev/null && break
        sleep 0.5
    done
    echo "$name did not start; see $RUN" >&2
    exit 1
}

prosody --config "$RUN/prosody.cfg.lua" -D
wait_for prosody "$RUN/prosody.pid" 5222

nohup java -Djava.awt.headless=true -Djdk.net.hosts.file="$STUBS/hosts" \
    -Djavax.net.ssl.trustStore="$RUN/truststore.jks" -Djavax.net.ssl.trustStorePassword=changeit \
    -jar "$JAR" "$STUBS/data.json" "$RUN" > "$RUN/server.log" 2>&1 &
echo $! > "$RUN/server.pid"
wait_for "server (stubs/run/server.log)" "$RUN/server.pid" 80 443
echo "stubs started: backend on http://api.example (80/443), XMPP on $XMPP_HOST:5222"
