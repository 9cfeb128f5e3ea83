#!/usr/bin/env bash
# Starts the app under Robolectric (its host here): NowindApp from the manifest, then MainActivity.
# Prints the texts of the first screen; saves target/start.png where Robolectric's native graphics
# run (Linux x86_64; nativeruntime 1.0.19 has no Linux Arm library).
set -euo pipefail
cd "$(dirname "$0")/.."
mode=LEGACY
[ "$(uname -m)" = x86_64 ] && mode=NATIVE
mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$mode
