#!/usr/bin/env bash
# Makes sure PostgreSQL answers on 127.0.0.1:5432 for user postgres without a password
# (installs and starts Debian's postgresql where it is missing or stopped).
set -euo pipefail
if pg_isready -q -h 127.0.0.1 -p 5432 2>/dev/null; then
	exit 0
fi
if ! command -v pg_lsclusters >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
for hba in /etc/postgresql/*/main/pg_hba.conf; do
	grep -q '^host all all 127.0.0.1/32 trust' "$hba" || sed -i '1i host all all 127.0.0.1/32 trust' "$hba"
done
version=$(pg_lsclusters -h | awk 'NR==1 {print $1}')
pg_ctlcluster "$version" main start || pg_ctlcluster "$version" main reload
for _ in $(seq 30); do
	pg_isready -q -h 127.0.0.1 -p 5432 && exit 0
	sleep 1
done
echo "PostgreSQL does not answer on 127.0.0.1:5432" >&2
exit 1
