#!/usr/bin/env bash
# Runs the connector in its host: a single-node Kafka broker in the background and Kafka Connect
# standalone in the foreground, both resolved from Maven Central. The broker stops with Connect.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
mkdir -p target/plugins/opcua-kafka-source-connector
cp target/opcua-kafka-source-connector-1.0.1.jar target/plugins/opcua-kafka-source-connector/
mvn -B -q -f config/host-pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/target/host.classpath"
cp=$(cat target/host.classpath)

if [ ! -f target/kraft-logs/meta.properties ]; then
    java -cp "$cp" kafka.tools.StorageTool format --standalone \
        -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" -c config/kraft-server.properties
fi
java -cp "$cp" kafka.Kafka config/kraft-server.properties > target/kafka.log 2>&1 &
broker=$!
trap 'kill $broker 2>/dev/null; wait $broker' EXIT
until (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null; do
    kill -0 $broker 2>/dev/null || { echo "the broker did not start: see target/kafka.log"; exit 1; }
    sleep 1
done

java -cp "$cp" org.apache.kafka.connect.cli.ConnectStandalone \
    config/connect-standalone.properties config/opcua-source.properties
