#!/bin/bash
# stubs/stop.sh: stops the stand-in servers that stubs/start.sh started (the backend stand-in and prosody),
# by the pid files in stubs/run.
RUN=$(cd "$(dirname "$0")" && pwd)/run
for pidfile in "$RUN/server.pid" "$RUN/prosody.pid"; do
    [ -f "$pidfile" ] || continue
    pid=$(cat "$pidfile")
    if kill "$pid" 2> /dev/null; then
        for _ in $(seq 1 50); do
            kill -0 "$pid" 2> /dev/null || break
            sleep 0.2
        done
    fi
    rm -f "$pidfile"
done
exit 0
