#!/usr/bin/env bash
# Installs MariaDB from Debian's packages if it is missing, starts it, and creates the database
# "offers", its user offers/offers and the schema with its seed data (what was there is dropped).
# Run as root.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || {
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe >/dev/null 2>&1 &)
  }
  for i in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb <<SQL
create database if not exists offers character set utf8mb4;
create user if not exists 'offers'@'localhost' identified by 'offers';
create user if not exists 'offers'@'127.0.0.1' identified by 'offers';
grant all on offers.* to 'offers'@'localhost';
grant all on offers.* to 'offers'@'127.0.0.1';
SQL
mariadb offers < 003_offers/src/main/sql/schema.sql
echo "database offers ready"
