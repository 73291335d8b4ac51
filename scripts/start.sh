#!/usr/bin/env bash
# The start: runs the app in Robolectric and plays the given calls file (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
calls=$(realpath "${1:?usage: scripts/start.sh <calls file>}")
exec mvn -q -B test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false -Dcalls="$calls"
