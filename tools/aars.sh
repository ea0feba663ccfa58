#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AARs Maven copied to target/aars, puts their
# classes on the class paths (test-scope ones on the test path only), makes R for the app and the
# libraries and the resource package with Debian's aapt, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar"
res=(); pkgs=()
for scope in compile runtime test; do
	[ -d "$t/aars/$scope" ] || continue
	dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
	for aar in "$t/aars/$scope"/*.aar; do
		d=$t/aar/$(basename "$aar" .aar)
		if [ ! -f "$d/.done" ]; then
			rm -rf "$d"; unzip -qo "$aar" -d "$d"
			for jar in "$d/classes.jar" "$d"/libs/*.jar; do
				[ -f "$jar" ] && unzip -qqo "$jar" -d "$dest" -x 'META-INF/*'
			done
			# aapt v1 knows no <id name="x"/> in values: it wants <item type="id" name="x"/>.
			[ -d "$d/res" ] && grep -rlZ '<id name=' "$d/res" | xargs -0 -r sed -i 's/<id name="\([^"]*\)"[ ]*\/>/<item type="id" name="\1"\/>/g'
			touch "$d/.done"
		fi
		if [ $scope != test ] && [ -s "$d/R.txt" ]; then
			[ -d "$d/res" ] && res+=(-S "$d/res")
			pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
		fi
	done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.solvino.movie.english.lite\n' \
	"$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
