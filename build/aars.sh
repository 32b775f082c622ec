#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar/<scope>/ (maven-dependency-plugin), puts
# their jars on the class path (test-scope ones on the test class path) and makes R with Debian's
# aapt for the app package and for every library package, plus target/resources.ap_ for
# Robolectric.
set -euo pipefail
T=target
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar-unpacked"
res=()
pkgs=()
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir="$T/aar-unpacked/$scope-$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  dest="$T/classes"
  [ "$scope" = test ] && dest="$T/test-classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
  done
  [ "$scope" = test ] && continue
  # androidx.coordinatorlayout (from Play services) declares design's CoordinatorLayout attributes
  # in other formats: its classes are kept, its resources left to design's.
  if [ -d "$dir/res" ] && [[ "$dir" != *androidx.coordinatorlayout* ]] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
