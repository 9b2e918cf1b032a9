#!/bin/sh
# Called by maven-antrun-plugin in generate-sources, from the project directory, after
# maven-dependency-plugin copied every AAR to target/aar/<scope>/.
#  1. each AAR's classes.jar (+ libs/*.jar) -> target/classes (test-scope AARs: target/test-classes)
#  2. aapt: src/main/res + res/ of each AAR -> target/resources.ap_ (+ manifest, assets) and
#     R.java for the app, for each AAR package that has res/ and for each app package whose R
#     is not checked in (--extra-packages); the checked-in R classes keep their ids (public.xml)
#  3. target/test-classes/com/android/tools/test_config.properties (read by Robolectric)
set -eu
T=target
S=
P=
for a in "$T"/aar/*/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  c=$T/classes
  case $a in
    */test/*) c=$T/test-classes ;;
    *) if [ -d "$d/res" ]; then
         S="$S -S $d/res"
         P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
         # aapt (v1) does not know AAPT2's <id name=".."/> shorthand
         find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' {} +
       fi ;;
  esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$c"; fi
  done
done
P="$P:com.taptap.payment.checkout:com.taptap.payment.core:com.taptap.payment.alipaycn"
A=
if [ -d src/main/assets ]; then A="-A src/main/assets"; fi
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${P#:}" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
PROPS
