#!/usr/bin/env bash
# Installs MariaDB when absent, starts it with the event scheduler on, loads the schema and
# creates the user named in OncueDatabaseServer.txt. Run as root.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
for i in $(seq 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
setting() { sed -n "s/^$1=//p" OncueDatabaseServer.txt; }
user=$(setting user); password=$(setting password); database=$(setting database)
mariadb -e "SET GLOBAL event_scheduler = ON"
mariadb < src/main/sql/oncuedata.sql
for host in localhost 127.0.0.1; do
  mariadb -e "CREATE USER IF NOT EXISTS '$user'@'$host' IDENTIFIED BY '$password';
    GRANT ALL ON \`$database\`.* TO '$user'@'$host';
    GRANT SELECT ON mysql.proc TO '$user'@'$host';"
done
