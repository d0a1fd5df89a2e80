#!/bin/sh
# Builds AIBOVision if needed and starts it from run/, the folder that holds its art and
# filters.cfg; properties.cfg is written there on first start.
cd "$(dirname "$0")" || exit 1
if [ ! -d target/classes ] || [ ! -d target/native ]; then
  mvn -q package -DskipTests || exit 1
fi
cd run && exec java -Djava.library.path=../target/native -cp ../target/classes AIBOVision "$@"
