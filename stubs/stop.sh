#!/bin/bash
# Stops the backend stand-in started by stubs/start.sh.
cd "$(dirname "$0")"
if [ -f run/server.pid ] && kill "$(cat run/server.pid)" 2>/dev/null; then echo "backend stand-in stopped"; fi
rm -f run/server.pid
