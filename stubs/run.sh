#!/usr/bin/env bash
# Starts the updater against the stand-ins: lays the stand-in game folder afresh in target/game
# (KEEP_GAME=1 keeps the one there), serves stubs/update-server with the JDK's jwebserver on a free
# 127.0.0.1 port and runs the updater in the game folder, then stops the server.
# Usage: [KEEP_GAME=1] xvfb-run -a stubs/run.sh [-auto]
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-*-jdk-* | head -n 1)}
game=$PWD/target/game

if [ "${KEEP_GAME:-}" != 1 ] || [ ! -d "$game" ]; then
    rm -rf "$game" && mkdir -p "$game"
    cp -r stubs/game/. "$game"
    "$JAVA_HOME/bin/jar" --create --file "$game/OpenBatoru.jar" \
        --manifest stubs/game-jar/META-INF/MANIFEST.MF -C stubs/game-jar old
fi

log=$(mktemp)
"$JAVA_HOME/bin/jwebserver" -b 127.0.0.1 -p 0 -d "$PWD/stubs/update-server" > "$log" 2>&1 &
server=$!
trap 'kill $server; rm -f "$log"' EXIT
until port=$(grep -o 'port [0-9]*' "$log" | cut -d' ' -f2) && [ -n "$port" ]; do sleep 0.2; done

mvn -q -B javafx:run -Djavafx.workingDirectory="$game" \
    -Dsv.host.url="http://127.0.0.1:$port" -Djavafx.args="$*"
