#!/usr/bin/env bash
# Run by Maven (antrun) after copy-dependencies put the AARs in target/aar/{compile,test}:
# unpacks their classes, links all resources with aapt into target/resources.ap_ and the library
# R classes, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
x=target/aar-unpacked gen=target/generated-sources/aapt
rm -rf $x $gen && mkdir -p $x $gen target/classes target/test-classes/com/android/tools
res=() packages=()
for aar in target/aar/*/*.aar; do
  d=$x/$(basename "$aar" .aar) out=target/classes
  [[ $aar == */test/* ]] && out=target/test-classes
  unzip -qo "$aar" -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)")
  [ -d $d/res ] || continue
  # aapt 1 does not know aapt2's <id name="x"/> shorthand.
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S $d/res)
done
# core needs android:lStar (API 31), which Debian's framework-res (API 29) lacks: a tiny include apk.
mkdir -p $x/lstar/res/values
echo '<manifest package="android"/>' > $x/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $x/lstar/res/values/lstar.xml
aapt package -f -x -M $x/lstar/AndroidManifest.xml -S $x/lstar/res -F $x/lstar.apk
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I $x/lstar.apk \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -J $gen -F target/resources.ap_ \
  2> >(grep -v '0x01010647\|entry count inconsistent' >&2) # the lStar apk's warnings
rm $gen/com/melletor/autoanim/R.java # the hand-written R in src/main/java is the app's R class
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_resource_apk=$PWD/target/resources.ap_" \
  android_custom_package=com.melletor.autoanim > target/test-classes/com/android/tools/test_config.properties
