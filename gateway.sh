#!/bin/sh
# Starts the remote gateway over the configuration layers stubs/config and config.
# It reads one call a line from standard input and prints one result line for each.
cd "$(dirname "$0")" || exit 1
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2 || exit 1
exec java -cp "target/classes:$(cat target/classpath.txt)" atg.flex.service.RemoteGateway stubs/config config
