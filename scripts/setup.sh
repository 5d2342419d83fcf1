#!/usr/bin/env bash
# Installs what the build and the app need when it is missing (Debian's aapt and framework-res,
# MariaDB), starts MariaDB and loads the schema into the safeworker database, whose user the
# pom.xml's settings name.
set -euo pipefail
cd "$(dirname "$0")/.."

missing=()
command -v aapt >/dev/null || missing+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)
[ -x /usr/sbin/mariadbd ] || missing+=(mariadb-server)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi

mariadb-admin ping --silent 2>/dev/null || service mariadb start
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS safeworker;
CREATE USER IF NOT EXISTS 'safeworker'@'localhost' IDENTIFIED BY 'safeworker';
GRANT ALL PRIVILEGES ON safeworker.* TO 'safeworker'@'localhost';
SQL
mariadb -uroot safeworker < src/main/sql/schema.sql
