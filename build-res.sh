#!/bin/bash
# Unpacks the AAR libraries onto the class path and links all resources with aapt,
# producing R classes, the resource APK and Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
T=${BUILD_DIR:-target}
rm -rf $T/aar-x $T/generated-sources/r && mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
ARGS=() PKGS=()
for a in $T/aars/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#[[:space:]]android:lStar="[^"]*"##g; /<attr name="android:lStar"[^>]*\/>/d' {} +
    ARGS+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$(realpath $T)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.peltalin.tdlink.hm
P
