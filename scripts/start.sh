#!/usr/bin/env bash
# The README's start command: the mail servers of the tests on this machine (Dovecot for IMAP on
# 127.0.0.1:3143, greenmail-standalone for SMTP on 127.0.0.1:3025), then the app launched from its
# launcher activity under Robolectric (src/test/.../StartApp.java): each screen's texts are printed
# and a PNG of it is written under target/screens.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/mail-servers.sh start
mvn -B -ntp -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:2.1.2 -DoutputDirectory=target
java -Dgreenmail.setup.test.smtp -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.auth.disabled \
  -jar target/greenmail-standalone-2.1.2.jar > target/greenmail.log 2>&1 &
trap 'kill $!; bash scripts/mail-servers.sh stop' EXIT
mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
