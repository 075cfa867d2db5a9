#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each unpacked AAR's classes.jar on the class
# path, packs the base app (src/main/base) into assets/base.apk, then runs Debian's aapt over the
# app's and the libraries' resources, giving R.java (one per library package) and target/gerador.ap_,
# the resource APK that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/res $T/assets $T/generated-sources/r
for a in $T/aar/*/*.aar; do rm -rf "${a%.aar}" && unzip -qo "$a" -d "${a%.aar}"; done
for j in $T/aar/main/*/classes.jar; do unzip -qo "$j" -d $T/classes; done
for j in $T/aar/teste/*/classes.jar; do unzip -qo "$j" -d $T/test-classes; done

recursos=() pacotes=()
for d in $T/aar/main/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue; n=$(basename "$d")
  pacotes+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  rm -rf "$T/res/$n" && cp -r "$d/res" "$T/res/$n"
  # android:lStar (API 31) is unknown to Debian's framework-res (API 29)
  { grep -rl 'android:lStar' "$T/res/$n" || true; } | xargs -r sed -i '/android:lStar/d'
  # aapt v1 knows neither the bare <id> tag nor a format given again on android: attributes
  find "$T/res/$n" -name '*.xml' -path '*/values*' | xargs -r sed -i \
    -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g'
  # nor an @id that a layout names before it is declared
  find "$T/res/$n" -name '*.xml' -path '*/layout*' | xargs -r sed -i 's/"@id\//"@+id\//g'
  recursos+=(-S "$T/res/$n")
done

# base app for BaseApk: kept as text sources, packed here; stored uncompressed (openFd)
aapt package -f -M src/main/base/AndroidManifest.xml -S src/main/base/res -I $FW -F $T/base.apk
cp src/main/assets/* $T/assets/ && cp $T/base.apk $T/assets/base.apk

aapt package -f -m --auto-add-overlay -0 apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${recursos[@]}" -A $T/assets -I $FW \
  --extra-packages "$(IFS=:; echo "${pacotes[*]}")" -J $T/generated-sources/r -F $T/gerador.ap_
# the libraries still read the index of android:lStar: it points at their own lStar
find $T/generated-sources/r -name R.java | xargs grep -l 'ColorStateListItem_lStar' | xargs -r sed -i \
  's/^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1public static int ColorStateListItem_android_lStar=\3;/'
