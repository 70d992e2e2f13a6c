#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources of an app module, after dependency:build-classpath wrote
# target/aar-{main,all}.txt. Unpacks AARs, puts their classes on the class path, runs aapt, writes
# Robolectric's test_config.properties. $1 is the app's package, $2 the build folder.
set -euo pipefail
B=$(pwd); PKG=$1; T=$B/${2:-target}
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar/ids/values" src/main/assets
main=" $(tr ':' ' ' < "$T/aar-main.txt") "
res=(); assets=(); pkgs=()
for aar in $(tr ':' ' ' < "$T/aar-all.txt"); do        # resolution order = dependents first = aapt -S priority
  d=$T/aar/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  if [[ "$main" == *" $aar "* ]]; then dest=$T/classes; else dest=$T/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  [ "$dest" = "$T/classes" ] || continue
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=("$d/res")
  [ -n "$(ls -A "$d/assets" 2>/dev/null)" ] && assets+=(-A "$d/assets")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
# aapt1 wants one definition per enum/flag attr across all -S dirs (androidx + support libs duplicate them)
java "$B/../tools/DedupeAttrs.java" $(for r in "${res[@]}"; do ls "$r"/values*/*.xml 2>/dev/null || true; done)
# aapt1 (unlike aapt2) fails on forward @id/x references: predeclare every @+id as an id resource
{ echo '<resources>'; grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res "${res[@]}" | sort -u | sed 's|@+id/\(.*\)|<item type="id" name="\1"/>|'
  echo '</resources>'; } > "$T/aar/ids/values/ids.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  $(printf -- '-S %s ' "${res[@]}") -S "$T/aar/ids" -A src/main/assets "${assets[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=$PKG
P
