#!/bin/bash
# Debian packages the build needs (run before `mvn test` on CI and on a new machine; needs root):
# aapt2 (in package aapt), the API 29 framework resources it links against, and unzip.
set -euo pipefail
if command -v aapt2 >/dev/null && command -v unzip >/dev/null \
   && [ -f /usr/share/android-framework-res/framework-res.apk ]; then
  exit 0
fi
apt-get update -q
DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res unzip
