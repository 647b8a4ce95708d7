#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes onto the class path,
# res for aapt) and has Debian's aapt make R and the resources apk for Robolectric.
set -euo pipefail
out=target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res_args=()
packages=()
for aar in $(find "$out/aars" -name '*.aar' | sort); do
  name=$(basename "$aar" .aar)
  # group folder in the name: android.arch.core and android.arch.lifecycle both have runtime-1.1.1
  dir="$out/aar/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  # androidx.test:monitor comes with Robolectric: test class path only
  case "$name" in monitor-*) dest="$out/test-classes" ;; *) dest="$out/classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/twl.ap_" \
  --extra-packages "$extra"
