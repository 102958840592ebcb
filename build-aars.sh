#!/bin/bash
# Run by Maven at generate-sources: puts the classes of the AARs that maven-dependency-plugin
# copied into target/aars on the class paths, links the app's resources with theirs through
# Debian's aapt into target/resources.ap_ and R, and tells Robolectric where both are.
set -e
cd "$(dirname "$0")"
t="$PWD/target"
rm -rf "$t/aars/x"
mkdir -p "$t/aars/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
	d="$t/aars/x/$(basename "$aar" .aar)"
	unzip -qo "$aar" -d "$d"
	case "$aar" in "$t"/aars/main/*) out="$t/classes" ;; *) out="$t/test-classes" ;; esac
	for jar in "$d"/classes.jar "$d"/libs/*.jar; do
		if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*'; fi
	done
	if [ "$out" = "$t/classes" ] && [ -d "$d/res" ]; then
		# aapt v1 reads no short <id name=".."/> of aapt2.
		find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
		res+=(-S "$d/res")
		packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" \
	> "$t/test-classes/com/android/tools/test_config.properties"
