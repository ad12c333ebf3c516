#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks each AAR that
# copy-dependencies left in target/aar/main (the app's) and target/aar/test (the tests' own) into
# target/classes or target/test-classes, then compiles the app's resources with the AARs' by aapt
# into the R classes and target/resources.ap_, the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; A=$T/aar; R=$T/generated-sources/r
rm -rf "$A/x" "$R"; mkdir -p "$A/x" "$T/classes" "$T/test-classes" "$R"
res=(); pkgs=()
for f in "$A"/main/*.aar "$A"/test/*.aar; do
  [ -e "$f" ] || continue
  n=$(basename "$f" .aar); d=$A/x/$n; out=$T/classes
  if [[ $f == "$A"/test/* ]]; then [ -e "$A/main/$n.aar" ] && continue; out=$T/test-classes; fi
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qqo "$j" -d "$out"; done
  [ "$out" = "$T/classes" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$R" -F "$T/resources.ap_"
