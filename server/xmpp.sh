#!/usr/bin/env bash
# Starts or stops the Prosody XMPP server the programs and tests use: localhost:5222 (STARTTLS)
# and 5223 (direct TLS), config server/prosody.cfg.lua, everything else under target/xmpp.
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
export XMPP_HOME="$root/target/xmpp"
config="$root/server/prosody.cfg.lua"
pidfile="$XMPP_HOME/prosody.pid"
# The last server started by any checkout, kept outside it so that a cleaned target/ forgets nothing
lastpid="${TMPDIR:-/tmp}/instant-message-xmpp.pid"

running() { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }
listening() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }

start() {
  if running; then echo "xmpp: running (pid $(cat "$pidfile"))"; return 0; fi
  if ! command -v prosody >/dev/null; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q prosody
  fi
  # Port 5222 held by the server recorded in $lastpid (another checkout, a cleaned target/), if it
  # is still a live Prosody, else by Debian's own service
  if listening; then
    old=$(cat "$lastpid" 2>/dev/null || true)
    if [ -n "$old" ] && kill -0 "$old" 2>/dev/null && grep -qa prosody "/proc/$old/cmdline"; then
      kill "$old"
    else
      service prosody stop || true
    fi
    sleep 1
  fi
  mkdir -p "$XMPP_HOME/data"
  if [ ! -f "$XMPP_HOME/truststore.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
      -addext "subjectAltName=DNS:localhost" \
      -keyout "$XMPP_HOME/localhost.key" -out "$XMPP_HOME/localhost.crt" 2>/dev/null
    keytool -importcert -noprompt -alias localhost -file "$XMPP_HOME/localhost.crt" \
      -keystore "$XMPP_HOME/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  fi
  prosody --config "$config" -D
  for _ in $(seq 1 50); do
    if running && listening; then
      cp "$pidfile" "$lastpid"
      echo "xmpp: started (pid $(cat "$pidfile"))"; return 0
    fi
    sleep 0.2
  done
  echo "xmpp: did not start, see $XMPP_HOME/prosody.err" >&2
  return 1
}

stop() {
  if cmp -s "$pidfile" "$lastpid"; then rm -f "$lastpid"; fi
  if running; then kill "$(cat "$pidfile")"; fi
  rm -f "$pidfile"
  echo "xmpp: stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
