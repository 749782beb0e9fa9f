#!/usr/bin/env bash
# Builds the MIDlet suite and starts it in a MicroEmulator window (under Xvfb when there is no
# display), with the content server stand-in on this machine. The SMS stand-in (stubs/) sits on
# the emulator's class path, as a phone provides it.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
# no sound card here: ALSA plays to the null device of stubs/asoundrc
if ! ls /dev/snd/pcm* >/dev/null 2>&1; then
  export ALSA_CONFIG_PATH="/usr/share/alsa/alsa.conf:$PWD/stubs/asoundrc"
fi
java -cp target/stubs.jar stubs.ContentServer stubs/catalog 8765 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
launch="java -cp target/stubs.jar:target/microemulator.jar org.microemu.app.Main
  --appclasspath target/gallery.jar --propertiesjad target/gallery.jad GalleryMidlet"
if [ -z "$DISPLAY" ]; then
  xvfb-run -a -s "-screen 0 1024x768x24" $launch
else
  $launch
fi
