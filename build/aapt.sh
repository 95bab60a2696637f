#!/bin/sh
# Unpack the AARs that maven-dependency-plugin copied to target/aars/{main,test}, put their classes on the
# class path (target/classes, target/test-classes), compile all resources with aapt1, write R.java,
# the resources apk and Robolectric's test_config.properties.
set -eu
T="$PWD/target"
FW=/usr/share/android-framework-res/framework-res.apk
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
for scope in main test; do
  [ "$scope" = main ] && CLS="$T/classes" || CLS="$T/test-classes"
  mkdir -p "$CLS"
  for a in "$T"/aars/$scope/*.aar; do
    [ -e "$a" ] || continue
    d="${a%.aar}"; rm -rf "$d"; mkdir -p "$d"
    x "$a" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then x "$j" "$CLS"; fi
    done
  done
done
rm -rf "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
# aapt1 does not know the <id name=".."/> shorthand (aapt2 does): rewrite it as <item type="id" ../>.
for f in "$T"/aars/*/*/res/values*/*.xml; do
  if [ -e "$f" ]; then sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"; fi
done
RES="-S src/main/res"
PKGS=""
for d in "$T"/aars/*/*/; do
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then RES="$RES -S ${d}res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n1)
  if [ -n "$p" ]; then PKGS="$PKGS $p"; fi
done
PKGS=$(echo $PKGS | tr ' ' '\n' | sort -u | paste -sd: -)
rm -rf "$T/generated-sources/r" "$T/aapt"
mkdir -p "$T/generated-sources/r" "$T/aapt/assets" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/aapt/resources.ap_" --extra-packages "$PKGS"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_resource_apk=$T/aapt/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/aapt/assets
android_custom_package=com.pridevio.cmr_schools
EOP
