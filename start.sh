#!/usr/bin/env bash
# Starts the MIDlet as a user runs it: the stand-in server (stubs/FleetServer.java), then
# MicroEmulator's phone window, whose HTTP connections go through the stand-in as their proxy.
# Where there is no display, the window runs under xvfb-run -a (Debian's xvfb).
set -e
cd "$(dirname "$0")"
port=${PORT:-8089}
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
java stubs/FleetServer.java "$port" stubs/fleet.txt &
trap "kill $!" EXIT
until (echo >"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
window=()
[ -n "$DISPLAY" ] || window=(xvfb-run -a)
"${window[@]}" java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
  -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main cn.lantaria.googlemap.MapMidlet
