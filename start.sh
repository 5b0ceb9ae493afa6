#!/usr/bin/env bash
# start.sh METHOD [ARGUMENT]: starts MainActivity under Robolectric with the stand-ins and sends it one
# method-channel call; prints the plugin's answer and what the app started. Settings: stubs/settings.properties.
set -euo pipefail
cd "$(dirname "$0")"
START_METHOD=$1 START_ARG=${2:-} mvn -B -q -DskipTests test-compile exec:exec@start
