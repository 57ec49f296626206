#!/usr/bin/env bash
# One command from a clean checkout: Debian's aapt + framework-res when missing, then Maven.
#   ./build.sh                   -> builds and runs all tests
#   ./build.sh -Dtest=LaunchApp  -> starts the app in Robolectric: prints the first screen's text, writes a PNG
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
exec mvn -B test "$@"
