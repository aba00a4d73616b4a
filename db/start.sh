#!/usr/bin/env bash
# Installs Debian's MariaDB server when it is missing, starts it in the background on
# 127.0.0.1:3306 with its data in db/data, gives root@localhost the password that
# DataBase.open() uses, and creates database hilbert with db/schema.sql.
# Running it again while the server is up does no harm.
set -euo pipefail
cd "$(dirname "$0")"
export PATH="$PATH:/usr/sbin"
data="$PWD/data"
sock="$data/mariadb.sock"
if ! command -v mariadbd >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
  service mariadb stop >/dev/null 2>&1 || true
fi
if ! mariadb-admin --socket="$sock" -uroot ping >/dev/null 2>&1; then
  [ -d "$data/mysql" ] || mariadb-install-db --user=root --datadir="$data" >/dev/null
  nohup mariadbd --user=root --datadir="$data" --socket="$sock" --pid-file="$data/mariadb.pid" \
    --bind-address=127.0.0.1 --port=3306 --log-error="$data/error.log" </dev/null >/dev/null 2>&1 &
  for i in $(seq 60); do
    mariadb-admin --socket="$sock" -uroot ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
mariadb --socket="$sock" -uroot <<'SQL'
SET PASSWORD FOR root@localhost = PASSWORD('DB_PASSWORD');
CREATE DATABASE IF NOT EXISTS hilbert;
USE hilbert;
SOURCE schema.sql;
SQL
echo "MariaDB is up on 127.0.0.1:3306 with database hilbert"
