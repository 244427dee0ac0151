#!/usr/bin/env bash
# STAND-IN analyser: starts stubs/AnalyserStandIn.java behind a pseudo-terminal linked at PORT
# (default /dev/ttyUSB7), where the program's port discovery finds it as it would a real unit.
# Usage: stubs/analyser.sh MODEL [LOAD] [PORT]   e.g. stubs/analyser.sh 3002 rlc
# Runs until stopped; socat removes the link when it ends.
here=$(cd "$(dirname "$0")" && pwd)
exec socat pty,raw,echo=0,link="${3:-/dev/ttyUSB7}" EXEC:"java $here/AnalyserStandIn.java ${1:-3002} ${2:-rlc}"
