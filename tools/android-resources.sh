#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) from the project's base directory:
#   tools/android-resources.sh <build dir> <framework apk> <framework API level> <app package>
# For every AAR that maven-dependency-plugin copied to <build dir>/aar it unpacks the AAR, puts its
# classes on the class path (by unpacking them into <build dir>/classes) and compiles its res/ with aapt2;
# then links the AARs' and the app's resources into <build dir>/resources.ap_, writes R.java for the app
# and for every library that has an R class into <build dir>/generated-sources/r, and writes Robolectric's
# <build dir>/test-classes/com/android/tools/test_config.properties.
set -euo pipefail
build=$(cd "$1" && pwd) framework=$2 api=$3 app_package=$4
work=$build/android-res gen=$build/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work/flat" "$gen" "$build/classes" "$build/test-classes/com/android/tools"

overlays=()
for aar in "$build"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$work/aar/$name
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$build/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    for qualified in "$dir"/res/*-v[0-9]*; do   # drop resources for a newer API than the framework's
      if [ -d "$qualified" ] && [ "${qualified##*-v}" -gt "$api" ]; then rm -rf "$qualified"; fi
    done
    aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
    overlays+=(-R "$work/flat/$name.zip")
  fi
done
aapt2 compile --dir src/main/res -o "$work/flat/app.zip"
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
# every input is an overlay (-R): a later one wins, so the app's own resources go last
aapt2 link -o "$build/resources.ap_" -I "$framework" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${overlays[@]}" -R "$work/flat/app.zip" "${assets[@]}" \
  --java "$gen" --output-text-symbols "$work/R.txt"
# a library's R class gets the symbols its R.txt lists, with the ids of the linked app (like the Android Gradle plugin)
for txt in "$work"/aar/*/R.txt; do
  [ -s "$txt" ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$txt")/AndroidManifest.xml" | head -n 1)
  mkdir -p "$gen/${package//.//}"
  awk -v package="$package" '
    FNR == NR { value[$2 " " $3] = substr($0, index($0, $4)); next }
    ($2 " " $3) in value && !seen[$2 " " $3]++ {
      fields[$2] = fields[$2] "    public static final " $1 " " $3 " = " value[$2 " " $3] ";\n" }
    END { print "package " package ";\npublic final class R {"
          for (type in fields) print "  public static final class " type " {\n" fields[type] "  }"
          print "}" }' "$work/R.txt" "$txt" > "$gen/${package//.//}/R.java"
done

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=$app_package
PROPS
