#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to $1/aar and links the app's resources
# with Debian's aapt. Each AAR's classes go on the class path ($1/classes; the test-only
# androidx AARs to $1/test-classes), R.java for the app and every AAR package goes to
# $1/generated-sources/r, the resource apk to $1/resources.ap_, and Robolectric finds them
# through com/android/tools/test_config.properties on the test class path.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"

res_args=()
pkgs=()
for f in "$aar"/*.aar; do
  name=$(basename "$f" .aar)
  dir=$aar/$name
  if [ ! -d "$dir" ] || [ "$f" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$f" -d "$dir"
  fi
  dest=$target/classes
  case $name in androidx.*) dest=$target/test-classes ;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -qqou "$dir/classes.jar" -d "$dest"; fi
  if [ -s "$dir/R.txt" ]; then
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

assets=()
if [ -d "$root/src/main/assets" ]; then assets=(-A "$root/src/main/assets"); fi
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk "${assets[@]}" \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.zenvetec.musicedcosta
PROPS
