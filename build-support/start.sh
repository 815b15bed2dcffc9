#!/usr/bin/env bash
# The start command: builds the app, starts the local stand-in server and runs the app from SplashActivity under
# Robolectric (build-support/start/telvoto/revival/Start.java), printing each screen it reaches. A screenshot of
# each screen is saved (target/start-N.png) where Robolectric's native graphics loads (x86_64).
set -euo pipefail
cd "$(dirname "$0")/.."
graphics=""
[ "$(uname -m)" = "x86_64" ] && graphics="-Drobolectric.graphicsMode=NATIVE"
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dtest.output.to.file=false $graphics 2>&1 \
  | grep -v '^\[Robolectric\] WARN\|^WARNING:\|^\s*$' || true
