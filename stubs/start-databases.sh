#!/bin/sh
# Stand-in host setup, not part of the console: installs (apt-get, idempotent) and starts the
# database servers the console and its tests use on this machine -- PostgreSQL on 127.0.0.1:5432
# (control center database, local control databases, PostgreSQL sources) and MariaDB on
# 127.0.0.1:3306 with its binary log on (MySQL sources) -- then creates the control center's role
# and database. Settings: SQDR_USER, SQDR_PASSWORD, SQDR_DB (defaults sqdr / sqdr / sqdrcc).
set -e
SQDR_USER=${SQDR_USER:-sqdr}
SQDR_PASSWORD=${SQDR_PASSWORD:-sqdr}
SQDR_DB=${SQDR_DB:-sqdrcc}

need=""
command -v pg_ctlcluster >/dev/null 2>&1 || need="$need postgresql"
command -v mariadbd >/dev/null 2>&1 || command -v mysqld >/dev/null 2>&1 || need="$need mariadb-server"
if [ -n "$need" ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null
fi

# PostgreSQL: first cluster found, listening on loopback.
ver=$(ls /etc/postgresql | sort -n | tail -1)
pg_ctlcluster "$ver" main status >/dev/null 2>&1 || pg_ctlcluster "$ver" main start
until su postgres -c "psql -qAtc 'select 1'" >/dev/null 2>&1; do sleep 1; done
su postgres -c "psql -qAtc \"select 1 from pg_roles where rolname='$SQDR_USER'\"" | grep -q 1 ||
	su postgres -c "psql -qc \"create role $SQDR_USER login createdb password '$SQDR_PASSWORD'\""
su postgres -c "psql -qAtc \"select 1 from pg_database where datname='$SQDR_DB'\"" | grep -q 1 ||
	su postgres -c "createdb -O $SQDR_USER $SQDR_DB"

# MariaDB with the binary log in row format.
cat > /etc/mysql/mariadb.conf.d/90-sqdr.cnf <<CNF
[mysqld]
bind-address = 127.0.0.1
server-id = 1
log-bin = mysql-bin
binlog-format = ROW
CNF
if mysqladmin ping >/dev/null 2>&1 && [ "$(mysql -Nse 'select @@log_bin')" != "1" ]; then
	mysqladmin shutdown
	while mysqladmin ping >/dev/null 2>&1; do sleep 1; done
fi
if ! mysqladmin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	(mysqld_safe >/dev/null 2>&1 &)
	until mysqladmin ping >/dev/null 2>&1; do sleep 1; done
fi
mysql -e "create user if not exists '$SQDR_USER'@'127.0.0.1' identified by '$SQDR_PASSWORD';
grant all on *.* to '$SQDR_USER'@'127.0.0.1';
flush privileges;"
echo "databases ready"
