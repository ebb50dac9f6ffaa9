#!/usr/bin/env bash
# Puts every unpacked AAR's classes on the class path (target/classes) and makes R and the
# resource package with Debian's aapt, plus the config that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
aar=target/aar gen=target/generated-sources/r conf=target/test-config/com/android/tools
mkdir -p target/classes "$gen" "$conf"
res=() paketler=()
for f in "$aar"/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "../$(basename "$f")")
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../../$d/classes.jar")
  if [ -d "$d/res" ]; then
    # This aapt wants <item type="id"> where some AARs write <id>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && paketler+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  -F target/teslamirror.ap_ --extra-packages "$(IFS=:; echo "${paketler[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$PWD/target/teslamirror.ap_" "$PWD/src/main/AndroidManifest.xml" > "$conf/test_config.properties"
