#!/usr/bin/env bash
# Builds the stand-in host (stubs/) and the plug-in, and runs the tests. Java 21 or later is needed.
set -euo pipefail
cd "$(dirname "$0")"
for jdk in /usr/lib/jvm/temurin-25-jdk-*; do
    [ -d "$jdk" ] && export JAVA_HOME="$jdk" PATH="$jdk/bin:$PATH"
done
mvn -B -q -f stubs/pom.xml install
mvn -B package "$@"
