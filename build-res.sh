#!/usr/bin/env bash
# Run by the build (maven-antrun-plugin, generate-sources): unpacks the support library's AARs,
# puts their classes on the class path, makes R with Debian's aapt and tells Robolectric where
# the resources are.
set -euo pipefail
t=target
rm -rf $t/aar/x && mkdir -p $t/aar/x $t/test-aar-classes $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for a in $t/aar/main/*.aar; do
	d=$t/aar/x/$(basename "$a" .aar)
	unzip -qo "$a" -d "$d"
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
	for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*'; done
	[ -d "$d/res" ] && res+=(-S "$d/res")
	pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Test-only AARs (androidx.test's, which Robolectric brings) go on the test class path (the pom),
# not into test-classes, where surefire would look for tests among them.
for a in $t/aar/test/*.aar; do
	[ -f "$t/aar/main/$(basename "$a")" ] && continue
	d=$t/aar/x/test-$(basename "$a" .aar)
	unzip -qo "$a" -d "$d"
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/test-aar-classes -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
	-S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.solnovan.noor
EOF
