-- Debian's prosody, the XMPP server of the tests and runs, on loopback (started by stubs/start).
run_as_root = true
data_path = "/tmp/dontwait-prosody"
pidfile = "/tmp/dontwait-prosody/prosody.pid"
certificates = "/tmp/dontwait-prosody"
log = { info = "/tmp/dontwait-prosody/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
modules_enabled = { "roster", "saslauth", "disco", "ping", "offline", "privacy_lists" }
modules_disabled = { "s2s" }

VirtualHost "localhost"
