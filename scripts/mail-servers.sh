#!/usr/bin/env bash
# The mail servers of the tests and the start command, on this machine only.
#   mail-servers.sh start   Dovecot from src/test/mail/dovecot.conf: IMAP on 127.0.0.1:$IMAP_PORT (3143)
#                           and IMAPS on 127.0.0.1:$IMAPS_PORT (993, a self-signed certificate for the
#                           providers' names, trusted through target/mail/truststore.jks); maildirs
#                           under target/mail
#   mail-servers.sh stop
# Users (passwd-file, password "secret"): alice@example.com, bob@example.com, olivia@outlook.com,
# henry@hotmail.com; gina@gmail.com signs in with XOAUTH2 and the token "ya29.token-of-gina".
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
root=$base/target/mail
conf=$root/dovecot.conf
imap=${IMAP_PORT:-3143}
imaps=${IMAPS_PORT:-993}
case "${1:-start}" in
  start)
    (exec 3<>/dev/tcp/127.0.0.1/$imap) 2>/dev/null && exit 0
    mkdir -p "$root/run" "$root/state" "$root/mail"
    if [ ! -f "$root/truststore.jks" ]; then
      openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
        -addext "subjectAltName=DNS:localhost,DNS:imap.gmail.com,DNS:imap-mail.outlook.com,DNS:outlook.office365.com,IP:127.0.0.1" \
        -keyout "$root/key.pem" -out "$root/cert.pem" 2>/dev/null
      keytool -importcert -noprompt -alias dovecot -file "$root/cert.pem" -keystore "$root/truststore.jks" -storepass changeit >/dev/null 2>&1
    fi
    sed "s#ROOT#$root#g; s#IMAPS_PORT#$imaps#; s#IMAP_PORT#$imap#" "$base/src/test/mail/dovecot.conf" > "$conf"
    printf '%s\n' 'alice@example.com:{PLAIN}secret' 'bob@example.com:{PLAIN}secret' 'olivia@outlook.com:{PLAIN}secret' \
      'henry@hotmail.com:{PLAIN}secret' 'gina@gmail.com:{PLAIN}ya29.token-of-gina' > "$root/users"
    chown dovecot:dovecot "$root/mail"
    # stderr to the log: a daemon holding the caller's stderr keeps Maven waiting on the test JVM's output
    dovecot -c "$conf" 2>>"$root/dovecot.log"
    for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$imap) 2>/dev/null && exit 0; sleep 0.1; done
    echo "dovecot did not start; see $root/dovecot.log" >&2; exit 1 ;;
  stop)
    if [ -f "$conf" ]; then doveadm -c "$conf" stop || true; fi ;;
esac
