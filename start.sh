#!/usr/bin/env bash
# Starts EltaVel on the stand-in server in ./server (run ./build.sh first); --without-voicechat leaves the voice stand-in out.
set -euo pipefail
cd "$(dirname "$0")"
for jdk in /usr/lib/jvm/temurin-25-jdk-*; do
    [ -d "$jdk" ] && export JAVA_HOME="$jdk" PATH="$jdk/bin:$PATH"
done
mkdir -p server/plugins
rm -f server/plugins/*.jar
cp target/EltaVel.jar server/plugins/
if [ "${1:-}" != "--without-voicechat" ]; then
    cp stubs/target/paper-standin-1.0.0-voicechat.jar server/plugins/voicechat.jar
fi
cd server
exec java --enable-native-access=ALL-UNNAMED -cp "../stubs/target/paper-standin-1.0.0.jar:../stubs/target/lib/*" standin.StandInServer
