#!/usr/bin/env bash
# Starts one game in MicroEmulator's window (a 240x320 touch screen): ./play.sh llk
# The game connects to the server named in jad/GAME.jad (start `java stubs/TableServer.java 7000` first).
set -e
cd "$(dirname "$0")"
game=${1:?usage: ./play.sh GAME (cards cards2 ddz1 elous llk mahjong match tractor)}
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
	--appclassloader system --device org/microemu/device/resizable/device.xml --resizableDevice 240 320 \
	--propertiesjad "jad/$game.jad" u.GameMIDlet
