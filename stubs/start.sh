#!/usr/bin/env bash
# Starts the app's servers on this machine, installing what is missing: PostgreSQL with PostGIS
# (Debian's packages), the real parse-server (stubs/parse) and the PubNub stand-in (stubs/pubnub).
# It waits until both answer.
# "stubs/start.sh stop" stops what it started, and only that.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=$here/.run
mkdir -p "$run"
PG=15

stop() {
    for server in parse pubnub; do
        if [ -f "$run/$server.pid" ]; then
            kill "$(cat "$run/$server.pid")" 2>/dev/null || true
            rm -f "$run/$server.pid"
        fi
    done
    if [ -f "$run/postgres.started" ]; then
        pg_ctlcluster $PG main stop || true
        rm -f "$run/postgres.started"
    fi
}

wait_for() {
    for _ in $(seq 1 120); do
        if eval "$1" >/dev/null 2>&1; then return 0; fi
        sleep 1
    done
    echo "start.sh: $2 did not come up" >&2
    return 1
}

if [ "${1:-start}" = stop ]; then
    stop
    exit 0
fi

if [ ! -f /usr/share/postgresql/$PG/extension/postgis.control ] || ! command -v pg_ctlcluster >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql postgresql-$PG-postgis-3 >/dev/null
fi
if [ ! -d "$here/parse/node_modules/parse-server" ]; then
    (cd "$here/parse" && npm ci --no-audit --no-fund --loglevel=error)
fi

if ! pg_isready -q -h localhost; then
    [ -d /etc/postgresql/$PG/main ] || pg_createcluster $PG main
    pg_ctlcluster $PG main start
    touch "$run/postgres.started"
    wait_for "pg_isready -q -h localhost" PostgreSQL
fi
psql_su() { su postgres -c "psql -tAc \"$1\""; }
[ "$(psql_su "SELECT 1 FROM pg_roles WHERE rolname='flirt'")" = 1 ] \
    || psql_su "CREATE ROLE flirt LOGIN SUPERUSER PASSWORD 'flirt'" >/dev/null
[ "$(psql_su "SELECT 1 FROM pg_database WHERE datname='flirt'")" = 1 ] \
    || su postgres -c "createdb -O flirt flirt"
su postgres -c "psql -q -d flirt -c 'SET client_min_messages = warning; CREATE EXTENSION IF NOT EXISTS postgis'"

if ! curl -sf http://localhost:1337/parse/health >/dev/null; then
    (cd "$here/parse" && exec nohup node index.js) >"$run/parse.log" 2>&1 &
    echo $! >"$run/parse.pid"
    wait_for "curl -sf http://localhost:1337/parse/health" parse-server
fi
if ! curl -sf http://localhost:8090/time/0 >/dev/null; then
    node "$here/pubnub/server.js" >"$run/pubnub.log" 2>&1 &
    echo $! >"$run/pubnub.pid"
    wait_for "curl -sf http://localhost:8090/time/0" "PubNub stand-in"
fi
echo "servers up: parse-server on http://localhost:1337/parse, PubNub stand-in on http://localhost:8090"
