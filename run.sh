#!/usr/bin/env bash
# Builds the MIDlet suite and starts it in a MicroEmulator window (under Xvfb when there is no
# display). The SMS stand-in (stubs/) sits on the emulator's class path, as a phone provides it.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
launch="java -cp target/microemulator.jar:target/stubs.jar org.microemu.app.Main
  --appclasspath target/gallery.jar --propertiesjad target/gallery.jad GalleryMidlet"
if [ -z "$DISPLAY" ]; then
  exec xvfb-run -a -s "-screen 0 1024x768x24" $launch
fi
exec $launch
