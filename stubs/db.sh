#!/usr/bin/env bash
# Stand-in for the OceanBase server in Oracle mode, which can't be had here: a local MariaDB
# server started with sql_mode=ORACLE on 127.0.0.1 only, plus the Oracle dictionary views of
# dictionary.sql. Usage: bash stubs/db.sh start|stop
# Settings (environment): STUB_PORT (3307), STUB_SCHEMA (ddltest), STUB_USER (ddl),
# STUB_PASSWORD (ddl), STUB_DATA (data folder, default ${TMPDIR:-/tmp}/ddlrunner-db-$STUB_PORT).
set -e
here=$(cd "$(dirname "$0")" && pwd)
port=${STUB_PORT:-3307}
schema=${STUB_SCHEMA:-ddltest}
user=${STUB_USER:-ddl}
password=${STUB_PASSWORD:-ddl}
data=${STUB_DATA:-${TMPDIR:-/tmp}/ddlrunner-db-$port}
PATH=$PATH:/usr/sbin:/usr/local/sbin
admin() { mariadb --no-defaults --socket="$data/sock" -u "$(id -un)" "$@"; }
running() { [ -f "$data/pid" ] && kill -0 "$(cat "$data/pid")" 2>/dev/null; }

case "${1:-start}" in
stop)
    if running; then
        pid=$(cat "$data/pid"); kill "$pid"
        while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
    fi
    exit 0 ;;
start) ;;
*) echo "Usage: bash stubs/db.sh start|stop" >&2; exit 2 ;;
esac

if ! running; then
    as_root=(); [ "$(id -u)" = 0 ] && as_root=(--user=root)
    if [ ! -d "$data/db/mysql" ]; then
        mkdir -p "$data"
        mariadb-install-db --no-defaults "${as_root[@]}" --datadir="$data/db" \
            --lower-case-table-names=1 --skip-test-db > "$data/install.log" 2>&1
    fi
    mariadbd --no-defaults "${as_root[@]}" --datadir="$data/db" --socket="$data/sock" \
        --pid-file="$data/pid" --bind-address=127.0.0.1 --port="$port" \
        --sql-mode=ORACLE --lower-case-table-names=1 --character-set-server=utf8mb4 \
        --log-error="$data/error.log" >> "$data/error.log" 2>&1 &
    for _ in $(seq 1 150); do
        admin -e "SELECT 1" >/dev/null 2>&1 && break
        sleep 0.2
    done
    admin -e "SELECT 1" >/dev/null || { cat "$data/error.log" >&2; exit 1; }
fi

admin <<SQL
DELETE FROM mysql.global_priv WHERE User = '';
FLUSH PRIVILEGES;
CREATE DATABASE IF NOT EXISTS \`$schema\`;
CREATE USER IF NOT EXISTS '$user'@'%' IDENTIFIED BY '$password';
GRANT ALL ON \`$schema\`.* TO '$user'@'%';
SQL
admin "$schema" < "$here/dictionary.sql"
echo "stand-in database on jdbc:oceanbase://127.0.0.1:$port/$schema (user $user)"
