#!/usr/bin/env bash
# Starts the program: PostgreSQL, the database xcnf with schema and demo data, then the main window
# (under Xvfb where no display is set).
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
bash scripts/postgres.sh
if ! psql -h 127.0.0.1 -U postgres -lqt | cut -d '|' -f 1 | grep -qw xcnf; then
	createdb -h 127.0.0.1 -U postgres xcnf
	for sql in src/main/resources/sql/*.sql; do
		psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U postgres -d xcnf -f "$sql"
	done
fi
mvn -q -B compile
run=(mvn -q -B exec:java -Dexec.mainClass=xcnf.core.app.XcnfApplication)
if [ -z "${DISPLAY:-}" ]; then
	command -v xvfb-run >/dev/null || { apt-get update -qq && apt-get install -y -qq xvfb >/dev/null; }
	run=(xvfb-run -a -s "-screen 0 1280x1024x24" "${run[@]}")
fi
exec "${run[@]}"
