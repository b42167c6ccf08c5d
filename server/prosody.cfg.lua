-- Prosody config for the runs and tests on this machine (server/xmpp.sh starts it).
-- XMPP_HOME is set by the script: data, pid file, log and certificates live there (target/xmpp).
run_as_root = true
pidfile = ENV_XMPP_HOME .. "/prosody.pid"
data_path = ENV_XMPP_HOME .. "/data"
certificates = ENV_XMPP_HOME
log = { info = ENV_XMPP_HOME .. "/prosody.log"; error = ENV_XMPP_HOME .. "/prosody.err" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
-- Encrypted from the first byte (IMClient and IM with -algor TLS); Java sends no SNI for
-- "localhost", so this port has its own certificate setting.
c2s_direct_tls_ports = { 5223 }
c2s_direct_tls_ssl = { key = ENV_XMPP_HOME .. "/localhost.key"; certificate = ENV_XMPP_HOME .. "/localhost.crt" }

modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "register"; "ping"; "presence" }
modules_disabled = { "s2s" }
allow_registration = true
c2s_require_encryption = false
authentication = "internal_hashed"

VirtualHost "localhost"
    ssl = { key = ENV_XMPP_HOME .. "/localhost.key"; certificate = ENV_XMPP_HOME .. "/localhost.crt" }

-- The fixed host of InstantMessage's demo main; server/hosts points the JVM's name at this machine.
-- It has no certificate of its own, so no STARTTLS here either.
VirtualHost "im.example"
    modules_disabled = { "tls" }

-- InstantMessage's default host; the certificate names localhost only, so no STARTTLS here.
VirtualHost "127.0.0.1"
    modules_disabled = { "tls" }
