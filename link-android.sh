#!/usr/bin/env bash
# Run by the build: installs Capacitor, puts the AARs' classes beside the app's, links all their
# resources with Debian's aapt and tells Robolectric where the linked app is.
set -e
npm ci --silent
cap=node_modules/@capacitor/android/capacitor/src/main
cd target
res=(-S ../src/main/res -S ../$cap/res)
packages=com.getcapacitor.android
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  # aapt can't link API 31 attributes.
  unzip -q "$aar" -d "$dir" -x 'res/values-v31/*' 2>/dev/null
  unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*' 2>/dev/null
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path "*/values*/*.xml" -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" -A "../$cap/assets" -F app.ap_
# The committed R is the app's.
rm generated-sources/r/dev/zalranor/baoprog/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=dev.zalranor.baoprog\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/app.ap_" > test-classes/com/android/tools/test_config.properties
