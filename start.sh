#!/usr/bin/env bash
# start.sh METHOD [ARGUMENT]: starts MainActivity under Robolectric with the stand-ins and sends it one
# method-channel call; prints the plugin's answer and what the app started. Settings: stubs/settings.properties.
set -euo pipefail
cd "$(dirname "$0")"
# the update the SFTP stand-in serves (UC): a test APK of random bytes
mkdir -p target/sftp/upd
[ -f target/sftp/upd/pos_app_01.apk ] || head -c 300000 /dev/urandom > target/sftp/upd/pos_app_01.apk
START_METHOD=$1 START_ARG=${2:-} mvn -B -q -DskipTests test-compile exec:exec@start
