#!/usr/bin/env bash
# Starts the terminal stand-in and runs the example POS program against it.
#   bash example/run.sh [Ethernet|RS232|HID] [stand-in options, e.g. --pin 4321 --outcome cancel]
set -eu
cd "$(dirname "$0")/.."
bus=${1:-Ethernet}; shift || true
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
port=5190
standin=(--port "$port")
if [ "$bus" = RS232 ]; then
  socat pty,raw,echo=0,link=/tmp/pinpad-terminal pty,raw,echo=0,link=/tmp/pinpad-service & socat_pid=$!
  sleep 1
  standin+=(--serial /tmp/pinpad-terminal)
fi
java -cp "$cp" standin.TerminalStandIn "${standin[@]}" "$@" & standin_pid=$!
trap 'kill $standin_pid ${socat_pid:-} 2>/dev/null || true' EXIT
sleep 2
java -cp "$cp" -Djava.library.path=target/native -Dhidapi.terminal=127.0.0.1:$port \
  -Djpos.config.populatorFile=example/jpos.xml -Djpos.config.regPopulatorClass=jpos.config.simple.xml.SimpleXmlRegPopulator \
  -Dlog4j.configuration=file:example/log4j.xml example/PinPadExample.java "PINPad.$bus"
