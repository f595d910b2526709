#!/usr/bin/env bash
# Runs the example (example.Scenario through the Knot launcher, with the mod's mixins applied) on a
# scenario file: ./run-example.sh SCENARIO_FILE. Needs a build first (mvn -B package or verify),
# which writes mod/target/classpath.txt. Files named by save/load and the config folder are relative
# to the current folder.
set -euo pipefail
root="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
if [ $# -lt 1 ]; then
    echo "usage: $0 SCENARIO_FILE" >&2
    exit 2
fi
if [ ! -f "$root/mod/target/classpath.txt" ] || [ ! -d "$root/mod/target/classes" ]; then
    echo "$0: build first: (cd $root && mvn -B package)" >&2
    exit 2
fi
exec java -Xshare:off -Djava.system.class.loader=net.fabricmc.loader.impl.launch.knot.KnotClassLoader \
    -cp "$root/mod/target/classes:$(cat "$root/mod/target/classpath.txt")" net.fabricmc.loader.impl.launch.knot.Knot "$@"
