-- Local XMPP server for trying and testing the proxy: prosody --config .ci/prosody.cfg.lua -F
-- Plain-text auth on 127.0.0.1:5222 without TLS; data under $PROSODY_DATA (default /tmp/localproxy-prosody).
local dir = os.getenv("PROSODY_DATA") or "/tmp/localproxy-prosody"
run_as_root = true
pidfile = dir .. "/prosody.pid"
data_path = dir
certificates = dir
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
authentication = "internal_plain"
allow_unencrypted_plain_auth = true
c2s_require_encryption = false
modules_enabled = { "roster", "saslauth", "disco", "ping" }
log = { info = "*console" }
VirtualHost "localhost"
