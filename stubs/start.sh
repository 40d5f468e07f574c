#!/usr/bin/env bash
# Starts on this machine, in the background, what stands in for the shop's server: MariaDB on
# 127.0.0.1:7707 (pref_db_port's default) with stubs/schema.sql loaded anew, and the bridge
# stand-in stubs/bridge/BridgeServer.java on the port of stubs/bridge/bridge.properties. What is
# already running is left running; the schema is loaded again, empty, each time.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
data=${TMPDIR:-/tmp}/sysscan-mariadb
sock=$data/mysqld.sock
mkdir -p "$data"

if ! mariadb-admin --socket="$sock" ping >/dev/null 2>&1; then
    [ -d "$data/mysql" ] || mariadb-install-db --user=root --datadir="$data" >"$data/install.log" 2>&1
    mariadbd --user=root --datadir="$data" --socket="$sock" --pid-file="$data/mysqld.pid" \
        --port=7707 --bind-address=127.0.0.1 --skip-name-resolve >"$data/mysqld.log" 2>&1 &
    for _ in $(seq 60); do
        mariadb-admin --socket="$sock" ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
mariadb --socket="$sock" <"$stubs/schema.sql"

port=$(sed -n 's/^port=//p' "$stubs/bridge/bridge.properties")
if ! (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    jar=$data/mariadb-java-client.jar
    [ -f "$jar" ] || (cd "$stubs/.." && mvn -q -B -ntp dependency:copy -Dmdep.stripVersion=true \
        -Dartifact=org.mariadb.jdbc:mariadb-java-client:3.5.6 -DoutputDirectory="$data")
    java -cp "$jar" "$stubs/bridge/BridgeServer.java" "$stubs/bridge/bridge.properties" >"$data/bridge.log" 2>&1 &
    for _ in $(seq 60); do
        (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
        sleep 1
    done
fi
echo "MariaDB 127.0.0.1:7707 (logs in $data), bridge stand-in 127.0.0.1:$port"
