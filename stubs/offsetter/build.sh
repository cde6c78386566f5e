#!/bin/sh
# Builds the offsetter stand-in into JNA's platform folder below the given class-path folder.
set -e
case "$(uname -m)" in
    x86_64) platform=linux-x86-64 ;;
    aarch64|arm64) platform=linux-aarch64 ;;
    *) platform="linux-$(uname -m)" ;;
esac
mkdir -p "$1/$platform"
g++ -O2 -shared -fPIC -o "$1/$platform/liboffsetter-1.1.so" "$(dirname "$0")/offsetter.cpp" -lpolyclipping
