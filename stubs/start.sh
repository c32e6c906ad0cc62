#!/bin/sh
# Starts the stand-ins of stubs/: the sensor and the robot controller in the background (their
# output goes to target/sensor.log and target/controller.log), then the PolyScope stand-in on the
# built bundle, which reads commands from this console. VERSION sets the robot's software version.
cd "$(dirname "$0")/.." || exit 1
VERSION=${VERSION:-5.11}
python3 stubs/sensor.py > target/sensor.log 2>&1 &
SENSOR=$!
python3 stubs/controller.py "$VERSION" > target/controller.log 2>&1 &
CONTROLLER=$!
trap 'kill $SENSOR $CONTROLLER' EXIT
sleep 0.5
java -cp "stubs/target/classes:$(cat stubs/target/classpath.txt)" polyscope.PolyScope target/ftsensor-1.0.0.jar stubs/polyscope.properties "$VERSION"
