#!/usr/bin/env bash
# Links the app's resources with its libraries' through Debian's aapt, as Android's build would:
# target/app.ap_ (resources and assets, read by Robolectric), R classes for every library package,
# and the AARs' classes joined to the app's. Called by Maven: link.sh <build dir> <@capacitor dir>.
set -euo pipefail
out=$1 cap=$2
aars=$out/aar
res=(-S src/main/res -S "$cap/android/capacitor/src/main/res")
packages=com.getcapacitor.android
mkdir -p "$out/classes"
for file in "$aars"/*.aar; do
    aar=${file%.aar}
    [ -f "$aar/AndroidManifest.xml" ] || (mkdir -p "$aar" && cd "$aar" && jar xf "$file")
    # androidx.test's monitor is the tests' alone: surefire puts it on their class path.
    [ "$(basename "$aar")" = monitor ] || (cd "$out/classes" && jar xf "$aar/classes.jar")
    # The AARs' values use forms that this aapt does not know; <attr android:lStar> is API 31.
    if [ -d "$aar/res" ]; then
        find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$aar/res")
    fi
    if [ -s "$aar/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    fi
done
rm -rf "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/assets" "$out/generated-sources/r"
cp -r src/main/assets/. "$out/assets/"
cp "$cap/android/capacitor/src/main/assets/native-bridge.js" "$out/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$out/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
    -F "$out/app.ap_" --extra-packages "$packages"
# The committed R.java stays the app's own.
rm "$out/generated-sources/r/com/privario/app/R.java"
