#!/usr/bin/env bash
# Links the app's resources with Debian's aapt: writes R (com.elrevio.R and each support library's R),
# the linked resources file that Robolectric reads, and puts the support AARs' classes on the class path.
# Usage: aapt.sh AAR_DIR GEN_DIR TARGET_DIR (AAR_DIR holds the .aar files that Maven copied)
set -euo pipefail
aars=$1 gen=$2 target=$3
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$target/classes" "$target/test-config/com/android/tools"

res_args=() packages=(com.elrevio)
for file in "$aars"/*.aar; do
	aar=${file%.aar}
	[ "$aar" -nt "$file" ] || { rm -rf "$aar"; unzip -qo "$file" -d "$aar"; }
	[ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
	[ -d "$aar/res" ] && res_args+=(-S "$aar/res")
	if [ -f "$aar/AndroidManifest.xml" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
	--extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"
# The first commit's Manifest.java is the only copy of that class.
find "$gen" -name Manifest.java -delete

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.fenbenor.brownfield
PROPS
