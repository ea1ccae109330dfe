#!/usr/bin/env bash
# Unpacks the AndroidX/Material/AppAuth AARs that Maven copied to target/aar, puts their classes
# into target/classes, and runs aapt over the project's and the AARs' resources: it writes the R
# classes to target/generated-sources/r and the resource table to target/resources.ap_, which
# Robolectric reads through test_config.properties.
set -euo pipefail
manifest_package="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
own_packages="com.evdazo.android.common.util:com.evdazo.android.mcllauncher:com.evdazo.android.comm:com.evdazo.android.remotescreen:com.evdazo.android.runtimecontroller:com.evdazo.samsung"

mkdir -p "$target/classes" "$target/aar-unpacked" "$target/generated-sources/r"
res_args=()
packages="$own_packages"
for aar in "$target"/aar/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$target/aar-unpacked/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -f "$dir/res/values/values.xml" ]; then
      # aapt v1 reads neither <id name="X"/> nor a format on an android: attribute in a styleable
      sed -i -E -e 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr [^>]*name="android:[^"]+"[^>]*) format="[^"]*"#\1#g' \
        -e 's#(<attr[^>]*) format="[^"]*"([^>]*name="android:)#\1\2#g' "$dir/res/values/values.xml"
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    pkg="$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    packages="$packages:$pkg"
  fi
done

# Debian's framework resources predate the specialUse service type, so aapt reads a copy without it.
mkdir -p "$target/aapt"
sed -E 's/ android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f --auto-add-overlay -m \
  -M "$target/aapt/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$packages" \
  -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=$manifest_package
PROPS
