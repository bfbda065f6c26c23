#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes (and the jars
# in an AAR's libs/) where javac and the tests see them, and links src/main/res with their resources
# by Debian's aapt, writing R for the manifest package, for ca.ralravio.android and for each AAR's
# package.
set -e
T=target
AAPT=${AAPT:-aapt}
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p $T/aar-unpacked $T/classes $T/test-aar-classes $T/generated-sources/r
RES=""
PACKAGES="ca.ralravio.android"
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  case $name in
    monitor|espresso-idling-resource) classes=$T/test-aar-classes ;;
    *) classes=$T/classes ;;
  esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 does not know <id name="x"/> in values files
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES="$RES -S $dir/res"
    PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
$AAPT package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  --extra-packages "$PACKAGES" -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_
