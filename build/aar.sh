#!/usr/bin/env bash
# Puts the AARs (a ':'-separated list in $1) on a plain Java class path: each one's classes.jar and
# libs/*.jar are unpacked into target/classes and its R class is written from its R.txt. Then aapt
# makes the project's R and the resource APK that Robolectric loads (test_config.properties).
set -euo pipefail
out=$PWD/target/classes gen=target/generated-sources/r tmp=target/aar
mkdir -p "$out" "$gen" "$tmp"
IFS=: read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
  d=$tmp/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (j=$(realpath "$j") && cd "$out" && jar xf "$j")
  done
  [ -s "$d/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  mkdir -p "$gen/${pkg//.//}"
  awk -v pkg="$pkg" 'BEGIN { print "package " pkg ";\npublic final class R {" }
    $2 != type { if (type != "") print "  }"; type = $2; print "  public static final class " type " {" }
    { v = $4; for (i = 5; i <= NF; i++) v = v " " $i; print "    public static " $1 " " $3 " = " v ";" }
    END { if (type != "") print "  }"; print "}" }' "$d/R.txt" > "$gen/${pkg//.//}/R.java"
done
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
