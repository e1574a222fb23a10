#!/usr/bin/env bash
# Makes sure the local PostgreSQL (Debian's package) runs with the role and database the tests use
# and conf/schema.sql loaded, then builds the project and runs its tests under Xvfb.
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
command -v pg_ctlcluster >/dev/null || need+=(postgresql)
command -v xvfb-run >/dev/null || need+=(xvfb xauth)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
service postgresql start >/dev/null
until su postgres -c "pg_isready -q"; do sleep 1; done
su postgres -c "psql -q" <<'SQL'
DO $$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'legacy') THEN
    CREATE ROLE legacy LOGIN PASSWORD 'legacy';
  END IF;
END $$;
SQL
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname = 'legacy'\"" | grep -q 1 \
  || su postgres -c "createdb -O legacy legacy"
PGPASSWORD=legacy psql -q -h 127.0.0.1 -U legacy -d legacy -f conf/schema.sql
xvfb-run -a mvn -B test
