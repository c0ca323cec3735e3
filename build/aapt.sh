#!/usr/bin/env bash
# Links src/main/res and each AAR's res/ with Debian's aapt against Debian's framework-res.apk:
# writes target/app.ap_ (resources and manifest, read by Robolectric through
# com/android/tools/test_config.properties) and the R classes of the app, com.fenletor.common
# and each library package into target/src-included.
set -e
base=$1
target=$2
aars="$base/aar-libs/target/aar"
res=(-S "$base/src/main/res")
packages=com.fenletor.common
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$target/src-included" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/src-included" -F "$target/app.ap_" --extra-packages "$packages"
echo "android_resource_apk=$target/app.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
