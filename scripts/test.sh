#!/usr/bin/env bash
# Installs what the build needs (Debian's aapt and framework resources, the npm packages), builds
# the app and runs its tests.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    apt-get install -y -qq aapt android-framework-res
fi
npm ci --no-audit --no-fund
mvn -B test
