#!/bin/bash
# The start: builds, then runs the app from its launcher activity under Robolectric with the stand-in
# server, reading commands on standard input (README, "Start"). The build step gets no standard input,
# so that the commands reach the app.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile < /dev/null
exec mvn -B -q exec:java@app
