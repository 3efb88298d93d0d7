#!/bin/bash
# Called by the pom: AAR classes onto the class path; every AAR res/ plus the app's manifest and assets linked by aapt.
set -euo pipefail
T=target S=() P=()
[ -d src/main/res ] && S=(-S src/main/res)
for a in $T/aar/*/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  c=$T/classes; [[ $a == $T/aar/test/* ]] && c=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $c; done
  [[ $c == $T/classes && -d $d/res ]] || continue
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  S+=(-S "$d/res")
  [ -s "$d/R.txt" ] && P+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2))
done
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
M=$T/manifest; mkdir -p $M $T/generated-sources/r
# aapt 10 (API 29) lacks API 33's enableOnBackInvokedCallback; Robolectric's PackageParser ignores it too
sed 's/ android:enableOnBackInvokedCallback="[a-z]*"//' src/main/AndroidManifest.xml > $M/AndroidManifest.xml
aapt package -f -m -M $M/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk "${S[@]}" "${A[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${P[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
