#!/usr/bin/env bash
# Called by the pom (generate-sources): what the Android build tools would do for this app.
# Unpacks the AARs' classes onto the class paths, links all resources with Debian's aapt (R classes
# and the resource APK that Robolectric reads), builds the empty native library that stands in for
# Chilkat's, and brings in the Capacitor runtime from npm.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
[ -d node_modules/@capacitor/android ] || npm install --no-audit --no-fund --loglevel=error
CAP=node_modules/@capacitor/android/capacitor/src/main

rm -rf $T/aar $T/res $T/assets $T/generated-sources/r $T/generated-test-sources/r
mkdir -p $T/generated-sources/r $T/aar $T/res $T/assets $T/classes $T/test-classes/com/android/tools $T/native $T/generated-test-sources/r

packages=com.getcapacitor.android
resdirs=(-S src/main/res -S $CAP/res)
main_aars=" $(tr ':' ' ' < $T/aars.txt) "
for aar in $(tr ':' ' ' < $T/test-aars.txt); do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -q -o "$aar" -d "$dir"
  out=$T/classes
  [[ "$main_aars" == *" $aar "* ]] || out=$T/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d $out
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 (API 29 framework) does not read some newer forms: rewrite them.
    cp -r "$dir/res" $T/res/$name
    find $T/res/$name -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( )?/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
      -e '/<attr name="android:lStar"/d' {} +
    find $T/res/$name -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    resdirs+=(-S $T/res/$name)
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done

cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  "${resdirs[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package iam.mobile.sdk.android --extra-packages "$packages" \
  -J $T/generated-sources/r -A $T/assets -F $T/resources.ap_
# The first commit keeps its own androidx.coordinatorlayout.R (ids that aapt 1 cannot give); at run
# time the one aapt made for these resources must win, so it goes first, on the test class path.
mkdir -p $T/generated-test-sources/r/androidx/coordinatorlayout
mv $T/generated-sources/r/androidx/coordinatorlayout/R.java $T/generated-test-sources/r/androidx/coordinatorlayout/

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=iam.mobile.sdk.android
EOF

gcc -shared -fPIC -o $T/native/libchilkat.so stubs/chilkat/chilkat.c
