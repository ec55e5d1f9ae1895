#!/usr/bin/env bash
# Starts the stand-in of the meter (stubs/WavesDevice.java) on one end of a pseudo-terminal pair
# made by socat and leaves the program's end at /tmp/waves-pc (WAVES_PC and WAVES_DEV move them).
# Usage: stubs/device.sh [--probe HEX] [--gps LAT LONG]
here=$(cd "$(dirname "$0")" && pwd)
dev=${WAVES_DEV:-/tmp/waves-dev}
pc=${WAVES_PC:-/tmp/waves-pc}
socat pty,raw,echo=0,link="$dev" pty,raw,echo=0,link="$pc" &
socat_pid=$!
trap 'kill $socat_pid 2>/dev/null' EXIT
for _ in $(seq 50); do [ -e "$dev" ] && [ -e "$pc" ] && break; sleep 0.1; done
java "$here/WavesDevice.java" "$dev" "$@"
