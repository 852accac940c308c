#!/usr/bin/env bash
# Called by app-pom.xml after maven-dependency-plugin has copied every AAR into target/aar:
# unpacks each AAR, puts its classes on the class path (target/classes) and makes R for the app
# and every library package, with the resources file that Robolectric loads, in one aapt run.
set -euo pipefail
cd "$(dirname "$0")"
res=() packages=
for aar in $(find target/aar -name '*.aar' | sort); do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "${packages#:}"
