#!/usr/bin/env bash
# The mail servers of the tests and the start command, on this machine only.
#   mail-servers.sh start   Dovecot (IMAP, 127.0.0.1:3143) from src/test/mail/dovecot.conf, maildirs under target/mail
#   mail-servers.sh stop
# Users (passwd-file): alice@example.com / secret, bob@example.com / secret.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
root=$base/target/mail
conf=$root/dovecot.conf
case "${1:-start}" in
  start)
    (exec 3<>/dev/tcp/127.0.0.1/3143) 2>/dev/null && exit 0
    mkdir -p "$root/run" "$root/state" "$root/mail"
    sed "s#ROOT#$root#g" "$base/src/test/mail/dovecot.conf" > "$conf"
    printf '%s\n' 'alice@example.com:{PLAIN}secret' 'bob@example.com:{PLAIN}secret' > "$root/users"
    chown dovecot:dovecot "$root/mail"
    dovecot -c "$conf"
    for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/3143) 2>/dev/null && exit 0; sleep 0.1; done
    echo "dovecot did not start; see $root/dovecot.log" >&2; exit 1 ;;
  stop)
    [ -f "$conf" ] && doveadm -c "$conf" stop || true ;;
esac
