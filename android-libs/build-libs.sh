#!/usr/bin/env bash
# Unpacks the copied jars and AARs into target/classes, makes R (Java) and the resource apk with
# Debian's aapt2, and writes the file through which Robolectric finds the app's resources.
# Arguments: the module's target folder, the app's src/main folder.
set -euo pipefail
target=$1
main=$(cd "$2" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
classes=$target/classes work=$target/aapt2 gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$classes" "$work/flat" "$work/aar" "$gen"

packages=() links=()
for f in "$target"/aar/*; do
  name=$(basename "$f")
  name=${name%.*}
  if [[ $f == *.jar ]]; then
    unzip -q -o "$f" -d "$classes"
    continue
  fi
  x=$work/aar/$name
  unzip -q -o "$f" -d "$x"
  [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$classes"
  for lib in "$x"/libs/*.jar; do
    [ -f "$lib" ] && unzip -q -o "$lib" -d "$classes"
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
  if [ -d "$x/res" ]; then
    aapt2 compile --dir "$x/res" -o "$work/flat/$name.flata"
    links+=(-R "$work/flat/$name.flata")
  fi
done

# androidx.core declares android:lStar (API 31), which the API-29 framework-res lacks: a one-attribute
# apk in package "android" gives it its public id.
mkdir -p "$work/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$work/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$work/lstar/res/values/attrs.xml"
aapt2 compile --dir "$work/lstar/res" -o "$work/lstar.flata"
aapt2 link --manifest "$work/lstar/AndroidManifest.xml" "$work/lstar.flata" \
  -o "$work/lstar.apk"

aapt2 compile --dir "$main/res" -o "$work/flat/app.flata"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" -I "$work/lstar.apk" --manifest "$main/AndroidManifest.xml" \
  --auto-add-overlay "${links[@]}" -R "$work/flat/app.flata" --java "$gen" \
  --extra-packages "$extra" -o "$target/resources.apk"

mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.example.stormcloudagent
PROPS
