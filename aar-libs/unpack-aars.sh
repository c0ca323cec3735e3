#!/usr/bin/env bash
# Unpacks every AAR in $1/aars: the whole AAR into $1/aar/<name>/ (res/, AndroidManifest.xml
# for aapt), its classes.jar and libs/*.jar into $1/classes.
set -e
target=$1
mkdir -p "$target/aar" "$target/classes"
for f in "$target"/aars/*.aar; do
  name=$(basename "$f" .aar)
  dir="$target/aar/$name"
  [ "$dir" -nt "$f" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$f" -d "$dir"
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$target/classes" -x 'META-INF/*'
  done
done
exit 0
