#!/usr/bin/env bash
# Android steps that Maven has no plugin for: unpacks the AARs on the class paths and makes R for the app
# and every library with Debian's aapt, then tells Robolectric where the manifest and the resource package are.
# Usage: build/android.sh BUILD_DIR
set -euo pipefail
out=$1
cd "$(dirname "$0")/.."

aars=$out/aars; mkdir -p "$aars" "$out/classes" "$out/test-classes"
res=(); pkgs=()
unpack() {  # unpack AAR $1 with its classes into $2
  local aar=$1 into=$2 dir=$aars/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    # aapt v1 does not know two AAPT2 idioms
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e '/<declare-styleable/,/<\/declare-styleable>/ s#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' {} + 2>/dev/null || true
  fi
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$into"; done
  if [ -s "$dir/R.txt" ]; then
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
main=$(cat "$out/aars-main.txt"); all=$(cat "$out/aars-test.txt")
IFS=: read -ra mainlist <<< "$main"; IFS=: read -ra alllist <<< "$all"
for a in "${mainlist[@]}"; do [ -n "$a" ] && unpack "$a" "$out/classes"; done
for a in "${alllist[@]}"; do
  [ -n "$a" ] && [[ ":$main:" != *":$a:"* ]] && unpack "$a" "$out/test-classes"
done

# material's values name ids of other libraries before they are declared
ids=$out/aar-ids/values; mkdir -p "$ids"
{ echo '<resources>'; cat "$aars"/*/R.txt | awk '$2=="id"{print "<item type=\"id\" name=\""$3"\"/>"}' | sort -u; echo '</resources>'; } > "$ids/ids.xml"

gen=$out/generated-sources/r; rm -rf "$gen"; mkdir -p "$gen"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -S "$out/aar-ids" \
  "${assets[@]}" -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$out/resources.ap_"

conf=$out/test-classes/com/android/tools; mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=pt.aldalor.sam_brasil
PROPS
