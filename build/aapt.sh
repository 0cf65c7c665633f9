#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that copy-dependencies put in
# target/aar, puts their classes in target/classes, makes every R class and the resources apk
# with Debian's aapt (with the tests' assets), and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
res=(-S src/main/res)
packages=com.obsaria.android.sdk:org.devio.rn.splashscreen

# The splash library aliases layout launch_screen to itself (values/refs.xml), which would beat
# the app's own layout: its res goes in without that file.
rm -rf "$target/splash-res"
cp -r node_modules/react-native-splash-screen/android/src/main/res "$target/splash-res"
rm "$target/splash-res/values/refs.xml"
res+=(-S "$target/splash-res")

mkdir -p "$target/classes"
while IFS= read -r aar; do
  dir="${aar%.aar}"
  mkdir -p "$dir"
  unzip -qo "$aar" -x 'jni/*' -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes"
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages="$packages:$package"
done < <(find "$target/aar" -name '*.aar' | sort)

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/test/assets \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_custom_package=com.zalvevio.apps.cta
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPERTIES
