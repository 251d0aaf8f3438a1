#!/usr/bin/env bash
# Starts a one-node Kafka broker (KRaft) on localhost:9092 in the background, with fresh storage
# under .kafka/, creates the topic endTwo, and prints the broker's process id (also in .kafka/pid).
# The broker's jars come from Maven through their own pom, off the program's classpath.
set -euo pipefail
cd "$(dirname "$0")"
dir=$PWD/.kafka
rm -rf "$dir/data" && mkdir -p "$dir"
cat > "$dir/pom.xml" <<POM
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>test2</groupId><artifactId>kafka</artifactId><version>1.0</version>
<dependencies><dependency><groupId>org.apache.kafka</groupId><artifactId>kafka_2.12</artifactId>
<version>3.4.1</version></dependency></dependencies></project>
POM
mvn -q -B -f "$dir/pom.xml" dependency:build-classpath -Dmdep.outputFile="$dir/cp"
cat > "$dir/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
controller.listener.names=CONTROLLER
log.dirs=$dir/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
PROPS
kafka() { java -cp "$(cat "$dir/cp")" "$@"; }
kafka kafka.tools.StorageTool format -t "$(kafka kafka.tools.StorageTool random-uuid)" -c "$dir/server.properties"
nohup java -cp "$(cat "$dir/cp")" kafka.Kafka "$dir/server.properties" > "$dir/log" 2>&1 &
echo $! > "$dir/pid"
for _ in $(seq 60); do
  kafka kafka.admin.TopicCommand --bootstrap-server localhost:9092 --create --if-not-exists \
    --topic endTwo --partitions 1 --replication-factor 1 > /dev/null 2>&1 && { cat "$dir/pid"; exit 0; }
  sleep 2
done
echo "Kafka did not start; see $dir/log" >&2
exit 1
