#!/usr/bin/env bash
# Unpacks the support library AARs and links the app's resources with aapt (Maven has no AAR support).
set -eu
cd "$(dirname "$0")"
out=${1:-target}; mkdir -p $out/classes $out/generated-sources/r
res_args=(); pkgs=()
for aar in $out/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$out/aar/$name" 2>/dev/null && unzip -qo "$out/aar/$name/classes.jar" -d $out/classes
  if unzip -l "$aar" | grep -q ' res/values'; then
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$out/aar/$name"
    res_args+=(-S "$out/aar/$name/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/aar/$name/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $out/classes/META-INF
sed "s/\${applicationId}/com.pelronor.mdmodule/g" src/main/AndroidManifest.xml > $out/AndroidManifest.xml
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J $out/generated-sources/r \
  -M $out/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $out/resources.ap_
