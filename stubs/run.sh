#!/usr/bin/env bash
# Runs the app here: starts the server stand-in (stubs/sifi_server.py) on a free local port, runs
# the real MainActivity under Robolectric against it with the phone's radio and GPS taken from the
# device file (src/test/java/com/mimevio/app/DeviceRun.kt), carrying out the given steps, then
# stops the server. Screens are printed and saved as target/run/NN-step.png.
#   bash stubs/run.sh Start "wait 60" Map Live ...      (SIFI_DEVICE=other.json to use another file)
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/run
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
python3 stubs/sifi_server.py "$port" 2> target/run/server.log &
server=$!
trap 'kill $server' EXIT
steps=$(IFS='|'; echo "$*")
mvn -q -B test -Dtest=DeviceRun -Dsurefire.failIfNoSpecifiedTests=false \
  -Dsifi.apiBaseUrl="http://127.0.0.1:$port" -Dsifi.device="${SIFI_DEVICE:-stubs/device.json}" -Dsifi.steps="$steps"
